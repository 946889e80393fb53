package com.torbetro.sbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's part for the tests: the network and its broadcast, the services the system starts, the media provider, and the main looper. */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static final List<RunningServiceInfo> running = new ArrayList<RunningServiceInfo>();

	/** A fresh start of the app on a phone whose upload queue is empty. */
	static void freshStart() {
		running.clear();
		Constant.dialog = false;
		Constant.connectionflag = false;
		Constant.count = 0;
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service of that type once the app has asked for it, as the system does. */
	static <T extends Service> T startService(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
				RunningServiceInfo info = new RunningServiceInfo();
				info.service = intent.getComponent();
				running.add(info);
				shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
				return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			}
			if (intent == null) {
				Thread.sleep(10);
				idle();
			}
		}
		throw new AssertionError(type.getName() + " was not started");
	}

	/** Lets the main looper run until the condition holds, for at most 10 s. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		return condition.getAsBoolean();
	}

	/** The system's media provider, which scans the file a camera app is asked to write to. */
	static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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
