/*
 * Tests the path of a survey record from the form to the back end. queueRecord() fills and
 * confirms the form so that a record lands in the local pending list. PostInQueue and MqttService
 * then send it on, and the back end appends what it gets to the file named by BACKEND_RECORDS,
 * which backendRecords() reads. The ids checked show how a record is named: Krishna, Nandigama,
 * Kanchikacherla and proof 70001 give "KRI-NAN-KAN-70001". Without network the records wait and an
 * alarm retries, and they go out in the order queued once the network returns.
 */
package com.torbetro.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Upload through PostInQueue, MqttService, the real broker and the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Before
	public void freshStart() {
		Host.freshStart();
	}

	/**
	 * Needs a form that is already open with a place chosen, since the id is built from that
	 * place; it returns only after Host.idle has run the work the two confirmations left pending.
	 */
	static void queueRecord(PTActivity form, String proofId) throws Exception {
		FormTest.takePhoto(form);
		FormTest.gpsFix(16.51, 80.62, 5);
		FormTest.submit(form, proofId);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick(); // preview
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick(); // place again
		Host.idle();
	}

	/**
	 * Reads the whole file each time; Paths.get throws if the variable is unset.
	 */
	static String backendRecords() throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getenv("BACKEND_RECORDS"))));
	}

	@Test
	public void queuedRecordReachesTheBackendAndLeavesTheQueue() throws Exception {
		PTActivity form = FormTest.openForm();
		Host.startService(PostInQueue.class);
		FormTest.choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		queueRecord(form, "70001");

		// The pending list empties only after a record has been handed on, so this waits for the
		// send.
		assertTrue(Host.await(() -> LocationDataSource.getallpendingLists().isEmpty()));
		// The quotes make sure the whole id is matched as one JSON string.
		assertTrue(backendRecords().contains("\"KRI-NAN-KAN-70001\""));
		assertTrue(Host.app().getDatabasePath(LocationDataSource.DATABASE_NAME).exists()); // the queue is the app's own
		// && binds tighter than ||, so an intent counts if it has JSONOBJECT, or has RECENT with
		// any value but "Result".
		List<String> withData = new ArrayList<String>(); // the record and the back-end's answer reach this app alone
		for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
			if (sent.hasExtra("JSONOBJECT") || sent.hasExtra("RECENT") && !"Result".equals(sent.getStringExtra("RECENT")))
				withData.add(sent.getPackage());
		// Exactly two such broadcasts, the record out and the answer back, each sent explicitly to
		// this app's package.
		assertEquals(List.of(Host.app().getPackageName(), Host.app().getPackageName()), withData);
	}

	@Test
	public void aRecordHandedOnBeforeAnyConnectionIsTriedStaysQueued() throws Exception {
		// The network is up before the login, but the service is started after the signal and so
		// never tries to connect.
		Host.network(true);
		LoginTest.login("surveyor", "survey123");
		Host.startService(MqttService.class); // the network broadcast has not reached it yet
		// "{}" is enough: the test checks only how many records are left, not what they hold.
		LocationDataSource.createInsertpendlist("{}");
		// startCommand(0, 1) gives no flags and start id 1.
		Robolectric.buildService(PostInQueue.class).create().startCommand(0, 1); // hands the record on
		Host.idle();
		// Still 1 means a record that cannot be sent yet is kept, not dropped.
		assertEquals(1, LocationDataSource.getallpendingLists().size());
	}

	@Test
	public void withoutNetworkTheAlarmRetriesAndQueuedRecordsGoInTurnWhenItIsBack() throws Exception {
		PTActivity form = FormTest.openForm();
		Host.startService(PostInQueue.class);
		FormTest.choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		Host.network(false);
		queueRecord(form, "70002");
		Thread.sleep(1000); // records are told apart by the second they were queued in
		queueRecord(form, "70003");

		// The toast comes from queueing with the network off.
		assertTrue(ShadowToast.showedToast("No internet connected"));
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm retry = shadowOf(alarms).peekNextScheduledAlarm();
		// 2 * 60 * 1000 = 120000 ms, a retry every two minutes.
		assertEquals(2 * 60 * 1000, retry.interval);
		assertEquals(SampleAlarm.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
		// Both records stay queued until the network returns.
		assertEquals(2, LocationDataSource.getallpendingLists().size());

		// Cleared so that "No Records" below can only come from toasts after the network is back.
		ShadowToast.reset();
		Host.network(true);
		assertTrue(Host.await(() -> LocationDataSource.getallpendingLists().isEmpty()));
		String records = backendRecords();
		// indexOf on the appended file gives the order of arrival: 70002, queued a second earlier,
		// must come first.
		assertTrue(records.indexOf("KRI-NAN-KAN-70002") < records.indexOf("KRI-NAN-KAN-70003"));
		assertTrue(ShadowToast.showedToast("No Records"));
		// Once the queue is drained, the retry alarm is cancelled.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void settingsItemShowsThePendingCount() throws Exception {
		PTActivity form = FormTest.openForm();
		// One queued record, so the count shown is 1.
		LocationDataSource.createInsertpendlist("{}");
		form.findViewById(R.id.settings).performClick();
		// Any run of whitespace becomes one space, so line breaks or padding in the message do not
		// matter.
		assertEquals("Pending list in local DB is : 1", FormTest.alertMessage().replaceAll("\\s+", " "));
	}

	@Test
	public void logoutStopsTheServicesDisconnectsAndClosesTheFormWhichBackDoesNot() throws Exception {
		MqttService mqtt = LoginTest.loginOnline("surveyor", "survey123");
		PTActivity form = FormTest.started(PTActivity.class);
		// Back only shows a hint and leaves the form open.
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowToast.showedToast("click on logout"));
		assertFalse(form.isFinishing());

		// Menu item 1 is the logout entry; idle lets the stopping and disconnecting finish.
		shadowOf(form).clickMenuItem(1);
		Host.idle();
		assertTrue(form.isFinishing());
		assertFalse(mqtt.isConnected());
		List<String> stopped = new ArrayList<String>();
		// Drains every stopped-service intent Robolectric recorded, in order, until it returns
		// null.
		for (Intent intent; (intent = shadowOf(Host.app()).getNextStoppedService()) != null;)
			stopped.add(intent.getComponent().getClassName());
		// containsAll lets other services stop as well; only these two must be among them.
		assertTrue(stopped.containsAll(List.of(MqttService.class.getName(), PostInQueue.class.getName())));
	}
}
