/*
 * Hands a capture request to the phone's camera app as soon as it is created, naming a fresh file
 * to write. When the camera answers, it relays the camera's result code to its caller together
 * with the path, then finishes.
 */
package com.torbetro.sbm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Takes a picture with the phone's camera app into Pictures/Spike and returns its path in
 * EXTRA_IMAGE_PATH, or "" when the camera was cancelled.
 */
public class CameraActivity extends Activity {
	public static final String EXTRA_IMAGE_PATH = "com.blundell.tut.cameraoverlay.ui.CameraActivity.EXTRA_IMAGE_PATH";
	File picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Spike");
		folder.mkdirs();
		// The millisecond timestamp gives captures taken in different milliseconds different file
		// names.
		picture = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
		startActivityForResult(capture, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code passes through unchanged and requestCode is not checked, so a cancelled
		// camera reaches the caller as RESULT_CANCELED with an empty path.
		setResult(resultCode, new Intent().putExtra(EXTRA_IMAGE_PATH, resultCode == RESULT_OK ? picture.getPath() : ""));
		finish();
	}
}
