/*
 * Pairs an ks controller with VideoLifecycleCallbacks in whichever order they are set.
 * setVideoLifecycleCallbacks stores the callbacks and passes new ot(callbacks) to any current
 * controller. setController stores the controller and replays the stored callbacks through that
 * same method, all under one lock.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.AdsLog;
import com.google.android.gms.internal.a70;
import com.google.android.gms.internal.ks;
import com.google.android.gms.internal.ot;

/**
 * The lock guards both controller and callbacks, so callbacks and controller may arrive in either
 * order.
 */
@a70
public final class VideoController {
	private ks controller;
	/**
	 * A private monitor rather than this, so outside code that synchronizes on the VideoController
	 * cannot block these methods.
	 */
	private final Object lock = new Object();
	private VideoLifecycleCallbacks callbacks;

	public final ks getController() {
		synchronized (lock) {
			return controller;
		}
	}

	/**
	 * Callbacks are stored even without a controller and applied once one is set. A
	 * RemoteException is logged, not thrown.
	 */
	public final void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
		// The null check sits outside the lock, so a null argument throws before any state
		// changes.
		Preconditions.checkNotNull(callbacks, "VideoLifecycleCallbacks may not be null.");
		synchronized (lock) {
			this.callbacks = callbacks;
			if(this.controller == null)
				return;
			try {
				this.controller.a(new ot(callbacks));
			} catch (RemoteException remoteException) {
				AdsLog.warn("Unable to call setVideoLifecycleCallbacks on video controller.", remoteException);
			}
		}
	}

	/**
	 * The nested call reacquires the same lock, which Java allows because monitors are reentrant.
	 */
	public final void setController(ks controller) {
		synchronized (lock) {
			// A null controller clears the field; stored callbacks are kept and reach the next
			// non-null controller.
			this.controller = controller;
			if(callbacks != null)
				setVideoLifecycleCallbacks(callbacks);
		}
	}

	/**
	 * Every method throws NullPointerException unless a subclass overrides it.
	 */
	public static class VideoLifecycleCallbacks {
		public void a() {
			throw null;
		}

		public void onVideoMute(boolean value) {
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
