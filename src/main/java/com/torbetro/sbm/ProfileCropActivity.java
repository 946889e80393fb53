/*
 * Loads the image whose path arrives in the "PROFILE_IMAGE_PATH"-style extra "PROFILEPATH", shows
 * it in a square, fixed-ratio crop view turned a quarter turn, and lets the user rotate, crop or
 * cancel. Cropping opens a dialog previewing the cropped bitmap. Confirming broadcasts JPEG bytes
 * of a copy scaled to a longest side of 200 to receivers in this app's package, then closes the
 * activity. The aspect ratio fields are saved and restored across instance state, while onCreate
 * sets the view's ratio from fixed values.
 */
package com.torbetro.sbm;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;

public class ProfileCropActivity extends SherlockFragmentActivity  {

	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private static final int ROTATE_NINETY_DEGREES = 90;

	String attachpath;

	CropImageView cropImageView;

	Bitmap rebm,croppedattachmntImage;
	byte[] byteArray;
	Dialog camdialog;

	Button crop,rotate,cancel;
	ImageView img,iv;

	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(ASPECT_RATIO_X, mAspectRatioX);
		savedInstanceState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The keys are always written by onSaveInstanceState, so a bundle saved by this activity
		// carries both values.
		mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
		mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crop);
		
		ActionBar bar = getSupportActionBar();
		ColorDrawable cd = new ColorDrawable(Color.parseColor("#01386a")); 
		bar.setBackgroundDrawable(cd);

		cropImageView = (CropImageView) findViewById(R.id.CropImageView); 

		attachpath=getIntent().getStringExtra("PROFILEPATH");

		// Equal values make the crop box square, and the fixed flag keeps it square while the user
		// drags it.
		cropImageView.setAspectRatio(8, 8);
		cropImageView.setFixedAspectRatio(true);
		try {
			// If this first decode throws any Exception, it is retried with 400 by 200 bounds; an
			// exception from the retry leaves onCreate.
			cropImageView.setImageBitmap(BitmapHelper.decodeSampledBitmap(attachpath, -2, -2));
		} catch (Exception e) {
			// fall back to a smaller sampled bitmap
			cropImageView.setImageBitmap(BitmapHelper.decodeSampledBitmap(attachpath, 400, 200));
		}

		cropImageView.rotateImage(ROTATE_NINETY_DEGREES);

		crop=(Button) findViewById(R.id.crop);
		rotate=(Button) findViewById(R.id.rotate);
		cancel= (Button) findViewById(R.id.cancel);



		crop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Holds the full-size selection, which is what the dialog previews; only the
				// resized copy is sent.
				croppedattachmntImage= cropImageView.getCroppedImage();


				// Scales so the longer side is 200, for example 600x400 gives ratio 1.5 and
				// 200x133.
				Bitmap rebm = getResizedBitmap(croppedattachmntImage,200);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality 80; each crop press overwrites byteArray and builds a new camdialog, and
				// the OK handler reads byteArray when pressed.
				rebm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				byteArray = stream.toByteArray();
				System.out.println("croppedimageeeeeeeeeeeeeeeeeeeeeeeeeeee  "+croppedattachmntImage);

				camdialog = new Dialog(ProfileCropActivity.this);
				camdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				camdialog.setContentView(R.layout.custom_camera);
				ImageView img = (ImageView) camdialog.findViewById(R.id.Image_View_display);
				img.setImageBitmap(croppedattachmntImage);
				Button okButton = (Button) camdialog.findViewById(R.id.dialogButtonOK);
				Button cancelButton = (Button) camdialog.findViewById(R.id.dialogButtonCancel);

				okButton.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(View v) {  
						camdialog.dismiss();  

						// Receivers in this app must listen for action "PROFILE_IMAGE_KEY" and read
						// the "PROFILE_IMAGE" byte array.
						Intent sendmessage = new Intent("PROFILE_IMAGE_KEY");
						// Restricts delivery to receivers within this app's package.
						sendmessage.setPackage(getPackageName());
						sendmessage.putExtra("PROFILE_IMAGE", byteArray);
						sendBroadcast(sendmessage);
						finish();
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						camdialog.dismiss();


					}
				});

				camdialog.show();
			}
		});

		rotate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 270 degrees is three quarter turns, equal to one quarter turn opposite to a
				// 90-degree rotation.
				cropImageView.rotateImage(270);
			}
		});


		cancel.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View arg0) {
				finish();
			}
		});




	}



	/**
	 * Keeps the aspect ratio and makes the longer side equal maxSize, truncating the other side;
	 * square images take the else branch and become maxSize by maxSize, and smaller images are
	 * scaled up, for example 100x50 to 200x100.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float)width / (float) height;
		if (bitmapRatio > 1) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}


}
