/*
 * Tests the geotag screen opened from the form's menu item 2. An accuracy dialog saves the entered
 * value and starts GraphActivity, whose chart draws bars from satellite reports. @Config installs
 * LegacyGpsStatus as the LocationManager shadow. gps() reaches that shadow so report can push
 * satellites to the screen's GpsStatus listeners, while FormTest.gpsFix supplies the location
 * fixes.
 */
package com.torbetro.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The geotag screen, from the form's menu; the test plays the GPS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsStatus.class)
public class GeotagTest {

	@Before
	public void freshStart() {
		Host.freshStart();
	}

	static LegacyGpsStatus gps() {
		// Shadow.extract returns the LegacyGpsStatus instance because the class config replaces
		// the default LocationManager shadow.
		return Shadow.extract(Host.app().getSystemService(Context.LOCATION_SERVICE));
	}

	static GraphActivity openGeotag(PTActivity form, String accuracy) {
		// Menu item 2 opens the accuracy dialog; the entered value becomes the limit a fix is held
		// to.
		shadowOf(form).clickMenuItem(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.Accurrracy_id)).setText(accuracy);
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		return FormTest.started(GraphActivity.class);
	}

	static XYSeries bars(GraphActivity geotag) {
		// The chart view is the first child of the chart layout, and series 0 holds the bar
		// heights.
		return ((GraphicalView) ((LinearLayout) geotag.findViewById(R.id.chart)).getChildAt(0)).getDataset().getSeriesAt(0);
	}

	@Test
	public void geotagFromTheMenuChartsTheSignalsAndHandsATaggedFixToTheForm() throws Exception {
		PTActivity form = FormTest.openForm();
		FormTest.choosePlace("Krishna", "Nandigama", "Kanchikacherla");
		shadowOf(form).clickMenuItem(2);
		Dialog accuracy = ShadowDialog.getLatestDialog();
		accuracy.findViewById(R.id.dialogButtonOK).performClick();
		// OK with an empty field is refused with a field error. Once 10 is entered, it is saved
		// under acc_value in ACC_Data.
		assertEquals("Enter text", ((EditText) accuracy.findViewById(R.id.Accurrracy_id)).getError().toString());
		((EditText) accuracy.findViewById(R.id.Accurrracy_id)).setText("10");
		accuracy.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("10", form.getSharedPreferences("ACC_Data", Context.MODE_PRIVATE).getString("acc_value", null));

		GraphActivity geotag = FormTest.started(GraphActivity.class);
		// Six satellites, all at 28 dB-Hz or more, fill every bar: heights 5, 10, 15, 20 and 25.
		gps().report(30, 32, 35, 28, 40, 33);
		XYSeries bars = bars(geotag);
		for (int i = 0; i < 5; i++)
			assertEquals(5 * (i + 1), bars.getY(i), 0);
		// A 5 m fix is within the 10 entered, so the tagged alert appears. After OK, the screen
		// finishes and the form holds the fix and asks for a photo.
		FormTest.gpsFix(16.52, 80.63, 5);
		AlertDialog tagged = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Successfully location is Tagged...", shadowOf(tagged).getMessage().toString());
		tagged.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertTrue(geotag.isFinishing());
		assertEquals("Please Take Photo", FormTest.alertMessage());
		assertEquals(16.52, form.latitude, 0);
		assertEquals(80.63, form.longitude, 0);
		FormTest.takePhoto(form);
		FormTest.submit(form, "12345");
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvprevid)); // the preview, not the "older" alert
	}

	static String alertTitle() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void fewStrongSatellitesGiveFewerBarsLongWeakSignalWarnsACoarseFixIsIgnoredAndCancelAsks() throws Exception {
		GraphActivity geotag = openGeotag(FormTest.openForm(), "10");
		gps().report(5, 8, 30);
		assertEquals(List.of(5.0, 10.0, 0.0, 0.0, 0.0), heights(bars(geotag)));
		gps().report(20, 25, 30, 8);
		assertEquals(List.of(5.0, 10.0, 15.0, 0.0, 0.0), heights(bars(geotag)));
		GraphicalView chart = (GraphicalView) ((LinearLayout) geotag.findViewById(R.id.chart)).getChildAt(0);
		// With four satellites, the series is drawn in orange, rgb 255, 165, 0.
		assertEquals(Color.rgb(255, 165, 0), chart.getRenderer().getSeriesRendererAt(0).getColor());
		gps().report(20, 25, 8);
		assertEquals(List.of(5.0, 10.0, 0.0, 0.0, 0.0), heights(bars(geotag)));
		gps().report(20, 25, 30, 35, 40);
		assertEquals(List.of(5.0, 10.0, 15.0, 20.0, 0.0), heights(bars(geotag)));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

		// Thirty reports of two satellites at 4 and 9 dB-Hz bring up the weak-signal alert.
		for (int i = 0; i < 30; i++)
			gps().report(4, 9);
		assertEquals("Signals are weak under roof.come out of roof to get location", alertTitle());
		assertEquals(List.of(5.0, 0.0, 0.0, 0.0, 0.0), heights(bars(geotag)));

		// A 15 m fix is coarser than the 10 entered, so no tagged alert replaces the weak-signal
		// one.
		FormTest.gpsFix(16.52, 80.63, 15);
		assertEquals("Signals are weak under roof.come out of roof to get location", alertTitle());
		geotag.findViewById(R.id.cancel).performClick();
		assertEquals("Cancel Geotag?", alertTitle());
	}

	static List<Double> heights(XYSeries bars) {
		// Reads every bar height in series order, for comparison with a list.
		List<Double> heights = new ArrayList<Double>();
		for (int i = 0; i < bars.getItemCount(); i++)
			heights.add(bars.getY(i));
		return heights;
	}
}
