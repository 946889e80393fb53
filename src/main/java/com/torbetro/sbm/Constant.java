package com.torbetro.sbm;

public class Constant {
	
	static Boolean var=false;
	
	static Boolean dialog=false;
	
	static String formstatus="willing";
	
	static Boolean connectionflag=false;
	
	      static Boolean accuracydialog=false;
	      
	      static int count=0;
}
