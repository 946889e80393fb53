package com.torbetro.sbm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	// Decodes the file, halving its size while it stays at least reqWidth x reqHeight.
	// A size of 0 or less (such as -2, WRAP_CONTENT) keeps the picture at its full size.
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (reqWidth > 0 && reqHeight > 0
				&& options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
