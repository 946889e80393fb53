/*
 * Keeps a toast visible beyond its built-in length by showing it again from a background thread
 * every 1750 ms until the requested duration is passed.
 */
package com.torbetro.sbm;

import android.widget.Toast;

public class ToastExpander {
	
	public static final String TAG = "ToastExpander";
	
	public static void showFor( final Toast aToast, final long durationInMilliseconds ){
		aToast.setDuration( Toast.LENGTH_SHORT );
		Thread t = new Thread(){
			long timeElapsed = 0L;
			public void run(){
				try{
					// The check uses <=, so a duration of 0 still shows once; 5000 ms gives three
					// shows.
					while( timeElapsed <= durationInMilliseconds ){
						long start = System.currentTimeMillis();
						aToast.show();
						sleep(1750);
						timeElapsed +=  System.currentTimeMillis() - start;
					}
				} catch (InterruptedException e){
					System.out.println(e.toString());
				}
			}
		};
		t.start();
	}
}
