// Stand-in for the ads SDK (play-services-ads is not served here): video controller binder.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface ks {
	void a(ot callbacks) throws RemoteException;
}
