package com.torbetro.sbm;

/**
 * storing the current Activity as enum.
 */
public class CurrrentStatus {
	public static enum Activity {
		LOGIN, FORM
	}

	// current activity will be update if you enter in new activity
	public static Activity activity = Activity.LOGIN;

}
