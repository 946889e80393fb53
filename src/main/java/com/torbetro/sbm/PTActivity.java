/*
 * Runs the field screen where a user geotags a construction photo against a district, mandal and
 * village picked from the local database, and queues the record as JSON for later posting.
 * onCreate opens the database, loads the districts, starts GPS updates and registers the image and
 * location receivers, then placeSelectionDialog asks for the place, saves it in shared preferences
 * and builds the village-code prefix of the proof id. Photos come back as bytes through the
 * IMAGE_KEY broadcast, and GPS fixes arrive through gpsLocationListener or the LATLNG broadcast;
 * each of these stamps a time in a shared field. On submit, validations1 checks the form, the fix
 * and photo times must be under 60 seconds apart, and callingPreviewDialog lets the user confirm
 * the place before the JSON record is written through LocationDataSource. clearfields then resets
 * the shared photo and fix state, so each record needs a new fix and a new photo.
 */
package com.torbetro.sbm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTActivity extends SherlockFragmentActivity 
{
	
	/**
	 * Request code for CameraActivity. onActivityResult checks it, and AlertDialogue reuses it to
	 * relaunch the camera after a stale photo.
	 */
	private static final int REQ_CAMERA_IMAGE = 123;
	Button profilepic,submitbtn,browbtn,cancelButton,okButton,editbtn,prevokbtn;
	/**
	 * Village names reloaded in onActivityResult when a capture returns with an empty path.
	 */
	LinkedHashMap<String, String> Villagesnames;
	AutoCompleteTextView etmob,etname,automandal,autovillage,autodistrict,etproofid,automandal1,autovillage1,autodistrict1,proofid;
	EditText etexistinguid,value_acc;
	ScrollView scrolview;
	private CaldroidFragment dialogCaldroidFragment;
	TextView statustv,prfid,tvprfid;
	String project,profilepicpath,spinnerdocname,username,vilagecode;
	RadioButton rb;
	private AlertDialog.Builder alertbox,IDialog,IDialog1,INalertDialog;
	ListView lv,slidemenu_list;
	Button ok;
	RadioButton officpic_button;
	RadioGroup officerpicradio;
	JSONArray userdocs,jsonarrdata;
	/**
	 * Set only by showSettingsAlert from the GPS provider's enabled state. Submit refuses to
	 * continue while it is false.
	 */
	boolean isLocation = false;
	TextView welcome;
	ImageView iv;

	private ProgressDialog prodialog;
	/**
	 * consbase64 holds the Base64 bytes of the construction photo, and null means no photo yet;
	 * validations1 checks it and clearfields nulls it. profilebase64 holds the optional reference
	 * photo and is kept until a new one arrives.
	 */
	byte[] consbase64, profilebase64,bArray,byteArray,b64;
	/**
	 * Static helper, assigned in FetchingData. Every district, mandal and village lookup in this
	 * class goes through it.
	 */
	public static Dbhandler myDbHelper;
	SQLiteDatabase db;
	
	/**
	 * Written only by Geocoding.onPostExecute, either the formatted address or "Unknown". Submit
	 * only logs it.
	 */
	String Address_Message = "";
	/**
	 * Ids found by matching the typed names against the id-to-name maps. When no name matches, the
	 * previous id is kept, and setMandals and setVillages ignore any id of 0 or below.
	 */
	int Districit_id = 0, Mandal_id1 = 0,village_id1=0;
	/**
	 * Spinner choices. The selected text is copied into constatus and sent as STATUS.
	 */
	String[] status = {"STARTED","PROGRESS","COMPLETED"}; 
	HashMap<String, String[]> contact = new HashMap<String, String[]>();
	/**
	 * Id-to-name maps from the database. LinkedHashMap keeps insertion order, so the dropdown
	 * lists follow the order in which the helper filled them.
	 */
	LinkedHashMap<Integer, String> Districits,Mandals,Villages;
	String[] districtarray;
	/**
	 * Values from the latest accepted fix. latitude equal to 0 is treated as "no fix", because
	 * clearfields and AlertDialogue reset it to 0.0.
	 */
	double latitude,longitude,accuracy;
	ArrayList<String> dist_array,mandal_array,village_array,name_array_villages,array_villages;
	ArrayAdapter<String> districtadapter,villageadapter,mandaladapter,consadapter,docadapter,adapter;
	/**
	 * ReferID first holds the district prefix (for example "ABC") and then gets "-GHI" added from
	 * the mandal. vilagecode adds the village part, and it becomes the prefix of the record's _id.
	 */
	String district,userproofid,mandal,village,districtdata,imgPath,ReferID,constatus,attachPath;
	Bitmap image,bm,attachbm;
	SharedPreferences acc_sharedprefs;
	SharedPreferences.Editor prefedit,prefs_edit;
	ArrayList<JSONObject> attachedjsonarray;
	String userstatus;
	/**
	 * dialog1 is the place-selection dialog and prevdialog is the preview. dialog2 is only
	 * dismissed in this class.
	 */
	Dialog dialog2,dialog3,dialog1,prevdialog,accuracydialog;
	Spinner constructionspinner,docspinner;
	File f_PATH;
	LocationManager Loc_man;
	LocationListener gpsLocationListener;
	String Accuracy;
	Handler closeHandler;
	/**
	 * Largest accepted GPS accuracy radius, in meters as reported by Location.getAccuracy. A fix
	 * at 4.5 is used; a fix at 8 only shows a toast.
	 */
	int accuracyvalue = 6;
	/**
	 * Millisecond timestamps set when the photo broadcast and the fix arrive. Submit compares the
	 * two.
	 */
	long  pictakentime;
	long geotaggingtime;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userform);
		// Global connection flag, set here and cleared in onDestroy, on logout and on exit.
		Constant.connectionflag = true;
		Loc_man = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsLocationListener = new gpsLocationListener();
		acc_sharedprefs = getSharedPreferences("ACC_Data", Context.MODE_PRIVATE);
		prefs_edit = acc_sharedprefs.edit();
		// Must run before getDistricts because it assigns myDbHelper.
		FetchingData();
		Districits = myDbHelper.getDistricts();
		// Names copied in map order. Both dialogs' district adapters use this list.
		dist_array = new ArrayList<String>(Districits.values());
		// At most one update every 10 seconds, with no minimum distance. Accuracy is filtered in
		// the listener rather than here.
		Loc_man.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0,gpsLocationListener);
		// Also sets isLocation, which the submit handler reads.
		showSettingsAlert();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'> </font>"));
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#01386a"));
		actionBar.setBackgroundDrawable(colorDrawable);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_custom);
		// Registered with Constant.BROADCAST_PERMISSION, so only senders that hold that permission
		// reach these receivers. All three are unregistered in onDestroy.
		registerReceiver(Image_Broadcast,new IntentFilter("IMAGE_KEY"), Constant.BROADCAST_PERMISSION, null);
		registerReceiver(Profile_Broadcast,new IntentFilter("PROFILE_IMAGE_KEY"), Constant.BROADCAST_PERMISSION, null);
		registerReceiver(LocationRececvier, new IntentFilter("LATLNG"), Constant.BROADCAST_PERMISSION, null);
		username = getIntent().getStringExtra("u_name");
		scrolview = (ScrollView)findViewById(R.id.scrollView1);
		submitbtn=(Button)findViewById(R.id.button1);
		etproofid=(AutoCompleteTextView)findViewById(R.id.etid);
		constructionspinner = (Spinner)findViewById(R.id.SelectionItem);
		profilepic = (Button)findViewById(R.id.profilepic);
		// The queue service keeps running until onDestroy or logout stops it.
		startService(new Intent(this, PostInQueue.class));
		statustv = (TextView)findViewById(R.id.status);
		prfid = (TextView)findViewById(R.id.tvproofid);
		LinearLayout setting = (LinearLayout)findViewById(R.id.settings);
		// The settings area shows how many records are still pending in the local store.
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendlistdilogue();
			}
		});

		consadapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.customspinner,status );
		constructionspinner.setAdapter(consadapter);
		// Android normally reports the spinner's initial selection as well, so constatus starts as
		// "STARTED" without any user action.
		constructionspinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				constatus = constructionspinner.getSelectedItem().toString();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Constant.dialog is false after validations1 and onDestroy, so a fresh screen always
		// opens with the place picker.
		if (Constant.dialog == false)

		{
			placeSelectionDialog();
		}
		iv = (ImageView)findViewById(R.id.iv);
		// Tapping the photo area starts a capture. The image itself arrives later through
		// Image_Broadcast, not through the activity result.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PTActivity.this,CameraActivity.class);
				startActivityForResult(intent, REQ_CAMERA_IMAGE);
			}
		});

		profilepic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PTActivity.this,PictureActivity.class);
				// Request code 13 is handled in onActivityResult, which hands the path to
				// ProfileCropActivity.
				startActivityForResult(intent, 13);
			}
		});
		// Returning false lets the keyboard action keep its default handling.
		etproofid.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

				return false;
			}
		}) ;


		submitbtn.setOnClickListener(new View.OnClickListener() {


			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The project is taken from the checked radio button's label: "SBM" maps to
				// "SWATCH", and any other label maps to "NRGS".
				RadioGroup group = (RadioGroup)findViewById(R.id.radio_group);
				int selectedId = group.getCheckedRadioButtonId();
				RadioButton radio_button = (RadioButton) findViewById(selectedId);
				Log.i("RadioGroup", ""+radio_button.getText());
				if(radio_button.getText().toString().equals("SBM"))
					project = "SWATCH";
				else 
					project = "NRGS";
				boolean verify1 = validations1();
				if(verify1){
					if(isLocation)
					{
						// Gap in whole seconds, found by integer division of milliseconds. A fix
						// at 100000 ms and a photo at 159999 ms give 59 and pass; a photo at
						// 160000 ms gives 60 and is rejected.
						long timediff =  Math.abs(geotaggingtime - pictakentime)/1000;
						System.out.println("GEooooooooooootagging time "+geotaggingtime);
						System.out.println("Pictureeeeeeeeeeeeeeee taken time "+pictakentime);
						System.out.println("Time difference in seconds  "+timediff);
						// Rejects the submission when there is no fix or the gap is 60 seconds or
						// more. AlertDialogue then discards the photo and fix and reopens the
						// camera.
						if(latitude == 0 || timediff >= 60){
							AlertDialogue("Your photo is became older than 30seconds.please take new photo");
						}else{

							System.out.println("Address from lat long "+Address_Message);
							callingPreviewDialog();

						}
					}else{
						showSettingsAlert();
					}
				}
			}

		});

	}

	/**
	 * Deletes a directory tree depth-first, children before parents. It returns true when the path
	 * does not exist, false for null or a plain file, and false at the first failed delete, which
	 * leaves whatever was already removed deleted. If listing fails (list is null), it only tries
	 * to delete the directory itself.
	 */
	public static boolean removeDirectory(File directory) {
		if (directory == null)
			return false;
		if (!directory.exists())
			return true;
		if (!directory.isDirectory())
			return false;
		String[] list = directory.list();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File(directory, list[i]);
				if (entry.isDirectory())
				{
					if (!removeDirectory(entry))
						return false;
				}
				else
				{
					if (!entry.delete())
						return false;
				}
			}
		}
		return directory.delete();
	}
	// Checks the proof id and that a photo has been taken.
	@SuppressWarnings("deprecation")
	public boolean validations1() 
	{
		boolean x = false;
		// Clears the global dialog flag on every validation, so the place picker opens on the next
		// onCreate.
		Constant.dialog = false;
		boolean focus = true;

		// Both checks run; the length check's message overwrites the empty check's. "123" ends
		// with "Enter 5 digit proof id". Length is counted before trimming, so five characters
		// that include spaces still pass.
		if(isEmpty(etproofid))
		{
			etproofid.setError("Enter proof id");
			focus = false;
		}
		if(etproofid.length()<5)
		{
			etproofid.setError("Enter 5 digit proof id");
			focus = false;
		}
		if(focus)
		{
			x = true;
		}
		// The photo is checked only after the proof id passes, so the user sees one problem at a
		// time.
		if(x){
			if(consbase64 == null ){
				Toast.makeText(getApplicationContext(),"please click on image to take picture",90).show();
				x= false;
			}
		}

		return x;
	}

	private boolean isEmpty(EditText field)
	{
		// Treats text made only of whitespace as empty.
		return field.getText().toString().trim().equals("");
	}




	/**
	 * Hides the form and shows a non-cancelable preview for confirming the place and proof id.
	 * FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it. The
	 * preview refills Mandals and Villages through setMandals1 and setVillages1, so its id lookups
	 * use its own lists.
	 */
	private void callingPreviewDialog() {
		scrolview.setVisibility(View.GONE);
		prevdialog = new Dialog(this);
		prevdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		prevdialog.setContentView(R.layout.previewdialog);
		prevdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		prevdialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		prevdialog.setCancelable(false);
		prevdialog.show();
		autodistrict1 = (AutoCompleteTextView) prevdialog.findViewById(R.id.autoCompletedistrict);
		automandal1 = (AutoCompleteTextView) prevdialog.findViewById(R.id.autoCompletemandal);
		autovillage1 = (AutoCompleteTextView) prevdialog.findViewById(R.id.autoCompletevillage);
		proofid = (AutoCompleteTextView) prevdialog.findViewById(R.id.etid);
		tvprfid = (TextView) prevdialog.findViewById(R.id.tvprevid);
		prevokbtn = (Button) prevdialog.findViewById(R.id.dialogButtonOK);
		editbtn = (Button) prevdialog.findViewById(R.id.dialogButtonCancel);
		districtadapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.customspinner,dist_array );
		autodistrict1.setThreshold(1);
		autodistrict1.setAdapter(districtadapter);
		autodistrict1.setTextColor(Color.RED);

		// Prefills only when all three keys exist. They are written together by the OK handlers.
		if(acc_sharedprefs.getString("DISTRICT", null) != null &&
				acc_sharedprefs.getString("MANDAL", null) != null &&
				acc_sharedprefs.getString("VILLAGE", null) != null){

			autodistrict1.setText(acc_sharedprefs.getString("DISTRICT", null));
			automandal1.setText(acc_sharedprefs.getString("MANDAL", null));
			autovillage1.setText(acc_sharedprefs.getString("VILLAGE", null));
			// Shows the village-code prefix beside the proof id field. The record's _id becomes
			// vilagecode + "-" + the proof id typed here.
			tvprfid.setText(vilagecode+"-");
			userproofid = etproofid.getText().toString().trim();
			proofid.setText(userproofid);

			String name = autodistrict1.getText().toString();
			try{
				// First three letters uppercased, so "Abcdef" gives "ABC". Names shorter than
				// three characters throw inside the try, and ReferID keeps its old value.
				ReferID = name.substring(0, 3).toUpperCase();
				Log.i("Referid", ReferID);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(!name.contentEquals(""))
			{

				if(Districits.containsKey(name))
				{

				}
				// Linear scan by value; if names repeat, the last match wins. With no match,
				// Districit_id keeps its previous value.
				for (Map.Entry<Integer, String> entry : Districits.entrySet()) {
					if(entry.getValue().equals(name))
					{
						Districit_id = entry.getKey();	
						Log.i("id", ""+Districit_id);

					}
				}
				// Fills Mandals for the district. The mandal lookup below depends on this.
				setMandals1(Districit_id);
			}

			String Mandalname = automandal1.getText().toString();
			try{
				Log.i("village Referid", ReferID);
			}catch(Exception e){
				e.printStackTrace();
			}

			if(!Mandalname.contentEquals(""))
			{
				if(Mandals.containsKey(Mandalname)){


				}
				// Same reverse lookup for the mandal. The result picks which villages setVillages1
				// loads.
				for (Map.Entry<Integer, String> entry : Mandals.entrySet()) {
					if(entry.getValue().equals(Mandalname))
					{
						Mandal_id1 = entry.getKey();
						Log.i("Mandal id", ""+Mandal_id1);
					}
				}

				setVillages1(Mandal_id1);
			}
		}
		// Picking a district from the list recomputes the prefix and reloads the mandal list.
		autodistrict1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String name = autodistrict1.getText().toString();
				try{
					ReferID = name.substring(0, 3).toUpperCase();
					Log.i("Referid", ReferID);
				}catch(Exception e){
					e.printStackTrace();
				}
				if(!name.contentEquals(""))
				{

					if(Districits.containsKey(name))
					{

					}
					for (Map.Entry<Integer, String> entry : Districits.entrySet()) {
						if(entry.getValue().equals(name))
						{
							Districit_id = entry.getKey();	
							Log.i("id", ""+Districit_id);

						}
					}


					setMandals1(Districit_id);
				}

			}
		});

		// Picking a mandal reloads the villages and clears the prefix and proof id, since the old
		// village code no longer fits.
		automandal1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String Mandalname = automandal1.getText().toString();
				try{
					Log.i("village Referid", ReferID);
				}catch(Exception e){
					e.printStackTrace();
				}
				if(!Mandalname.contentEquals(""))
				{

					if(Mandals.containsKey(Mandalname)){


					}
					for (Map.Entry<Integer, String> entry : Mandals.entrySet()) {
						if(entry.getValue().equals(Mandalname))
						{
							Mandal_id1 = entry.getKey();
							Log.i("Mandal id", ""+Mandal_id1);
						}
					}

					setVillages1(Mandal_id1);
				}

				tvprfid.setText("");
				proofid.setText("");

			}

		});

		autovillage1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String village = autovillage1.getText().toString();
				try{
					// Rebuilds the prefix from both names, so "Abcdef" and "Ghijk" give "ABC-GHI".
					// A name shorter than three characters leaves ReferID unchanged.
					ReferID = autodistrict1.getText().toString().substring(0, 3).toUpperCase()+"-"+automandal1.getText().toString().substring(0, 3).toUpperCase();
				}catch(Exception e2){
					e2.printStackTrace();
				}
				// Finds the village id by exact name. Villages was filled by setVillages1 for the
				// current mandal.
				for (Map.Entry<Integer, String> entry : Villages.entrySet()) {
					if(entry.getValue().equals(village))
					{
						village_id1 = entry.getKey();
					}
				}
				// Whitespace is removed before taking three letters, so "North Hill" gives "NOR"
				// and vilagecode becomes "ABC-GHI-NOR".
				String villagespace = village.replaceAll("\\s+","");
				try{
					vilagecode = ReferID+"-"+villagespace.substring(0, 3).toUpperCase();
					Log.i("Referid", ReferID);
				}catch(Exception e){
					e.printStackTrace();
				}
				tvprfid.setText(vilagecode+"-");
				proofid.setText("");
			}
		});


		// Confirms the preview. It rereads the fields, saves the place for next time and writes
		// the record to the local pending store.
		prevokbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				district = autodistrict1.getText().toString();
				mandal =  automandal1.getText().toString();
				village = autovillage1.getText().toString();
				userproofid = proofid.getText().toString().trim();
				mandal = automandal1.getText().toString();
				// All three place fields must be non-empty. The proof id typed here is not checked
				// again.
				if(!district.equals("") && !mandal.equals("") && !village.equals("")){
					prefs_edit.putString("DISTRICT", district);
					prefs_edit.putString("MANDAL", mandal);
					prefs_edit.putString("VILLAGE", village);
					prefs_edit.commit();

					JSONObject jo = new JSONObject();
					try{
						// DATA is an array of single-key objects: TIME in milliseconds, DATE as
						// yyyy-MM-dd, and LOCATION when the geocoder returns an address.
						jsonarrdata = new JSONArray();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						Date date = new Date();
						String yourDate = dateFormat.format(date);

						jsonarrdata.put(getObject("TIME",System.currentTimeMillis()));

						if(date != null)
						{
							jsonarrdata.put(getObject("DATE",yourDate));
						}

						// Each call runs a geocoder query, once for the test and again for the
						// value.
						if(getCompleteAddressString(latitude, longitude) != "")
						{
							jsonarrdata.put(getObject("LOCATION",getCompleteAddressString(latitude, longitude)));
						}
						jo.put("MANDAL_ID", Mandal_id1);
						System.out.println("Mandal iddddddddddd "+ Mandal_id1);
						jo.put("LAT", latitude);
						jo.put("PROJECT", project);
						
						// The record key joins the village code and the proof id, for example
						// "ABC-GHI-NOR-12345".
						jo.put("_id", vilagecode+"-"+userproofid);
						System.out.println("PROOF IDDDDDDDDDDDDDDDDDD "+ vilagecode+"-"+userproofid);
						jo.put("OPTION", "FIELD");
						jo.put("DISTRICT_ID", Districit_id);
						System.out.println("District iddddddddddd "+ Districit_id);
						jo.put("LNG", longitude);
						jo.put("ACCURACY", accuracy);
						jo.put("STATUS", constatus);

						// validations1 made sure a photo existed before the preview opened. It
						// stays non-null until clearfields runs after this insert.
						jo.put("IMAGE",  new String(consbase64));
						if(profilebase64 != null)
							jo.put("REFERENCE",  new String(profilebase64));
						jo.put("VILLAGE_ID", village_id1);
						System.out.println("District iddddddddddd "+ village_id1);
						jo.put("DATA", jsonarrdata);
						// Client id is the composed device id plus "MT00", the same value the
						// date-summary request sends.
						jo.put("CID", getDeviceId(getApplicationContext())+"MT00");
						System.out.println("CLIENT IDDDDDDDDDDDD  "+ getDeviceId(getApplicationContext())+"MT00");

					}
					catch(JSONException e) {
						e.printStackTrace();
					}
					// The JSON text goes to the local pending queue. The code treats -1 as a
					// failed insert.
					long id = LocationDataSource.createInsertpendlist(jo.toString());


					if(id == -1)
					{
						Log.i("insert", "Data not Inserted "+ jo.toString());

					}
					else
					{
						Log.i("insert", "Data Inserted "+ jo.toString());
						// Only after a successful insert is the "Spike" folder under the public
						// Pictures directory deleted, recursively.
						File del = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"Spike");
						boolean success = removeDirectory(del);
						if (!success) {
							System.out.println("Deletion of directory failed!");
						}else{
							System.out.println("directory has been deleted!");
						}
					}
					// Resets the photo and fix, tells listeners a record was added through the
					// "Recent_RESPONSE" broadcast, and opens the place picker for the next record.
					clearfields();
					Intent sendmessage = new Intent(
							"Recent_RESPONSE");
					sendmessage.putExtra(
							"RECENT",
							"Result");
					sendBroadcast(sendmessage);

					scrolview.setVisibility(View.GONE);	
					placeSelectionDialog();
					prevdialog.dismiss();
				}else{
					Toast.makeText(getApplicationContext(),"please enter Data",90).show();
				}


			}
		});

		// Clears every preview field and dismisses dialog1, the place-selection dialog.
		editbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				autodistrict1.setText("");
				automandal1.setText("");
				autovillage1.setText("");
				proofid.setText("");
				tvprfid.setText("");
				proofid.setText("");
				dialog1.dismiss();



			}
		});
	}

	/**
	 * Shows the non-cancelable place picker. On OK it stores the choice, builds vilagecode and
	 * reveals the form; Cancel goes to the exit prompt. Any saved place is restored first, and the
	 * mandal and village lists are refilled.
	 */
	private void placeSelectionDialog() {

		dialog1 = new Dialog(this);
		dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog1.setContentView(R.layout.autodialog);
		dialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		dialog1.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog1.setCancelable(false);
		dialog1.show();
		autodistrict = (AutoCompleteTextView) dialog1.findViewById(R.id.autoCompletedistrict);
		automandal = (AutoCompleteTextView) dialog1.findViewById(R.id.autoCompletemandal);
		autovillage = (AutoCompleteTextView) dialog1.findViewById(R.id.autoCompletevillage);
		okButton = (Button) dialog1.findViewById(R.id.dialogButtonOK);
		cancelButton = (Button) dialog1.findViewById(R.id.dialogButtonCancel);
		districtadapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.customspinner,dist_array );
		autodistrict.setThreshold(1);
		autodistrict.setAdapter(districtadapter);
		autodistrict.setTextColor(Color.RED);

		if(acc_sharedprefs.getString("DISTRICT", null) != null &&
				acc_sharedprefs.getString("MANDAL", null) != null &&
				acc_sharedprefs.getString("VILLAGE", null) != null){

			autodistrict.setText(acc_sharedprefs.getString("DISTRICT", null));
			automandal.setText(acc_sharedprefs.getString("MANDAL", null));
			autovillage.setText(acc_sharedprefs.getString("VILLAGE", null));

			String name = autodistrict.getText().toString();
			try{
				ReferID = name.substring(0, 3).toUpperCase();
				Log.i("Referid", ReferID);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(!name.contentEquals(""))
			{

				if(Districits.containsKey(name))
				{

				}
				for (Map.Entry<Integer, String> entry : Districits.entrySet()) {
					if(entry.getValue().equals(name))
					{
						Districit_id = entry.getKey();	
						Log.i("id", ""+Districit_id);

					}
				}
				setMandals(Districit_id);
			}

			String Mandalname = automandal.getText().toString();
			try{
				Log.i("village Referid", ReferID);
			}catch(Exception e){
				e.printStackTrace();
			}

			if(!Mandalname.contentEquals(""))
			{
				if(Mandals.containsKey(Mandalname)){


				}
				for (Map.Entry<Integer, String> entry : Mandals.entrySet()) {
					if(entry.getValue().equals(Mandalname))
					{
						Mandal_id1 = entry.getKey();
						Log.i("Mandal id", ""+Mandal_id1);
					}
				}

				setVillages(Mandal_id1);
			}
		}

		// Picking a district sets the district prefix in ReferID. The OK handler later adds the
		// mandal part to it.
		autodistrict.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String name = autodistrict.getText().toString();
				try{
					ReferID = name.substring(0, 3).toUpperCase();
					Log.i("Referid", ReferID);
				}catch(Exception e){
					e.printStackTrace();
				}
				if(!name.contentEquals(""))
				{

					if(Districits.containsKey(name))
					{

					}
					for (Map.Entry<Integer, String> entry : Districits.entrySet()) {
						if(entry.getValue().equals(name))
						{
							Districit_id = entry.getKey();	
							Log.i("id", ""+Districit_id);

						}
					}


					setMandals(Districit_id);
				}

			}
		});

		// Picking a mandal loads its villages into the village dropdown.
		automandal.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String Mandalname = automandal.getText().toString();
				try{
					Log.i("village Referid", ReferID);
				}catch(Exception e){
					e.printStackTrace();
				}
				if(!Mandalname.contentEquals(""))
				{

					if(Mandals.containsKey(Mandalname)){


					}
					for (Map.Entry<Integer, String> entry : Mandals.entrySet()) {
						if(entry.getValue().equals(Mandalname))
						{
							Mandal_id1 = entry.getKey();
							Log.i("Mandal id", ""+Mandal_id1);
						}
					}

					setVillages(Mandal_id1);
				}

			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				district = autodistrict.getText().toString();
				mandal =  automandal.getText().toString();
				village = autovillage.getText().toString();
				mandal = automandal.getText().toString();
				if(!district.equals("") && !mandal.equals("") && !village.equals("")){
					prefs_edit.putString("DISTRICT", district);
					prefs_edit.putString("MANDAL", mandal);
					prefs_edit.putString("VILLAGE", village);
					prefs_edit.commit();
					try{
						// Adds the mandal's first three letters to the district prefix, so "ABC"
						// becomes "ABC-GHI".
						ReferID = ReferID+"-"+mandal.substring(0, 3).toUpperCase();
						Log.i("Referid", ReferID);
					}catch(Exception e2){
						e2.printStackTrace();
					}

					// Looks the mandal id up again by typed name, in case the text was typed
					// rather than picked.
					for (Map.Entry<Integer, String> entry : Mandals.entrySet()) {
						if(entry.getValue().equals(mandal))
						{
							Mandal_id1 = entry.getKey();
							Log.i("id", ""+Mandal_id1);

						}
					}

					// Spaces are removed before taking three letters, as in the preview, so both
					// paths produce the same code.
					String villagespace = village.replaceAll("\\s+","");
					try{
						vilagecode = ReferID+"-"+villagespace.substring(0, 3).toUpperCase();
						Log.i("Referid", ReferID);
					}catch(Exception e){
						e.printStackTrace();
					}

					// The form shows the prefix the proof id will be joined to.
					prfid.setText(vilagecode+"-");
					// Villages is null until a mandal has loaded its villages. The resulting
					// exception is caught here, and village_id1 keeps its old value.
					try{
						for (Map.Entry<Integer, String> entry : Villages.entrySet()) {
							if(entry.getValue().equals(autovillage.getText().toString()))
							{
								village_id1 = entry.getKey();
								Log.i("villageid", ""+village_id1);
							}
						}

					}catch(Exception e2){
						e2.printStackTrace();
					}


				}else{

					// With a missing field, returning early keeps the dialog open.
					Toast.makeText(getApplicationContext(),"please enter Data",90).show();
					return;
				}

				dialog1.dismiss();
				scrolview.setVisibility(View.VISIBLE);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks whether to exit. Answering No calls placeSelectionDialog again, because
				// this dialog is dismissed right after.
				exitByBackKey();
				dialog1.dismiss();
			}
		});

	}

	@Override
	protected void onPause() {
		Log.i("Pause", "");
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the GPS listener and the three receivers registered in onCreate.
		Loc_man.removeUpdates(gpsLocationListener);
		unregisterReceiver(Image_Broadcast);
		unregisterReceiver(Profile_Broadcast);
		scrolview.setVisibility(View.GONE);
		unregisterReceiver(LocationRececvier);
		if(dialog1!=null)
			dialog1.dismiss();
		if(dialog2!= null && dialog2.isShowing()){
			dialog2.dismiss();
		}

		// Resets the globals so the next instance starts with the place picker and a zero count,
		// and stops both services.
		Constant.dialog=false;
		Constant.connectionflag = false;
		Constant.count = 0;
		stopService(new Intent(this, MqttService.class));
		stopService(new Intent(this, PostInQueue.class));


	}

	/**
	 * Shows a title and message. OK clears the form for the next record.
	 */
	private void Reponsedialogue(String Title, String description) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				PTActivity.this);
		alertDialog.setTitle(Title);
		// Setting Dialog Message
		alertDialog.setMessage(description);
		alertDialog.setPositiveButton("ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearfields();
					}
				});
		// Showing Alert Message
		alertDialog.show();


	}

	/**
	 * Returns true as soon as any reported network is CONNECTED, and false when there is no
	 * manager or no network info.
	 */
	public boolean isConnectedToInternet(Context ctx) { 
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns getUniqueID's value. ANDROID_ID is read only if that value is null.
	 */
	private String getDeviceId(Context context) {
		String devId = getUniqueID(context);
		if (devId == null) {

			devId = Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID);
		}
		return devId;
	}

	/**
	 * Builds an id shaped "xxxx-xxxx-xxxx-xxxx" from the hash codes of ANDROID_ID and the
	 * telephony device id. Fixed placeholder strings are used when either id is null or reading it
	 * throws, for example without phone-state permission. The same inputs always give the same id.
	 */
	private static String getUniqueID(Context ctx) {
		String devIDShort = "NoTelephonyId";
		String androidId = "NoAndroidId";

		try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			devIDShort = tm.getDeviceId();
			if (devIDShort == null)
				devIDShort = "NoTelephonyId";
		} catch (Exception e) {

		}

		try {

			androidId = Secure.getString(ctx.getContentResolver(),
					Secure.ANDROID_ID);

			if (androidId == null)
				androidId = "NoAndroidId";

		} catch (Exception e) {

		}
		// Default returned only if composing the id throws.
		String uniqID = "0000-0000-1111-1111";
		try {

			uniqID = getStringIntegerHexBlocks(androidId.hashCode()) + "-"
					+ getStringIntegerHexBlocks(devIDShort.hashCode());
		} catch (Exception e) {

		}

		return uniqID;
	}

	/**
	 * Formats a 32-bit int as eight lowercase hex digits in two groups of four. 255 gives
	 * "0000-00ff", and -1 gives "ffff-ffff", because toHexString uses the two's-complement bits.
	 */
	public static String getStringIntegerHexBlocks(int intValue) {

		String result = "";

		String hexVal = Integer.toHexString(intValue);

		// toHexString yields at most eight digits, so the padding length is never negative.
		char[] prefix = new char[8 - hexVal.length()];
		Arrays.fill(prefix, '0');
		hexVal = new String(prefix) + hexVal;

		int blockCount = 0;

		// Walks from the right and puts a dash before every fourth digit. Eight digits produce
		// "-0000-00ff", and the check below drops the first dash.
		for (int i = hexVal.length() - 1; i >= 0; i--) {
			blockCount++;
			result = hexVal.substring(i, i + 1) + result;

			if (blockCount == 4) {
				result = "-" + result;
				blockCount = 0;
			}
		}

		// drop the leading "-"
		if (result.startsWith("-")) {
			result = result.substring(1, result.length());
		}

		return result;
	}

	/**
	 * OK opens the system settings; Cancel dismisses the dialog. Refresh checks connectivity again
	 * and either starts MainActivity or shows this alert again.
	 */
	public void NoInternetAlert() {
		INalertDialog = new AlertDialog.Builder(PTActivity.this);
		INalertDialog.setTitle("Attention");
		INalertDialog.setMessage("No Internet Connection, Enable in Settings?");
		INalertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				Intent i = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(i, 10);
			}
		});

		INalertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});

		INalertDialog.setNeutralButton("Refresh",
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if (isConnectedToInternet(PTActivity.this)) {
					dialog.dismiss();
					startActivity(new Intent(PTActivity.this,
							MainActivity.class));
				} else {
					dialog.dismiss();
					NoInternetAlert();
				}

			}

		});
		INalertDialog.show();

	}



	/**
	 * Yes sends the user to the home screen, clears the connection flag and finishes. No brings
	 * back the place picker that Cancel had closed.
	 */
	@SuppressLint("NewApi")
	protected void exitByBackKey() {

		alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage("Do you want to exit application?");
		alertbox.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Constant.connectionflag = false;
				scrolview.setVisibility(View.GONE);
				finish();

			}
		});

		alertbox.setNegativeButton("No",
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				placeSelectionDialog();
			}

		});
		alertbox.show();

	}

	/**
	 * Refreshes isLocation on every call. Only when GPS is off does it show a non-cancelable
	 * prompt that opens the location settings.
	 */
	public void showSettingsAlert(){
		isLocation = Loc_man.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(isLocation == false){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			// Setting Dialog Title
			alertDialog.setTitle("GPS is settings");
			alertDialog.setCancelable(false);
			// Setting Dialog Message
			alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

			// On pressing Settings button
			alertDialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});

			// Showing Alert Message
			alertDialog.show();
		}}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item id 1 is Logout and id 2 is Geotag; onOptionsItemSelected switches on these ids.
		MenuItem logout = menu.add(0, 1, 0, "Logout");
		logout.setIcon(R.drawable.logout);
		logout.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItem geotag = menu.add(0, 2, 0, "Geotag");
		geotag.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Logout stops both services, sends the "Dissconnect" broadcast and finishes the activity.
		case 1:
			stopService(new Intent(this, MqttService.class));
			stopService(new Intent(this, PostInQueue.class));
			Constant.connectionflag = false;
			scrolview.setVisibility(View.GONE);
			Intent sendmessage = new Intent(
					"Dissconnect");
			sendmessage.putExtra(
					"DISCONNECT",
					"disconnect");
			sendBroadcast(sendmessage);
			finish();
			return true;
		case 2:
			ReleaseSettingAccuarcyDialogue();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Asks for an accuracy value. The field is prefilled from "acc_value", and on OK the value is
	 * saved there and in Accuracy before GraphActivity opens. An empty entry shows an error and
	 * keeps the dialog open.
	 */
	private void ReleaseSettingAccuarcyDialogue() {

		accuracydialog = new Dialog(this);
		accuracydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		accuracydialog.setCancelable(false);
		accuracydialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		accuracydialog.setContentView(R.layout.accuracysetting);
		value_acc = (EditText) accuracydialog.findViewById(R.id.Accurrracy_id);
		if(acc_sharedprefs.getString("acc_value", null)!= null){
			value_acc.setText(acc_sharedprefs.getString("acc_value", null));
		}
		// okButton is a shared field; from here on it points at this dialog's button instead of
		// the place picker's.
		okButton = (Button) accuracydialog.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String acc ="";
				acc = value_acc.getText().toString();
				if(value_acc.getText().toString().equals("")){

					value_acc.setError("Enter text");
				}else{
					prefs_edit.putString("acc_value", acc);
					prefs_edit.commit();
					Accuracy = acc;
					Log.i("Shared", acc);
					accuracydialog.dismiss();
					value_acc.setText(acc_sharedprefs.getString("acc_value", null));
					startActivity(new Intent(PTActivity.this,GraphActivity.class));
				}

			}
		});
		accuracydialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key. All other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) 
	    {
	        // Back and Home are blocked; the user has to log out instead.
	        Toast.makeText(getApplicationContext(), "click on logout", 90).show();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles three capture flows. An empty path means nothing was captured: the form is shown
	 * again and the village names are reloaded. A non-empty path is passed to the matching crop
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQ_CAMERA_IMAGE:

			// Any exception here, such as null data, is swallowed, and the screen stays as it was.
			try {

				imgPath = data.getStringExtra(CameraActivity.EXTRA_IMAGE_PATH);
				if (imgPath.equals("")) {
					scrolview.setVisibility(View.VISIBLE);
					Villagesnames = myDbHelper.getVillagesnames(autovillage.getText().toString());
					name_array_villages = new ArrayList<String>(Villagesnames.values());
					Log.i("name_array", village+name_array_villages.size());
					dialog2.dismiss();
				} else {
					System.out.println("Got image path: " + imgPath);
					System.out.println("Constant dialog from on activityyyyyyyyyy  "+Constant.dialog);

					Intent i = new Intent(PTActivity.this,
							CropActivity.class);
					i.putExtra("IMAGEPATH", imgPath);
					startActivity(i);

				}
			} catch (Exception e) {
			}
			break;

		case 11:
			// A null result intent is treated like an empty path.
			attachPath = data == null ? "" : data.getStringExtra(CameraActivity.EXTRA_IMAGE_PATH);
			if (attachPath.equals("")) {
				scrolview.setVisibility(View.VISIBLE);
				Villagesnames = myDbHelper.getVillagesnames(autovillage.getText().toString());
				name_array_villages = new ArrayList<String>(Villagesnames.values());
				Log.i("name_array", village+name_array_villages.size());

				if(dialog2!= null)
					dialog2.dismiss();
			} else {
				System.out.println("Got Attachment path: " + attachPath);
				f_PATH = new File(attachPath);
				Intent i1 = new Intent(PTActivity.this,
						AttachmentCropActivity.class);
				i1.putExtra("ATTACHPATH", attachPath);
				startActivity(i1);
			}
			break;
		case 13:
			// Result of the profile button's request. A path goes to ProfileCropActivity, and the
			// reference photo then arrives through Profile_Broadcast.
			profilepicpath= data == null ? "" : data.getStringExtra(CameraActivity.EXTRA_IMAGE_PATH);
			if (profilepicpath.equals("")) {
				scrolview.setVisibility(View.VISIBLE);
				Villagesnames = myDbHelper.getVillagesnames(autovillage.getText().toString());
				name_array_villages = new ArrayList<String>(Villagesnames.values());
				Log.i("name_array", village+name_array_villages.size());
				if(dialog2!= null)
					dialog2.dismiss();
			} else {
				System.out.println("Got Attachment path: " + attachPath);
				f_PATH = new File(profilepicpath);
				Intent i1 = new Intent(PTActivity.this,
						ProfileCropActivity.class);
				i1.putExtra("PROFILEPATH", profilepicpath);
				startActivity(i1);
			}
			break;
		}
	}

	/**
	 * Scales the image so its longer side equals maxSize and keeps the aspect ratio. 2000x1000 at
	 * 500 becomes 500x250, and 1000x2000 becomes 250x500. A square takes the else branch and
	 * becomes 500x500; smaller images are scaled up.
	 */
	public Bitmap getResizedBitmap1(Bitmap image, int maxSize) {

		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float)width / (float) height;
		if (bitmapRatio > 1) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}
	/**
	 * Wraps one key and value in its own object. If put throws, the error is printed and an empty
	 * object is returned.
	 */
	private JSONObject getObject(String tagName, Object tagValue) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(tagName, tagValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	/**
	 * Reverse geocodes the point to one result and joins its address lines with no separator. It
	 * returns "" when the list is null, and also when the list is empty or the lookup throws,
	 * because get(0) and the lookup both sit inside the try.
	 */
	private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
		String strAdd = "";
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
			if (addresses != null) {
				Address returnedAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder("");

				for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
					strReturnedAddress.append(returnedAddress.getAddressLine(i));
				}
				strAdd = strReturnedAddress.toString();
				Log.w("My Current loction address", "" + strReturnedAddress.toString());
			} else {
				Log.w("My Current loction address", "No Address returned!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("My Current loction address", "Canont get Address!");
		}
		return strAdd;
	}

	/**
	 * Gets the helper singleton, creates the database, then closes and reopens it and takes a
	 * writable handle. An IOException while creating it stops the app with an Error.
	 */
	private void FetchingData() {
		try {
			myDbHelper = Dbhandler.getInstance(getApplicationContext());
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try 
		{
			if (myDbHelper != null)
			{myDbHelper.close();}
			myDbHelper.openDataBase();
			db = myDbHelper.getWritableDatabase();
		} 
		catch (SQLException sqle) 
		{ throw sqle; }
	}



	/**
	 * Ids of 0 or below are ignored, so an unmatched district leaves the old list in place. This
	 * method and setMandals1 both replace the shared Mandals map, so the last one called decides
	 * later lookups.
	 */
	private void setMandals(int id) {
		if(id > 0){
			Mandals = myDbHelper.getManadals(id);
			mandal_array = new ArrayList<String>(Mandals.values());
			mandaladapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.customspinner,mandal_array );
			Log.i("array", mandal_array.size()+"");
			automandal.setThreshold(1);
			automandal.setAdapter(mandaladapter);
			automandal.setTextColor(Color.RED);
		}
	}
	/**
	 * Same as setMandals, but binds the list to the preview dialog's mandal field.
	 */
	private void setMandals1(int id) {
		if(id > 0){
			Mandals = myDbHelper.getManadals(id);
			mandal_array = new ArrayList<String>(Mandals.values());
			mandaladapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.customspinner,mandal_array );
			Log.i("array", mandal_array.size()+"");
			automandal1.setThreshold(1);
			automandal1.setAdapter(mandaladapter);
			automandal1.setTextColor(Color.RED);
		}
	}

	/**
	 * Loads the mandal's villages into the shared Villages map and binds them to the picker's
	 * village field. Ids of 0 or below are ignored.
	 */
	private void setVillages(int id) {
		if(id > 0){
			Villages = myDbHelper.getVillages(id);
			village_array = new ArrayList<String>(Villages.values());
			villageadapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.customspinner,village_array );
			Log.i("village array", ""+village_array);
			autovillage.setThreshold(1);
			autovillage.setAdapter(villageadapter);
			autovillage.setTextColor(Color.RED);
		}
	}
	/**
	 * Preview-dialog version of setVillages. It replaces the same shared Villages map.
	 */
	private void setVillages1(int id) {
		if(id > 0){
			Villages = myDbHelper.getVillages(id);
			village_array = new ArrayList<String>(Villages.values());
			villageadapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.customspinner,village_array );
			Log.i("village array", ""+village_array);
			autovillage1.setThreshold(1);
			autovillage1.setAdapter(villageadapter);
			autovillage1.setTextColor(Color.RED);
		}
	}
	/**
	 * Closes the progress dialog and drops the pending 30-second timeout message. A RESPONSE of
	 * "sent" shows the success dialog, which clears the form.
	 */
	public BroadcastReceiver Response_Broadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if(prodialog != null){
				prodialog.dismiss();
				closeHandler.removeCallbacksAndMessages(null);
			}
			if(arg1.getStringExtra("RESPONSE").equals("sent"))
			{
				Reponsedialogue("RESPONSE", "Your Data has been sent sucessfully");
			}

		}
	};
	/**
	 * Requires prodialog and closeHandler to be assigned. It queues message 0 for 30 seconds
	 * later; Response_Broadcast removes that message if a reply comes first.
	 */
	private void openprogressdialogue() {
		Log.i("LoginActivity- progress", "Displayed progress dialog ");
		prodialog.show();
		closeHandler.sendEmptyMessageDelayed(0, 30000);
	}

	/**
	 * Resets the proof id, the fix and the photo, so the next submit needs a new fix and a new
	 * photo. latitude 0 makes the submit check fail.
	 */
	private void clearfields() {
		etproofid.setText("");
		prfid.setText("");
		latitude = 0.0;
		longitude = 0.0;
		accuracy = 0.0;
		Constant.count = 0; 
		consbase64 = null;
		iv.setImageResource(R.drawable.take_new_photo);

	}

	/**
	 * Shows how many records are still pending in the local store. OK only closes the dialog.
	 */
	private void pendlistdilogue() {

		List<String> dictInfo = LocationDataSource.getallpendingLists();
		INalertDialog = new AlertDialog.Builder(PTActivity.this);
		INalertDialog.setTitle("FailedRecords");
		INalertDialog.setMessage("Pending list in local DB is :     " + dictInfo.size());
		INalertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});

		INalertDialog.show();
	}
	/**
	 * OK discards the photo and the fix and relaunches the camera. A new GPS fix must arrive
	 * before the next submit can pass.
	 */
	private void AlertDialogue(String data) {

		IDialog = new AlertDialog.Builder(this);
		IDialog.setTitle("Attention");
		IDialog.setMessage(data);
		IDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				consbase64 = null;
				iv.setImageResource(R.drawable.take_new_photo);
				latitude = 0.0;
				longitude = 0.0;
				Intent intent = new Intent(PTActivity.this,CameraActivity.class);
				startActivityForResult(intent, REQ_CAMERA_IMAGE);
				dialog.dismiss();
			}
		});
		IDialog.show();
	}
	/**
	 * Plain notice; OK only closes it.
	 */
	private void AlertDialogue1(String data) {

		IDialog1 = new AlertDialog.Builder(this);
		IDialog1.setTitle("Attention");
		IDialog1.setMessage(data);
		IDialog1.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		IDialog1.show();
	}
	/**
	 * Stamps pictakentime when the bytes arrive, stores their Base64 form (Base64.DEFAULT adds
	 * line breaks) and shows a preview whose longer side is 500 pixels.
	 */
	public BroadcastReceiver Image_Broadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 pictakentime =  System.currentTimeMillis();
			byteArray = intent.getByteArrayExtra("IMAGE");
			consbase64 = Base64.encode(byteArray,Base64.DEFAULT);
			image = BitmapFactory.decodeByteArray(byteArray, 0,byteArray.length);
			System.out.println("Broadcast recieverrrrrrrrrrrrrrrrrrrrr "
					+ "bitmap" + image);
			System.out.println("Base64 sizeeeeeeeeeeeee "
					+ consbase64.length/1024);
			System.out.println("pictureeeeeeeeeeee takennntime from broadcast "+pictakentime);
			Bitmap bmp= getResizedBitmap1(image,500);
			iv.setImageBitmap(bmp);
			System.out
			.println("Broadcast recieverrrrrrrrrrrrrrrr "
					+ "dialog status:"
					+ Constant.dialog);
		}
	};
	/**
	 * Stores the reference photo as Base64. It is sent as REFERENCE on each record until another
	 * one replaces it.
	 */
	public BroadcastReceiver Profile_Broadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			byteArray = intent.getByteArrayExtra("PROFILE_IMAGE");
			 profilebase64 = Base64.encode(byteArray,Base64.DEFAULT);

		}
	};

	@Override
	public void onResume() {

		super.onResume();
		System.out.println("onnnnnnnnn resume");
		// Restarts the GPS updates that onStop removed.
		Loc_man.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0,gpsLocationListener);
	
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("onnnnnnnnn pauseeeeeeeeeee");
		// Stops GPS updates while the screen is not visible.
		Loc_man.removeUpdates(gpsLocationListener);

	}



	/**
	 * Runs the same checks as the submit button: project choice, validation, GPS state and the
	 * 60-second gap between photo and fix, then opens the preview.
	 */
	public void sendingData(){

		RadioGroup group = (RadioGroup)findViewById(R.id.radio_group);
		int selectedId = group.getCheckedRadioButtonId();
		RadioButton radio_button = (RadioButton) findViewById(selectedId);
		Log.i("RadioGroup", ""+radio_button.getText());
		if(radio_button.getText().toString().equals("SBM"))
			project = "SWATCH";
		else 
			project = "NRGS";
		boolean verify1 = validations1();
		if(verify1){
			if(isLocation)
			{
				long timediff =  Math.abs(geotaggingtime - pictakentime)/1000;
				System.out.println("GEooooooooooootagging time "+geotaggingtime);
				System.out.println("Pictureeeeeeeeeeeeeeee taken time "+pictakentime);
				System.out.println("Time difference in seconds  "+timediff);
				if(latitude == 0 || timediff >= 60){
					AlertDialogue("Your photo is became older than 30seconds.please take new photo");
				}else{

					System.out.println("Address from lat long "+Address_Message);
					callingPreviewDialog();

				}
			}else{
				showSettingsAlert();
			}
		}
	}
	/**
	 * Only fixes within accuracyvalue meters replace the stored coordinates and the geotag time; a
	 * rejected fix leaves the previous one in place. Each fix also shows a toast with its
	 * accuracy.
	 */
	private class gpsLocationListener implements LocationListener{


		@Override
		public void onLocationChanged(Location location) {
			if (location.getAccuracy() <=  accuracyvalue)
			{
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				 // This time is compared with the photo time on submit.
				 geotaggingtime =  System.currentTimeMillis();
				accuracy = location.getAccuracy();
				LayoutInflater inflater1 = getLayoutInflater();
				View layout1 = inflater1.inflate(R.layout.accuracy_custom_toast,(ViewGroup) findViewById(R.id.textToShow));
				TextView text1 = (TextView) layout1.findViewById(R.id.textToShow);
				text1.setText("Accuracy "+location.getAccuracy()+ " Please Take Photo Immediately");
				Toast toast1 = new Toast(getApplicationContext());
				toast1.setGravity(Gravity.TOP, 0, 0);
				toast1.setDuration(Toast.LENGTH_SHORT);
				toast1.setView(layout1);
				// The accepted-fix toast stays on screen for 6000 ms.
				ToastExpander.showFor(toast1, 6000);
				System.out.println("geo tagging gpslistenerrrrr "+geotaggingtime+latitude + longitude);
				
			}else{
				// Rejected fix: only a 4000 ms toast with the accuracy, no stored values change.
				Log.i("Geo taggingaaaaaa Locationnnnnnnnnnnnnnnnnn ", location.getAccuracy()+"");
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.custom_toast_layout));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText("Accuracy " +location.getAccuracy());
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.TOP, 0, 0);
				ToastExpander.showFor(toast, 4000);
				toast.setView(layout);
				toast.show();
			}

		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
		@Override
		public void onProviderEnabled(String provider) {

		}
		@Override
		public void onProviderDisabled(String provider) {

		}

	}
	/**
	 * Second source of fixes, from the LATLNG broadcast. It takes LAT, LNG and ACC with no
	 * accuracy filter, stamps the geotag time and asks for a photo. A missing extra reads as 0.0,
	 * which makes latitude 0 and fails the submit check.
	 */
	@SuppressWarnings("deprecation")
	public BroadcastReceiver LocationRececvier = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			 geotaggingtime =  System.currentTimeMillis();
			latitude = arg1.getExtras().getDouble("LAT");
			longitude = arg1.getExtras().getDouble("LNG");
			accuracy = arg1.getExtras().getDouble("ACC");
			Log.i("LATLNG", latitude+","+longitude);
			Toast.makeText(getApplicationContext(), "LocationCame"+accuracy, Toast.LENGTH_SHORT).show();
			AlertDialogue1("Please Take Photo");

		}
	};
	/**
	 * Handles a date picked in the calendar. While online, a future date shows "InvalidDate",
	 * today's date does nothing, and a past date sends a summary request. Offline it shows
	 * NoInternetAlert, and the calendar closes in every case.
	 */
	final CaldroidListener caldroidListener = new CaldroidListener() {
		@Override
		public void onSelectDate(Date date, View view) {
			if(isConnectedToInternet(getApplicationContext()))
			{
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				String selecteddate = dateFormatter.format(date);
				Date Currentdate = new Date();
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				String datexcv = format.format(new Date());

				// A negative difference means the picked time is after now. Today's midnight is
				// before now, so it falls to the equality check below.
				long value=Currentdate.getTime()-date.getTime();

				if(value < 0)    
				{
					Toast.makeText(getApplicationContext(), "InvalidDate ", Toast.LENGTH_SHORT).show();
					Log.i("InvaildDate", ""+value);
				}
				else if(!(datexcv.equals(selecteddate)))
				{
					openprogressdialogue();
					// The request goes out by broadcast with a response topic that ends in the
					// same CID as the records, plus a fixed request topic and the A_DATA_SUMMARY
					// payload.
					Intent listintent = new Intent("SUBSCRIBERECEIVER");
					listintent.putExtra(
							"SUBSCRIBETOPIC",
							"TORBETRO/MAS/RES/"
									+ getDeviceId(getApplicationContext())
									+ "MT00");
					listintent.putExtra("PUBLISHTOPIC",
							"TORBETRO/MAS/REQ");
					JSONObject Listobject = new JSONObject();
					try {
						Listobject.put(
								"CID",getDeviceId(getApplicationContext())
								+ "MT00");
						Listobject.put("USERID", username);
						Listobject.put("DATE", selecteddate);
						Listobject.put("OPTION",
								"A_DATA_SUMMARY");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					listintent.putExtra("TRAVERSE", Listobject.toString());
					sendBroadcast(listintent);
				}

			}else{
				NoInternetAlert();
		}

			dialogCaldroidFragment.dismiss();
		}
	};

	/**
	 * Reverse geocodes one LatLng through the maps geocoding web service. A spinner is shown
	 * before the request, and the first result's formatted_address is stored in Address_Message.
	 */
	public class Geocoding extends AsyncTask<LatLng, Void, String> {
		private final ProgressDialog Dialog = new ProgressDialog(PTActivity.this);

		@Override
		protected void onPreExecute() 
		{
			Dialog.setMessage("Getting Address.......");
			Dialog.setCancelable(false);
			Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Dialog.show();
		}

		@Override
		protected String doInBackground(LatLng... point) 
		{
			// Only the first point passed in is used.
			String strUrl="https://maps.googleapis.com/maps/api/geocode/json?latlng="+point[0].latitude+","+point[0].longitude+"&sensor=false";
			InputStream iStream=null;
			HttpURLConnection urlConnection=null;	
			try
			{
				URL url=new URL(strUrl);
				urlConnection=(HttpURLConnection)url.openConnection();
				urlConnection.connect();
				iStream=urlConnection.getInputStream();	

				BufferedReader br=new BufferedReader(new InputStreamReader(iStream));
				StringBuffer sb=new StringBuffer();
				String line="";
				while((line=br.readLine())!=null)
				{
					sb.append(line);
				}

				String data=sb.toString();
				br.close();

				return data;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				Log.d("Exception while downloading url",e.toString());
				// A failed download returns null to onPostExecute.
				return null;
			}
			finally
			{
				// The stream is null when the connection failed, which is why a
				// NullPointerException is caught here.
				try
				{
					iStream.close();
				}
				catch(IOException E)
				{
					E.printStackTrace();
				}
				catch(NullPointerException NH){}
				urlConnection.disconnect();
			}
		}

		@Override
		public void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			try
			{

				JSONObject R=new JSONObject(result);
				JSONArray ja1=R.getJSONArray("results");
				// Takes only the first result. An empty results array throws JSONException, and
				// Address_Message becomes "Unknown".
				JSONObject jo1=ja1.getJSONObject(0);
				String Address=jo1.getString("formatted_address");
				Address_Message = Address;
				System.out.println("Address_Message"+Address_Message);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				Address_Message="Unknown";
			}
		} 
	}

}
