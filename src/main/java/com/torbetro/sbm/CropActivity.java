/*
 * Loads the image at the "IMAGEPATH" extra into a square-locked cropper and starts it rotated by
 * 90 degrees. On crop, the selection is scaled so its longer side is 500 pixels and JPEG-encoded
 * at quality 85. The bytes go out as an "IMAGE_KEY" broadcast to this app's package, and the
 * activity finishes with no preview step. The static Constant.dialog flag is set on creation and
 * Constant.imageCropped on crop.
 */
package com.torbetro.sbm;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;

public class CropActivity extends SherlockFragmentActivity {
	String imgpath;
	ImageView iv,img;
	Dialog camdialog;
	Bitmap rebm;
	
	Button cancel;
	Button crop;
	Button rotate;
	CropImageView cropImageView;
	Bitmap croppedImage;
	byte[] byteArray;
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

	@TargetApi(11)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_crop);
		
		Constant.dialog = true;
	
			// Set an actionbar backgound
			ActionBar ab = getSupportActionBar();

			ColorDrawable colorDrawable = new ColorDrawable(Color
					.parseColor("#01386a"));
			ab.setBackgroundDrawable(colorDrawable);
			cropImageView = (CropImageView) findViewById(R.id.CropImageView);
			imgpath=getIntent().getStringExtra("IMAGEPATH");
			// Equal values with a fixed ratio keep the crop box square.
			cropImageView.setAspectRatio(8, 8);
			cropImageView.setFixedAspectRatio(true);
			cropImageView.getMeasuredWidth();
			cropImageView.getMeasuredHeight();
			// If the first decode throws, the image is decoded again with a 400 and 200 size
			// request.
			try
			{
			cropImageView.setImageBitmap(BitmapHelper.decodeSampledBitmap(imgpath,-2,-2));
			}catch(Exception e)
			{
				System.out.println("Exceptionnnnnnnnn crop image");
				cropImageView.setImageBitmap(BitmapHelper.decodeSampledBitmap(imgpath,400,200));
			}
			// Every image opens already turned 90 degrees.
			cropImageView.rotateImage(ROTATE_NINETY_DEGREES);

			crop = (Button) findViewById(R.id.crop);
			rotate = (Button) findViewById(R.id.rotate);
			cancel = (Button) findViewById(R.id.cancel);
			
	

			crop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					croppedImage = cropImageView.getCroppedImage();
					System.out.println("croppedimageeeeeeeeeeeeeeeeeeeeeeeeeeee  "+croppedImage);
					Bitmap rebm = getResizedBitmap(croppedImage,500);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					rebm.compress(Bitmap.CompressFormat.JPEG, 85, stream);
					byteArray = stream.toByteArray();
					// This is integer division used only for the log line, so 50,000 bytes reports
					// as 48.
					int kiloBytes = stream.size() / 1024;
					
					System.out.println("IMAGE SIZEEEEEEEEEEEEEEEEEE "+kiloBytes);
			
					// The flag is raised before the broadcast is sent.
					Constant.imageCropped=true;
				
					Intent intent = new Intent("IMAGE_KEY");
					intent.setPackage(getPackageName());
					
					intent.putExtra("IMAGE",byteArray);
					
					sendBroadcast(intent);
					CropActivity.this.finish();
				}

		
			});

			
			
			rotate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap turns the image 270 degrees, three quarter turns, which ends where
					// one quarter turn the other way would.
					cropImageView.rotateImage(ROTATE_NINETY_DEGREES+180);
				}

			});	
			
			
			
			

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CropActivity.this.finish();
				}

			});
			
	}
	
	
		/**
		 * Scales so the longer side equals maxSize and the ratio is kept. For example, 1000x750
		 * becomes 500x375, and a square 800x800 takes the height branch and becomes 500x500.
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
