/*
 * Keeps a queue of location strings in an SQLite table named status, each row stamped with the
 * local time it was inserted. The helper and database handle are static and shared by all callers,
 * so a LocationDataSource must be constructed before any static method runs. Static methods add
 * rows, read all of them and delete rows by timestamp; instance methods open and close the helper,
 * count rows and fetch the oldest one.
 */
package com.torbetro.sbm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationDataSource 
{
	/**
	 * Set only in the constructor; each new instance replaces it for every static caller.
	 */
	private static MySQLiteHelper dbHelper;
	private static SQLiteDatabase database;
	public static final String DATABASE_NAME="PT.db";

	private static final int DATABASE_VERSION= 1 ;
	File Filename;
	public LocationDataSource(Context context)
	{
		try
		{
			File Filename = context.getDatabasePath(DATABASE_NAME).getParentFile();
			// Creates the app's database directory if needed before the helper is given the full
			// file path.
			Filename.mkdirs(); 
			File outputFile = new File(Filename, DATABASE_NAME );
			dbHelper = new MySQLiteHelper( context,outputFile.toString(), null, DATABASE_VERSION);			
		}catch(Exception e)
		{		
			// On failure dbHelper keeps its earlier value, which is null if no helper was ever
			// built, and the error is reported in a toast.
			Log.i("exception",e.toString());	    	
			ToastExpander.showFor(Toast.makeText(context, "unable to allocate memory"+e.toString(), Toast.LENGTH_LONG), 4000);			
		}		
	}

	public void open() throws SQLException 
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close() 
	{
		dbHelper.close();
	}
	public static long createInsertpendlist(String registrationData) 
	{
		long id=0;
		ContentValues values = new ContentValues();
	
		values.put("Time", getTimeAndDate());
		values.put("location", registrationData);
	
		try
		{	
			database = dbHelper.getWritableDatabase();
			// insert returns the new row id, or -1 when it fails without throwing; id stays 0 only
			// when an SQLiteException is thrown.
			id= database.insert( "status", null, values);		
		}catch( SQLiteException e)
		{
			database.close();
		}
		return id;
	}
	private static String getTimeAndDate() 
	{
		// Zero-padded fields from year down to second make these strings sort in time order, which
		// the ORDER BY Time in getdata relies on.
		SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	public static List<String> getallpendingLists() 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<String> Records = new ArrayList<String>();
		String selectQuery = "SELECT * FROM status";
		Cursor cursor = db.rawQuery(selectQuery, null);	
		// On an empty table the cursor is already after the last row, so the loop is skipped and
		// an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			// Index 1 is the second column of SELECT *, in the table's own column order.
			Records.add(cursor.getString(1));			
			cursor.moveToNext();
		}
		cursor.close();
		return Records;
	}
	
	public static void deletependling(String insert) 
	{	
		SQLiteDatabase db = dbHelper.getWritableDatabase();	
		// Rows inserted within the same second share a Time value and are deleted together.
		db.delete("status", "Time=?", new String[] { String.valueOf(insert) });
		if(db.isOpen())
		{
			db.close();
		}
	}
	public Cursor getdata()
	{
		SQLiteDatabase database=dbHelper.getWritableDatabase(); 
		// Returns at most one row, the oldest by Time; the caller must close the cursor.
		Cursor cursor= database.rawQuery("SELECT Time ,location from status order by Time limit 1 ; ", null);

		return cursor;
	}

	public int getRecordCount() {
		database=dbHelper.getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM status", null);
		Log.i("DataSource- count",String.valueOf(c.getCount()));
		int count = c.getCount();
		c.close();
		return count;
	
	}

	
	
}
