package com.torbetro.sbm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's part for the tests: the network and its broadcast, and the main looper. */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the next service the app asked for, as the system does, once the app has asked. */
	static <T extends Service> T startService(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 500 && shadowOf(app()).peekNextStartedService() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** Sets Wi-Fi up or down, mobile data off, and broadcasts the change, as the system does. */
	static void network(boolean up) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, "WIFI", up));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
	}

	private static NetworkInfo info(int type, String name, boolean up) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}
}
