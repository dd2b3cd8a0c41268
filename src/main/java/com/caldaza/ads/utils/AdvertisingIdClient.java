/*
 * Reads the advertising id by binding directly to the Google Play services identifier service and
 * making one binder call. getAdvertisingIdInfo refuses the main thread, checks that the Play Store
 * package exists, binds, waits for the binder, reads the id from the reply and always unbinds. The
 * only state shared between threads is a one-slot queue that carries the binder from the
 * connection callback to the waiting caller.
 */
package com.caldaza.ads.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the device's advertising id from Google Play services. It blocks, so it must not run on
 * the main thread, and it throws where Google Play is missing.
 */
public class AdvertisingIdClient {

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		// Throws NameNotFoundException when Google Play is not installed.
		context.getPackageManager().getPackageInfo("com.android.vending", 0);

		// The queue holds one slot. onServiceConnected runs on the main thread, and the blocked
		// caller picks the binder up from here. A second connection's offer fails silently.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// A false return means nothing was bound, so the call throws before the try block that
		// unbinds.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services not available");
		}
		try {
			// Waits at most 10 seconds for the connection. A null result means it never arrived.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new TimeoutException("No answer from Google Play services");
			}
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The token names the remote interface so the service accepts the call. The first
				// call on that interface replies with the id as a string.
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				// Rethrows any exception the service wrote into the reply before the id is read.
				reply.readException();
				return new AdInfo(reply.readString());
			} finally {
				reply.recycle();
				data.recycle();
			}
		} finally {
			// Unbinds on every path after a successful bind, including a timeout or a remote
			// exception.
			context.unbindService(connection);
		}
	}

	public static final class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
