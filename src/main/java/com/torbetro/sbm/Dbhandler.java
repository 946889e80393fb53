package com.torbetro.sbm;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

@SuppressLint({ "UseSparseArrays", "SimpleDateFormat" })
public class Dbhandler extends SQLiteOpenHelper {

	String TAG = "Dbhandler";
	String[] columnNames;
	// The Android's default system path of your application database.
	@SuppressLint("SdCardPath")
	private static String DB_PATH = "/data/data/com.example.licdemo/databases/";
	private static String DB_NAME = "swb.sqlite";
	int trainid;
	private SQLiteDatabase myDataBase;
	private static Dbhandler helper;
	private final Context myContext;
	Cursor cursor1,cursor2;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	@SuppressLint("SdCardPath")
	private Dbhandler(Context context) {

		super(context, DB_NAME, null, 1);
		
		// initialize the path on Build version
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		} else {
			DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
		}
		this.myContext = context;
	}

	// returns the single shared instance, creating it on first use
	public synchronized static Dbhandler getInstance(Context context) {
		if (helper == null) {
			helper = new Dbhandler(context);
		}
		return helper;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * 
	 * @throws IOException
	 * **/

	public int onCreateDataBase() throws IOException {

		boolean dbExist = checkDatabase();

		if (dbExist) {
			// do nothing - database already exist
			return 0;// returns 0 for no copy
		} else {

			// By calling this method and empty database will be created into
			// the default system path

			this.getReadableDatabase();
			try {
				copyDataBase();
				return 1;// returns 1 after copying
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}

	}

	public void createDataBase() throws IOException {

		boolean dbExist = checkDatabase();
		if (!dbExist) {
			/**
			 ** By calling this method and empty database will be created into
			 * the default system path
			 */
			this.getReadableDatabase();
			copyDataBase();
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDatabase() {
		File dbFile = null;
		boolean dbexist = false;
		try {
			dbFile = new File(DB_PATH + DB_NAME);
			dbexist = dbFile.exists();
		} catch (Exception e) {
			dbexist = dbFile.exists();
		}

		return dbexist;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring byte stream.
	 */
	private void copyDataBase() throws IOException {

		InputStream myInput = myContext.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void openDataBase() throws SQLException {

		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);

	}

	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	// ---------------------------Districts

	public LinkedHashMap<Integer, String> getDistricts() 
	{

		LinkedHashMap<Integer, String> Districitdata = new LinkedHashMap<Integer, String>();
		try 
		{

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT * from districts ; ", null);
			if (c.moveToFirst()) 
			{
				do {

					Districitdata.put(c.getInt(0), c.getString(1));

				} while (c.moveToNext());

			}
			c.close();
		} catch (SQLiteException e) {
			myDataBase.close();
		}
		return Districitdata;

	}

	public LinkedHashMap<Integer, String> getManadals(int id) {

		LinkedHashMap<Integer, String> Manadaldata = new LinkedHashMap<Integer, String>();
		try {

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db
					.rawQuery("SELECT * FROM mandals where district_id=" + id,
							null);

			if (c.moveToFirst()) {
				do {
					Manadaldata.put(c.getInt(0), c.getString(1));

				} while (c.moveToNext());

			}
			c.close();
		} catch (SQLiteException e) {
			myDataBase.close();
		}
		return Manadaldata;

	}

	public LinkedHashMap<String, String> getVillagesnames(String village) {

		LinkedHashMap<String, String> village_appl = new LinkedHashMap<String, String>();
		try {

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(
					"select name from applications where village=?",
					new String[] { String.valueOf(village) });
			if (c.moveToFirst()) {
				do {
					village_appl.put(c.getString(0), c.getString(0));

				} while (c.moveToNext());

			}
			c.close();
		} catch (SQLiteException e) {
			myDataBase.close();
		}
		return village_appl;

	}
	
	public String getIdDetails(String id) {
		String data = null;
		try 
		{

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(
					"select * from valid where id=?",
					new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				do {
					String name = c.getString(c.getColumnIndex("name"));
					int mandal = c.getInt(c.getColumnIndex("mandal"));
					int villag = c.getInt(c.getColumnIndex("village"));
					
					String proof = c.getString(c.getColumnIndex("proof"));
					data="Name- "+name+"\n"+"Mandal- "+getMandalName(mandal)+"\n"+"Village- "+getVillageName(villag)+"\n"+"Proof- "+proof;
					

				} while (c.moveToNext());

			}
			c.close();
		} catch (SQLiteException e) {
			myDataBase.close();
		}
		return data;

	}
	
	public String getMandalName(int mandal) {
		String mandalname="";
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor1 = db.rawQuery("select * from mandals where id='"
				+ mandal + "'", null);
		if (cursor1.moveToFirst()) {
			do {
				mandalname = cursor1.getString(cursor1.getColumnIndex("name"));
			} while (cursor1.moveToNext());
		}
		cursor1.close();
		return mandalname;
	}

	public String getVillageName(int village) 
	{
		String villagename="";
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor1 = db.rawQuery("select * from villages where id='"
				+ village + "'", null);
		if (cursor1.moveToFirst()) {
			do {
				villagename = cursor1.getString(cursor1.getColumnIndex("name"));
			} while (cursor1.moveToNext());
		}
		cursor1.close();
		return villagename;
	}
	
	//Villages

	public LinkedHashMap<Integer, String> getVillages(int id1) {

		LinkedHashMap<Integer, String> villagedata = new LinkedHashMap<Integer, String>();
		try {

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM villages where mandal_id ="
					+ id1, null);

			if (c.moveToFirst()) {
				do {
					villagedata.put(c.getInt(0), c.getString(1));

				} while (c.moveToNext());

			}
			c.close();
		} catch (SQLiteException e) {
			myDataBase.close();
		}
		return villagedata;

	}

	public long insertusername(String user, String password) {

		SQLiteDatabase userdb = null;
		ContentValues values = new ContentValues();

		long result = 0;
		values.put("username", user);
		values.put("password", password);
		try {
			userdb = this.getWritableDatabase();
			result = userdb.insert("Validation", null, values);

		} catch (SQLiteException e) {
			userdb.close();
		}
		return result;

	}

	public Integer ValidateUserCredentials(String user1, String pwd1) {

		int type = 0;
		try {

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.rawQuery(
					"SELECT * FROM  Validation  WHERE username=? AND password=?",
					new String[] { user1, pwd1 });

			c.moveToFirst();

			if (c != null)

			{

				if (c.getCount() > 0) {
					c.getString(0);
					c.close();

					type = 1;
				} else {
					c.close();
					type = 0;

				}
			}

		} catch (SQLiteException e) {
			myDataBase.close();
		}

		return type;

	}

}
