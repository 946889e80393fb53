/*
 * Runs MainActivity through Robolectric's full activity setup and prints what it shows to standard
 * output. start prints the class name and the content tree, then the title, message and visible
 * buttons of the latest alert if it is still showing. print walks the tree depth first, so lines
 * follow the layout's child order.
 */
package com.torbetro.sbm;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the phone's launcher does: MainActivity, run in Robolectric, its host. Prints
 * what the login screen shows: its controls and texts, then any alert shown over it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		MainActivity login = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== " + login.getClass().getSimpleName());
		print(login.findViewById(android.R.id.content));
		// This is the last dialog Robolectric recorded in this run, which may be null when none
		// was created.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("== alert: " + ((TextView) alert.findViewById(android.R.id.title)).getText());
			System.out.println(((TextView) alert.findViewById(android.R.id.message)).getText());
			// Only buttons the dialog made visible are printed, so an alert with just a positive
			// button prints one bracketed label.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					System.out.println("[" + button.getText() + "]");
			}
		}
	}

	private static void print(View view) {
		// A hidden or gone view cuts off its whole subtree, so nothing inside a hidden group is
		// printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// TextView is tested first, so Buttons and EditTexts print their text and any hint in
		// brackets rather than being descended into.
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
