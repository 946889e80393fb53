/*
 * Robolectric tests of the login screen as a user sees it. A helper reads a view's text by id. The
 * tests cover the form's hints and labels, the GPS dialog shown at startup, refusal of a
 * half-filled form, and how the remember box carries name and password into the next new activity
 * while reset empties them. The last test checks the document list adapter's rows on its own,
 * outside any activity.
 */
package com.torbetro.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	/**
	 * The cast to TextView also covers EditText, CheckBox and Button, which all extend it, so one
	 * helper reads every field and label below.
	 */
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTheLoginFormAndOffersGpsSettingsWhenGpsIsOff() {
		Context context = RuntimeEnvironment.getApplication();
		// The provider must be off before setupActivity, because the dialog is read straight after
		// setup with no user action, so the activity shows it while starting.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals("User name", ((EditText) activity.findViewById(R.id.ed_name)).getHint().toString());
		assertEquals("Password", ((EditText) activity.findViewById(R.id.ed_pass)).getHint().toString());
		assertEquals("Remember me", text(activity, R.id.remember));
		assertEquals("Login", text(activity, R.id.btnLogin));
		assertEquals("Reset", text(activity, R.id.reset));

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("GPS Settings", shadowOf(alert).getTitle().toString());
		// The positive button's handler may post its work, so the main looper is idled before the
		// started intent is read.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void loginWithAnEmptyFieldIsRefused() {
		// Only the name is filled, so the password field is the empty one that triggers the
		// refusal.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		((EditText) activity.findViewById(R.id.ed_name)).setText("surveyor");
		activity.findViewById(R.id.btnLogin).performClick();

		assertTrue(ShadowToast.showedToast("Required Fields are Empty!"));
		// A null next service shows the refused login went no further than the toast.
		assertEquals(null, shadowOf(activity).getNextStartedService());
	}

	@Test
	public void rememberMeKeepsNameAndPasswordUntilUncheckedAndResetEmptiesTheFields() {
		// Nothing is saved explicitly, yet the second activity gets both values, so checking the
		// box is what stores the name and password typed before it.
		MainActivity first = Robolectric.setupActivity(MainActivity.class);
		((EditText) first.findViewById(R.id.ed_name)).setText("surveyor");
		((EditText) first.findViewById(R.id.ed_pass)).setText("secret");
		((CheckBox) first.findViewById(R.id.remember)).setChecked(true);

		// A new activity is built from scratch, so the values can only come from what the first
		// one stored.
		MainActivity second = Robolectric.setupActivity(MainActivity.class);
		assertEquals("surveyor", text(second, R.id.ed_name));
		assertEquals("secret", text(second, R.id.ed_pass));

		// Reset clears the fields on screen; the third activity below shows whether the stored
		// values go too.
		second.findViewById(R.id.reset).performClick();
		assertEquals("", text(second, R.id.ed_name));
		assertEquals("", text(second, R.id.ed_pass));

		((CheckBox) second.findViewById(R.id.remember)).setChecked(true);
		((CheckBox) second.findViewById(R.id.remember)).setChecked(false);
		// Android fires the checked listener only on a real change, so the box is first set on,
		// then off, making sure an uncheck happens whatever state it was restored in.
		MainActivity third = Robolectric.setupActivity(MainActivity.class);
		assertEquals("", text(third, R.id.ed_name));
		assertEquals("", text(third, R.id.ed_pass));
	}

	@Test
	public void documentListShowsEachNameWithADeleteIcon() {
		Context context = RuntimeEnvironment.getApplication();
		// Two documents, so position 1 below is the second, "Ration card".
		ArrayList<CustomArraylist> docs = new ArrayList<CustomArraylist>(Arrays.asList(
				new CustomArraylist("Aadhaar card"), new CustomArraylist("Ration card")));
		ListView list = new ListView(context);
		// Each row is inflated from previouslist layout R.layout.previousrolelist, which holds the
		// select_item text and the deleteID icon.
		list.setAdapter(new CustomAdapter(context, R.layout.previousrolelist, docs));
		final int[] changes = {0}; // drawing a row changes nothing, else the list draws itself again without end
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});

		assertEquals(2, list.getAdapter().getCount());
		// A null convertView makes the adapter inflate a new row rather than reuse one.
		TextView name = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.select_item);
		assertEquals("Ration card", name.getText().toString());
		// getView is called again here, so this is a second, separate row for the same position.
		ImageView delete = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.deleteID);
		assertTrue(delete.getDrawable() != null);
		// The icon is tagged with the very list element at that position, docs.get(1), so a
		// handler can tell which document it belongs to.
		assertEquals(docs.get(1), delete.getTag());
		assertEquals(0, changes[0]);
	}
}
