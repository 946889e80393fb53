package com.torbetro.sbm;

public class Constant {
	
	static Boolean imageCropped=false;
	
	static Boolean dialog=false;
	
	static String formstatus="willing";
	
	static Boolean connectionflag=false;
	
	      static Boolean accuracydialog=false;
	      
	      static int count=0;

	// held only by apps signed as this one; the app's own broadcast receivers require it of senders
	static final String BROADCAST_PERMISSION = "com.torbetro.sbm.permission.BROADCAST";
}
