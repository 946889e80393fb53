/*
 * Reports whether a Wi-Fi or mobile network is both connected and available by scanning every
 * entry ConnectivityManager lists. The isWifi and isMobile fields keep the per-type result of the
 * latest check.
 */
package com.torbetro.sbm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Detect the internet connection 
 
 */
public class ConnectionDetector {
	boolean isWifi = false;
	boolean isMobile = false;
	private Context _context;

	/**
	 * 
	 * @param context
	 *            Activity context
	 */
	public ConnectionDetector(Context context) {
		this._context = context;
	}

	/**
	 * Check for internet connection
	 * 
	 * @return true if internet is present
	 */
	public boolean isConnectingToInternet() {

		boolean flag = false;
		// These are reset first, so a true left over from an earlier call cannot survive a lost
		// connection.
		isWifi = false;
		isMobile = false;
		ConnectivityManager mConnManager = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] mNetworkInfo = mConnManager.getAllNetworkInfo();
		// A null array skips the loop, and the method then returns false.
		if (mNetworkInfo != null)
		{
			for (NetworkInfo netInfo : mNetworkInfo) {

				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
					if (netInfo.isConnected() && netInfo.isAvailable())
						isWifi = true;
				if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					if (netInfo.isConnected() && netInfo.isAvailable())
						isMobile = true;
			}
		}
	
		flag = (isMobile || isWifi);

		return flag;
	}
}
