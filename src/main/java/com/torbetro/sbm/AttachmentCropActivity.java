/*
 * Shows the image file named by the "ATTACHPATH" extra in a cropper locked to a square, and lets
 * the user rotate it a quarter turn per tap. On crop, the selection is scaled so its longer side
 * is 100 pixels, JPEG-encoded at quality 85 and previewed in a dialog. Confirming the dialog
 * broadcasts the bytes as an "ATTACHMENT_KEY" intent to this app's package and then closes the
 * activity. Cancelling the dialog only dismisses it, so the user can adjust and crop again. The
 * aspect-ratio fields round-trip through the saved-instance bundle.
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

public class AttachmentCropActivity extends SherlockFragmentActivity {
	String attachpath;
	ImageView iv,img;
	Dialog camdialog;
	Bitmap rebm;
	
	Button cancel;
	Button crop;
	Button rotate;
	CropImageView cropImageView;
	Bitmap croppedattachmntImage;
	byte[] byteArray;
	/**
	 * Both sides of the crop box are given this same value, so the box is 1:1.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    private static final int ROTATE_NINETY_DEGREES = 90;
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Instance State
        savedInstanceState.putInt(ASPECT_RATIO_X, mAspectRatioX);
        savedInstanceState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

	@Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore aspect ratio
        mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
        mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_crop);
	
			// Set an actionbar backgound
			ActionBar ab = getSupportActionBar();

			ColorDrawable colorDrawable = new ColorDrawable(Color
					.parseColor("#01386a"));
			ab.setBackgroundDrawable(colorDrawable);
			cropImageView = (CropImageView) findViewById(R.id.CropImageView);
			attachpath=getIntent().getStringExtra("ATTACHPATH");
			// Together with setFixedAspectRatio(true), this keeps the crop box square however the
			// user drags it.
			cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
			cropImageView.setFixedAspectRatio(true);
	
			cropImageView.setImageBitmap(BitmapHelper.decodeSampledBitmap(attachpath, -2, -2));

			crop = (Button) findViewById(R.id.crop);
			rotate = (Button) findViewById(R.id.rotate);
			cancel = (Button) findViewById(R.id.cancel);
			
	

			crop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The crop is taken from whatever is currently shown, so any rotations already
					// applied are included.
					croppedattachmntImage = cropImageView.getCroppedImage();
					// For example, a 400x300 crop has ratio 1.33 and becomes 100x75.
					Bitmap rebm = getResizedBitmap(croppedattachmntImage,100);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					rebm.compress(Bitmap.CompressFormat.JPEG, 85, stream);
					// The bytes are kept in a field because the OK listener runs later and must
					// send the result of the most recent crop.
					byteArray = stream.toByteArray();
					System.out.println("croppedimageeeeeeeeeeeeeeeeeeeeeeeeeeee  "+croppedattachmntImage);
					// A new dialog is built on every crop tap, so each preview shows only the
					// latest result.
					camdialog = new Dialog(AttachmentCropActivity.this);
					camdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					camdialog.setContentView(R.layout.custom_camera);
					ImageView img=(ImageView)camdialog.findViewById(R.id.Image_View_display);
					
					img.setImageBitmap(rebm);		
				
					Button okButton = (Button) camdialog.findViewById(R.id.dialogButtonOK);
					Button cancelButton = (Button) camdialog.findViewById(R.id.dialogButtonCancel);
					okButton.setOnClickListener(new View.OnClickListener() {
					
						@SuppressLint("NewApi")
						@Override
						public void onClick(View v) {
							camdialog.dismiss();
							
						
							Intent intent = new Intent("ATTACHMENT_KEY");
							// Setting the package limits delivery to receivers inside this app.
							intent.setPackage(getPackageName());
							
							intent.putExtra("ATTACHMENT",byteArray);
							
							sendBroadcast(intent);
							// The activity finishes only after the broadcast, so the bytes are
							// sent before the screen goes away.
							AttachmentCropActivity.this.finish();
							
						}
					});

					cancelButton.setOnClickListener(new View.OnClickListener() {
					
						@Override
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
					cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
					
				}

			});	
			
			
			
			

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AttachmentCropActivity.this.finish();
				}

			});
			
	}
	
	
		/**
		 * Scales the bitmap so its longer side equals maxSize and keeps the aspect ratio. A ratio
		 * above 1 (landscape) fixes the width. Square and portrait images fix the height: 300x600
		 * has ratio 0.5 and becomes 50x100. The other side is truncated by the int cast.
		 */
		public Bitmap getResizedBitmap(Bitmap image, int maxSize) {

		    int width=image.getWidth();
			int height=image.getHeight();
		    float bitmapRatio = (float) width / (float) height;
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
