/*
 * Drives the survey form end to end under Robolectric, with helpers playing the user, the camera
 * app, the crop screens and the GPS. openForm logs in online and builds the PTActivity the login
 * asked for. Activities the app starts are taken from the app's shadow queue and built by hand.
 * Host.idle drains the main looper after steps that post work. Each test checks what the form
 * shows or what it queues for upload.
 */
package com.torbetro.sbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The form as MainActivity opens it after an online login. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	@Before
	public void freshStart() {
		// Runs before each test, so static flags and the media provider left by an earlier test
		// are reset before the login.
		Host.freshStart();
	}

	/**
	 * Fails through started if the online login did not ask for a PTActivity.
	 */
	static PTActivity openForm() throws Exception {
		LoginTest.loginOnline("surveyor", "survey123");
		return started(PTActivity.class);
	}

	/** The next activity the app asked for of that type, or null; what it asked for before is passed over. */
	static Intent nextStarted(Class<? extends Activity> type) {
		Intent intent;
		// Drains the started-activity queue until an intent's explicit component names the type.
		// Intents with no component, and those for other types, are consumed and lost to later
		// calls. It returns null once the queue is empty.
		do {
			intent = shadowOf(Host.app()).getNextStartedActivity();
		} while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())));
		return intent;
	}

	/** Builds the activity the app asked for, as the system does. */
	static <T extends Activity> T started(Class<T> type) {
		Intent intent = nextStarted(type);
		assertNotNull(type.getName() + " was not started", intent);
		// setup runs create, start, postCreate, resume and visible with the app's own intent, so
		// its extras reach the activity.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static List<String> offered(AutoCompleteTextView field) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = field.getAdapter();
		// The adapter null check makes a field with no adapter yield an empty list rather than
		// throw.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add((String) adapter.getItem(i));
		return names;
	}

	/** Picks a name from the field's drop-down, as the user does. */
	static void choose(Dialog dialog, int field, String name) {
		AutoCompleteTextView view = (AutoCompleteTextView) dialog.findViewById(field);
		// The index in the adapter's order is what a tap on that row would report, and it is
		// passed on below as both position and id.
		int position = offered(view).indexOf(name);
		if (position < 0)
			fail(name + " is not offered");
		// The text is set first because setText alone fires no item click. The listener then gets
		// null for parent and view, and a field with no listener just keeps the text.
		view.setText(name);
		if (view.getOnItemClickListener() != null)
			view.getOnItemClickListener().onItemClick(null, null, position, position);
	}

	static void choosePlace(String district, String mandal, String village) {
		// Works on the latest dialog, so the place dialog must be the last one created. District
		// goes first because, as the place test asserts, each choice changes what the next field
		// offers.
		Dialog dialog = ShadowDialog.getLatestDialog();
		choose(dialog, R.id.autoCompletedistrict, district);
		choose(dialog, R.id.autoCompletemandal, mandal);
		choose(dialog, R.id.autoCompletevillage, village);
		dialog.findViewById(R.id.dialogButtonOK).performClick();
	}

	/** Plays the phone's camera app for the camera screen the form started, and returns its result to the form. */
	@SuppressWarnings("unchecked")
	static void camera(PTActivity form, boolean take) throws Exception {
		// Pops the form's most recent request for a result. The class is loaded by name, so a
		// subclass such as PictureActivity is built rather than CameraActivity.
		IntentForResult start = shadowOf(form).getNextStartedActivityForResult();
		Class<CameraActivity> type = (Class<CameraActivity>) Class.forName(start.intent.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(type, start.intent).setup().get();
		// CameraActivity asks for the capture in onCreate, so its request is already queued when
		// setup returns.
		IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		if (take) {
			// Writes a 640 by 480 JPEG at quality 90 to the EXTRA_OUTPUT path, giving the crop
			// screens a real file to decode.
			Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			picture.eraseColor(0xff3366cc);
			try (FileOutputStream file = new FileOutputStream(output.getPath())) {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
			}
		}
		// The camera screen copies this result code into its own result and finishes. Its code and
		// intent are then delivered to the form under the form's original request intent.
		shadowOf(camera).receiveResult(capture.intent, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		assertTrue(camera.isFinishing());
		shadowOf(form).receiveResult(start.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	/** Opens the camera with that button and backs out: the form is back and nothing is cropped. */
	static void backOutOfCamera(PTActivity form, int button, Class<? extends Activity> crop) throws Exception {
		form.findViewById(button).performClick();
		camera(form, false);
		// scrollView1 being visible means the form's main content is back on screen.
		assertEquals(View.VISIBLE, form.findViewById(R.id.scrollView1).getVisibility());
		// A null here means no crop screen was asked for, though the call also empties the
		// started-activity queue.
		assertNull(nextStarted(crop));
	}

	static void takePhoto(PTActivity form) throws Exception {
		form.findViewById(R.id.iv).performClick();
		camera(form, true);
		// The crop button on CropActivity is what puts the photo on the form; idle then runs
		// whatever it posted to the main looper.
		started(CropActivity.class).findViewById(R.id.crop).performClick();
		Host.idle();
	}

	/** Profile button, camera, crop, and OK on the crop's preview. */
	static ProfileCropActivity takeProfilePicture(PTActivity form) throws Exception {
		form.findViewById(R.id.profilepic).performClick();
		camera(form, true);
		ProfileCropActivity crop = started(ProfileCropActivity.class);
		crop.findViewById(R.id.crop).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		// The preview must hold a drawable before its OK is pressed. The crop is returned so
		// callers can check that it finished.
		assertNotNull(((ImageView) preview.findViewById(R.id.Image_View_display)).getDrawable());
		preview.findViewById(R.id.dialogButtonOK).performClick();
		Host.idle();
		return crop;
	}

	/** A fix from the GPS, which reports every 10 s. */
	static void gpsFix(double latitude, double longitude, float accuracy) {
		// The main looper's clock moves 10 s first, matching the reporting interval, so work the
		// app scheduled for that interval runs before the fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix goes in through the location manager's shadow, and idle then delivers it to the
		// listeners.
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.idle();
	}

	/** Whether a toast with that text has been shown; ToastExpander shows them from its own thread. */
	static boolean toastShown(String text) throws InterruptedException {
		// Polls 100 times, 10 ms apart, about one second in all, because toasts shown from another
		// thread arrive late.
		for (int i = 0; i < 100; i++) {
			// The shown list is copied on each pass so the other thread can add to it while it is
			// being iterated. Only toasts with a custom view holding textToShow can match.
			for (Toast toast : new ArrayList<Toast>(shadowOf(Host.app()).getShownToasts()))
				if (toast.getView() != null && text.equals(((TextView) toast.getView().findViewById(R.id.textToShow)).getText().toString()))
					return true;
			Thread.sleep(10);
		}
		return false;
	}

	static String alertMessage() {
		// Returns the message of the most recent alert, which may be an earlier one if the step
		// under test showed none.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	static void submit(PTActivity form, String proofId) {
		((EditText) form.findViewById(R.id.etid)).setText(proofId);
		// The proof id is typed before button1 is pressed because submit checks it first, as the
		// validation test shows.
		form.findViewById(R.id.button1).performClick();
	}

	@Test
	public void placeSelectionOffersDistrictsThenTheirMandalsAndVillagesAndKeepsTheChoice() throws Exception {
		PTActivity form = openForm();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(List.of("Guntur", "Krishna"), offered((AutoCompleteTextView) dialog.findViewById(R.id.autoCompletedistrict)));
		choose(dialog, R.id.autoCompletedistrict, "Guntur");
		assertEquals(List.of("Tenali", "Mangalagiri"), offered((AutoCompleteTextView) dialog.findViewById(R.id.autoCompletemandal)));
		choose(dialog, R.id.autoCompletemandal, "Mangalagiri");
		assertEquals(List.of("Pedda Vadlapudi", "Nidamarru"), offered((AutoCompleteTextView) dialog.findViewById(R.id.autoCompletevillage)));
		choose(dialog, R.id.autoCompletevillage, "Pedda Vadlapudi");
		dialog.findViewById(R.id.dialogButtonOK).performClick();

		assertFalse(dialog.isShowing());
		assertEquals("GUN-MAN-PED-", ((TextView) form.findViewById(R.id.tvproofid)).getText().toString());

		shadowOf(form).clickMenuItem(1); // Logout
		openForm();
		Dialog next = ShadowDialog.getLatestDialog();
		assertEquals("Guntur", ((TextView) next.findViewById(R.id.autoCompletedistrict)).getText().toString());
		assertEquals("Mangalagiri", ((TextView) next.findViewById(R.id.autoCompletemandal)).getText().toString());
		assertEquals("Pedda Vadlapudi", ((TextView) next.findViewById(R.id.autoCompletevillage)).getText().toString());
	}

	@Test
	public void placeSelectionCancelAsksToExitAndOkWithAnEmptyFieldIsRefused() throws Exception {
		openForm();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonCancel).performClick();
		assertEquals("Do you want to exit application?", alertMessage());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the dismissal of the exit question finish before the place dialog is read again.
		Host.idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		choose(dialog, R.id.autoCompletedistrict, "Krishna");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertTrue(ShadowToast.showedToast("please enter Data"));
	}

	@Test
	public void photoIsCroppedOntoTheFormAndACancelledCameraBringsTheFormBack() throws Exception {
		PTActivity form = openForm();
		choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		backOutOfCamera(form, R.id.iv, CropActivity.class);

		takePhoto(form);
		Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.iv)).getDrawable()).getBitmap();
		assertEquals(500, shown.getWidth());
		assertEquals(500, shown.getHeight());
	}

	@Test
	public void profilePictureIsCroppedPreviewedAndHandedToTheFormAndACancelledCameraBringsTheFormBack() throws Exception {
		PTActivity form = openForm();
		choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		backOutOfCamera(form, R.id.profilepic, ProfileCropActivity.class);
		form.findViewById(R.id.profilepic).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, form.findViewById(R.id.scrollView1).getVisibility());

		ProfileCropActivity crop = takeProfilePicture(form);

		assertTrue(crop.isFinishing());
		// profilebase64 holds the cropped JPEG in Base64. Its longer side is asserted to be 200
		// pixels, whatever the picture's aspect.
		byte[] jpeg = Base64.decode(form.profilebase64, Base64.DEFAULT);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(200, Math.max(picture.getWidth(), picture.getHeight()));
	}

	@Test
	public void attachmentCropBroadcastsTheCroppedJpeg() throws Exception {
		PTActivity form = openForm();
		choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		final List<byte[]> received = new ArrayList<byte[]>();
		Host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getByteArrayExtra("ATTACHMENT"));
			}
		}, new IntentFilter("ATTACHMENT_KEY"));
		form.startActivityForResult(new Intent(form, CameraActivity.class), 11);
		camera(form, false);
		// A cancelled capture must not lead to AttachmentCropActivity.
		assertNull(nextStarted(AttachmentCropActivity.class));
		form.startActivityForResult(new Intent(form, CameraActivity.class), 11);
		camera(form, true);
		AttachmentCropActivity crop = started(AttachmentCropActivity.class);
		crop.findViewById(R.id.crop).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		Host.idle();

		// Exactly one broadcast is expected after OK on the preview, carrying a JPEG 100 pixels
		// wide.
		assertEquals(1, received.size());
		Bitmap picture = BitmapFactory.decodeByteArray(received.get(0), 0, received.get(0).length);
		assertEquals(100, picture.getWidth());
		assertTrue(crop.isFinishing());
	}

	@Test
	public void placeChangedInThePreviewGoesIntoTheRecord() throws Exception {
		PTActivity form = openForm();
		choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		takePhoto(form);
		gpsFix(16.51, 80.62, 5);
		submit(form, "12345");
		Dialog preview = ShadowDialog.getLatestDialog();
		choose(preview, R.id.autoCompletemandal, "Gudivada");
		choose(preview, R.id.autoCompletevillage, "Bommuluru");
		choose(preview, R.id.autoCompletevillage, "Bommuluru");
		assertEquals("KRI-GUD-BOM-", ((TextView) preview.findViewById(R.id.tvprevid)).getText().toString());
		((TextView) preview.findViewById(R.id.etid)).setText("12345");
		preview.findViewById(R.id.dialogButtonOK).performClick();

		JSONObject record = new JSONObject(LocationDataSource.getallpendingLists().get(0));
		assertEquals("KRI-GUD-BOM-12345", record.getString("_id"));
		// In the record, Gudivada is mandal 3 and Bommuluru is village 5.
		assertEquals(3, record.getInt("MANDAL_ID"));
		assertEquals(5, record.getInt("VILLAGE_ID"));
	}

	@Test
	public void gpsFixWithinSixMetresIsKeptAndACoarserOneShowsItsAccuracy() throws Exception {
		PTActivity form = openForm();
		gpsFix(16.51, 80.62, 20);
		assertTrue(toastShown("Accuracy 20.0"));
		assertEquals(0.0, form.latitude, 0);

		gpsFix(16.51, 80.62, 6);
		assertTrue(toastShown("Accuracy 6.0 Please Take Photo Immediately"));
		assertEquals(16.51, form.latitude, 0);
		assertEquals(80.62, form.longitude, 0);
		assertEquals(6.0, form.accuracy, 0);
	}

	@Test
	public void submitRefusesAShortProofIdOrNoPhotoAndShowsTheGpsAlertWithGpsOff() throws Exception {
		// GPS is turned off before the form opens so the last submit meets the settings alert.
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PTActivity form = openForm();
		choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		// An empty id and a four-digit id both get the same field error. A five-digit id passes
		// this check, but without a photo it is refused with a toast.
		submit(form, "");
		assertEquals("Enter 5 digit proof id", ((EditText) form.findViewById(R.id.etid)).getError().toString());
		submit(form, "1234");
		assertEquals("Enter 5 digit proof id", ((EditText) form.findViewById(R.id.etid)).getError().toString());
		submit(form, "12345");
		assertTrue(ShadowToast.showedToast("please click on image to take picture"));

		takePhoto(form);
		// Clearing the latest alert ensures the message read next comes from this submit.
		ShadowAlertDialog.reset();
		submit(form, "12345");
		assertEquals("GPS is not enabled. Do you want to go to settings menu?", alertMessage());
	}

	@Test
	public void submitAsksForANewPhotoWithoutAFixOrWhenPhotoAndFixAreAMinuteApart() throws Exception {
		PTActivity form = openForm();
		choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		takePhoto(form);
		submit(form, "12345");
		assertEquals("Your photo is became older than 30seconds.please take new photo", alertMessage());

		takePhoto(form);
		// This fix arrives after the photo, but the next line moves geotaggingtime 60000 ms past
		// pictakentime, well past the 30 seconds the alert text names.
		gpsFix(16.51, 80.62, 5);
		form.geotaggingtime = form.pictakentime + 60000; // the fix came a minute after the photo
		submit(form, "12345");
		assertEquals("Your photo is became older than 30seconds.please take new photo", alertMessage());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the positive answer, the camera screen is requested again and consbase64 is
		// cleared.
		Host.idle();
		assertEquals(CameraActivity.class.getName(),
				shadowOf(form).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertNull(form.consbase64);
	}

	@Test
	public void previewOkQueuesTheRecordWithTheFormsValuesAndClearsTheForm() throws Exception {
		PTActivity form = openForm();
		choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		// Choosing nregs is what the record shows as PROJECT NRGS.
		form.findViewById(R.id.nregs).performClick();
		takeProfilePicture(form);
		takePhoto(form);
		gpsFix(16.51, 80.62, 5);
		submit(form, "12345");

		Dialog preview = ShadowDialog.getLatestDialog();
		assertEquals("KRI-NAN-KAN-", ((TextView) preview.findViewById(R.id.tvprevid)).getText().toString());
		assertEquals("12345", ((TextView) preview.findViewById(R.id.etid)).getText().toString());
		preview.findViewById(R.id.dialogButtonOK).performClick();

		List<String> queued = LocationDataSource.getallpendingLists();
		assertEquals(1, queued.size());
		JSONObject record = new JSONObject(queued.get(0));
		assertEquals("KRI-NAN-KAN-12345", record.getString("_id"));
		// For Krishna, Nandigama and Kanchikacherla, the record holds ids 2, 4 and 8.
		assertEquals(2, record.getInt("DISTRICT_ID"));
		assertEquals(4, record.getInt("MANDAL_ID"));
		assertEquals(8, record.getInt("VILLAGE_ID"));
		assertEquals(16.51, record.getDouble("LAT"), 0);
		assertEquals(80.62, record.getDouble("LNG"), 0);
		assertEquals(5.0, record.getDouble("ACCURACY"), 0);
		assertEquals("STARTED", record.getString("STATUS"));
		assertEquals("NRGS", record.getString("PROJECT"));
		// IMAGE is the Base64 of the form's byteArray, compared byte for byte.
		assertArrayEquals(form.byteArray, Base64.decode(record.getString("IMAGE"), Base64.DEFAULT));
		assertTrue(record.getString("REFERENCE").length() > 0);
		// CID is the device id with MT00 appended.
		assertEquals(MainActivity.getDeviceId(Host.app()) + "MT00", record.getString("CID"));
		assertTrue(record.getJSONArray("DATA").length() > 0);

		// After queuing, the form is cleared: proof id empty, photo cleared, latitude back to 0.0,
		// and the place dialog shown again.
		assertEquals("", ((TextView) form.findViewById(R.id.etid)).getText().toString());
		assertNull(form.consbase64);
		assertEquals(0.0, form.latitude, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the place selection again
	}
}
