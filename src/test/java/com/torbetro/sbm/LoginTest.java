/*
 * Tests the whole login flow. login() fills in and submits the form without waiting. loginOnline()
 * adds network signals and starts MqttService, then waits until the progress dialog closes; most
 * tests, and UploadTest too, build on these two helpers. The broker address is a static field, so
 * the tests that change it restore it in finally. Offline paths check the local users table, which
 * only an earlier online login in the same test fills.
 */
package com.torbetro.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Login against the real broker (stubs/with-services starts it) and the local users table. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Runs before every test; the offline tests rely on this, expecting a user to be known only if
	 * the same test logged in online first.
	 */
	@Before
	public void freshStart() {
		Host.freshStart();
	}

	/**
	 * Static so that UploadTest can reuse it; it returns the activity so callers can watch its
	 * progress dialog.
	 */
	static MainActivity login(String name, String password) {
		MainActivity login = Robolectric.setupActivity(MainActivity.class);
		((EditText) login.findViewById(R.id.ed_name)).setText(name);
		((EditText) login.findViewById(R.id.ed_pass)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** Logs in online: the system starts MqttService and tells it the network is up; returns once the broker has answered. */
	static MqttService loginOnline(String name, String password) throws Exception {
		// Network up before the click, so the login takes the online path rather than the users
		// table.
		Host.network(true);
		MainActivity login = login(name, password);
		MqttService service = Host.startService(MqttService.class);
		// Signalled again once the service exists, because a service started after the first
		// signal never got it; UploadTest shows that without it no connection is tried.
		Host.network(true);
		// The dialog closes on any broker answer, success or refusal, which is why
		// wrongPasswordIsRefusedByTheBroker can use this helper too.
		assertTrue(Host.await(() -> !login.pdialog.isShowing()));
		return service;
	}

	@Test
	public void onlineLoginConnectsStoresTheUserAndOpensTheForm() throws Exception {
		MqttService service = loginOnline("surveyor", "survey123");

		assertTrue(service.isConnected());
		// Reads the MQTT client's internal connection by field name, so renaming those fields in
		// the library would break this line.
		Object connection = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mqttClient"), "comms");
		// 2 * 60 * 1000 = 120000 ms, that is a two-minute keep-alive.
		assertEquals(2 * 60 * 1000L, (long) ReflectionHelpers.callInstanceMethod(connection, "getKeepAlive")); // ms
		assertTrue(ShadowToast.showedToast("Connected!"));
		// A result of 1 means the successful online login saved these credentials in the local
		// table for later offline use.
		assertEquals(1, (int) MainActivity.myDbHelper.ValidateUserCredentials("surveyor", "survey123"));
		Intent form = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(PTActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("surveyor", form.getStringExtra("u_name"));
	}

	@Test
	public void wrongPasswordIsRefusedByTheBroker() throws Exception {
		MqttService service = loginOnline("surveyor", "wrong");

		assertFalse(service.isConnected());
		assertTrue(ShadowToast.showedToast("Invalid Username/Password"));
		// 0 here means a refused login stores nothing locally.
		assertEquals(0, (int) MainActivity.myDbHelper.ValidateUserCredentials("surveyor", "wrong"));
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void brokerDownCannotConnect() throws Exception {
		String broker = MqttService.BROKER_URL;
		MqttService.BROKER_URL = "tcp://broker.example:1891"; // nothing listens there
		try {
			loginOnline("surveyor", "survey123");
		} finally {
			MqttService.BROKER_URL = broker;
		}
		assertTrue(ShadowToast.showedToast("Cannot Connect to Server!"));
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void aBrokerThatDoesNotAnswerKeepsTheAppRunningUntilItGoesAway() throws Exception {
		String broker = MqttService.BROKER_URL;
		// Port 0 makes the system pick a free port, read back on the next line.
		try (ServerSocket silent = new ServerSocket(0)) { // takes the connection, never answers
			MqttService.BROKER_URL = "tcp://broker.example:" + silent.getLocalPort();
			Host.network(true);
			MainActivity login = login("surveyor", "survey123");
			Host.startService(MqttService.class);
			// The clock starts just before the network signal, so the check below times only that
			// call.
			long start = System.currentTimeMillis();
			Host.network(true);
			// Handing the network signal to the service must return within 5 seconds even though
			// the broker stays silent, so connecting cannot hold up the caller.
			assertTrue(System.currentTimeMillis() - start < 5000);
			// Still showing means the app is waiting for the broker, not failing.
			assertTrue(login.pdialog.isShowing());
			// Closing the socket drops the open connection, which must end in the same toast as a
			// broker that is down.
			silent.close();
			assertTrue(Host.await(() -> ShadowToast.showedToast("Cannot Connect to Server!")));
		} finally {
			MqttService.BROKER_URL = broker;
		}
	}

	@Test
	public void offlineLoginOpensTheFormForAUserStoredBefore() throws Exception {
		loginOnline("surveyor", "survey123");
		// Drops the form opened by the online login, so the next read sees only what the offline
		// login starts.
		shadowOf(Host.app()).clearNextStartedActivities();
		Host.network(false);
		login("surveyor", "survey123");

		Intent form = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(PTActivity.class.getName(), form.getComponent().getClassName());
		// Offline, no service is started; the login rests on the credentials stored by the first
		// login.
		assertEquals(null, shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void offlineLoginOfAnUnknownUserIsRefusedWithTheNoInternetAlert() {
		Host.network(false);
		login("stranger", "secret");

		assertTrue(ShadowToast.showedToast("No Internet connection and invalid Credentials"));
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
		// The refusal also raises an alert whose three buttons are checked below.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No Internet Connection, Enable in Settings?", shadowOf(alert).getMessage().toString());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Refresh", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void serviceDisconnectsWhenTheNetworkGoesAndConnectsWhenItComesBack() throws Exception {
		MqttService service = loginOnline("surveyor", "survey123");

		Host.network(false);
		// Disconnecting follows the network signal without a new login; await polls until it holds
		// or gives up.
		assertTrue(Host.await(() -> !service.isConnected()));
		Host.network(true);
		assertTrue(Host.await(service::isConnected));
	}
}
