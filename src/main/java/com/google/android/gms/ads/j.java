package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.z;
import com.google.android.gms.internal.a70;
import com.google.android.gms.internal.ks;
import com.google.android.gms.internal.ot;
import com.google.android.gms.internal.w9;

/**
 * Lock a guards both b and c, so callbacks and controller may arrive in either order.
 */
@a70
public final class j {
	private ks b;
	private final Object a = new Object();
	private a_2 c;

	public final ks a() {
		synchronized (a) {
			return b;
		}
	}

	/**
	 * Callbacks are stored even without a controller and applied once one is set. A
	 * RemoteException is logged, not thrown.
	 */
	public final void a(a_2 callbacks) {
		z.a(callbacks, "VideoLifecycleCallbacks may not be null.");
		synchronized (a) {
			c = callbacks;
			if(this.b == null)
				return;
			try {
				this.b.a(new ot(callbacks));
			} catch (RemoteException remoteException) {
				w9.b("Unable to call setVideoLifecycleCallbacks on video controller.", remoteException);
			}
		}
	}

	/**
	 * The nested call reacquires the same lock, which Java allows because monitors are reentrant.
	 */
	public final void a(ks controller) {
		synchronized (a) {
			b = controller;
			if(c != null)
				a(c);
		}
	}

	/**
	 * Every method throws NullPointerException unless a subclass overrides it.
	 */
	public static class a_2 {
		public void a() {
			throw null;
		}

		public void a(boolean value) {
			throw null;
		}

		public void b() {
			throw null;
		}

		public void c() {
			throw null;
		}

		public void d() {
			throw null;
		}
	}
}
