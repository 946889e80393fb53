/*
 * Runs the login screen, which signs a user in either through MqttService when a network is up or
 * against the local credential table when it is not. onCreate opens the shared database helpers,
 * registers the Connection receiver and wires the buttons. The online path shows pdialog, starts a
 * 60 s timeout on closeHandler and starts the service. The service's answer arrives as a
 * "CONNECTED" broadcast, which dismisses the dialog, cancels the timeout and either opens
 * PTActivity or reports the failure. onDestroy undoes the receiver registration and stops the
 * service.
 */
package com.torbetro.sbm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;

public class MainActivity extends Activity {
	/**
	 * Set in Creatingdatabase during onCreate, so it is only valid after that call. Both the
	 * offline login check and the Connection receiver read it.
	 */
	public static Dbhandler myDbHelper;
	/**
	 * Broadcast after a successful connection, but only when the location store holds records.
	 */
	private static final String UPDATE_ACTION = "Recent_RESPONSE";
	Button btnlogin, btnreset;
	EditText etname, etpwd;
	SharedPreferences loginsharedprefs;
	SharedPreferences.Editor prefedit;
	CheckBox remember;
	SQLiteDatabase db;
	String Imei;
	ProgressDialog pdialog;
	Intent serviceintent;
	private AlertDialog.Builder INalertDialog;
	LocationManager Loc_man;
	/**
	 * Created and opened in onCreate; the receiver uses its record count to decide whether to send
	 * UPDATE_ACTION.
	 */
	public static LocationDataSource datahelper;
	boolean isLocation = false;
	/**
	 * Carries the connect timeout: openprogressdialogue queues its message, and the Connection
	 * receiver removes it once the service answers.
	 */
	Handler closeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login);
		showSettingsAlert();
		// Must run before any login attempt, because the click handler and receiver call
		// myDbHelper without a null check.
		Creatingdatabase(); 
		datahelper = new LocationDataSource(getApplicationContext());
		datahelper.open();
		CurrrentStatus.activity = CurrrentStatus.Activity.LOGIN;
		// From API 33 a runtime receiver must declare its export state; older versions instead
		// limit senders to holders of Constant.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(Connection, new IntentFilter("CONNECTED"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(Connection, new IntentFilter("CONNECTED"), Constant.BROADCAST_PERMISSION, null);
		}

		etname = (EditText) findViewById(R.id.ed_name);
		etpwd = (EditText) findViewById(R.id.ed_pass);
		remember = (CheckBox) findViewById(R.id.remember);
		btnlogin = (Button) findViewById(R.id.btnLogin);
		btnreset = (Button) findViewById(R.id.reset);

		// fetching stored data inside Login Activity
		loginsharedprefs = getSharedPreferences("LoginData", Context.MODE_PRIVATE);
		prefedit = loginsharedprefs.edit();
		etname.setText(loginsharedprefs.getString("uname", ""));
		etpwd.setText(loginsharedprefs.getString("pwd", ""));
		// The "MT00" suffix is appended to the id from getDeviceId; this combined value is what
		// gets stored in prefs and passed to the service as "Device_id".
		Imei = getDeviceId(getApplicationContext()) + "MT00";
		
		// fired when the server has not answered within the timeout
		closeHandler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				if (pdialog != null) {
					if (pdialog.isShowing()){
						pdialog.dismiss();
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Unable to connect Sever, Try again!", Toast.LENGTH_LONG).show();
						}
					
					});
				}
				
			}

		};
		// One dialog instance is reused by every login attempt and by the receiver.
		pdialog = new ProgressDialog(MainActivity.this);
		pdialog.setMessage("Please Wait Connecting to Server...");
		pdialog.setCancelable(false);
		pdialog.setIndeterminate(true);
		remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking saves whatever the fields hold at that moment, so edits made afterwards
				// are not saved. Unchecking clears every key in "LoginData", including Device_id.
				if (isChecked) {
					prefedit.putString("uname", etname.getText().toString());
					prefedit.putString("pwd", etpwd.getText().toString());
					prefedit.putString("Device_id", Imei);
					prefedit.commit();
				} else {
					prefedit.clear();
					prefedit.commit();
				}
			}
		});
		btnreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etname.setText("");
				etpwd.setText("");
			}
		});
		
		btnlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// matches("") is true only for an empty string, so a field holding just spaces
				// passes this check.
				if (etname.getText().toString().matches("") || etpwd.getText().toString().matches("")) {
					Toast.makeText(getApplicationContext(),
							"Required Fields are Empty!", Toast.LENGTH_SHORT)
							.show();
				} else if (isConnectedToInternet(MainActivity.this)) {					
					// A running MqttService is stopped first, so the start in ConnectingServer
					// carries the credentials now typed; after that both branches do the same
					// thing.
					if(isMyServiceRunning()){
						stopService(new Intent(MainActivity.this, MqttService.class));
						Log.i("Mqttrunningstart", "" + isMyServiceRunning());
						openprogressdialogue();
						new ConnectingServer().execute();		
					}else{
						openprogressdialogue();
						new ConnectingServer().execute();		
					}			
				} else {
					// Offline fallback: a result above zero counts as a match and is passed on as
					// "userId". The online path passes "u_name" instead.
					Integer userType = myDbHelper.ValidateUserCredentials(etname
							.getText().toString(), etpwd.getText().toString());
					if (userType > 0) {
						Intent it = new Intent(MainActivity.this,
								PTActivity.class);
						it.putExtra("userId", userType);
						startActivity(it);
					} else {
						Toast.makeText(MainActivity.this,
								"No Internet connection and invalid Credentials",
								Toast.LENGTH_LONG).show();
						NoInternetAlert();
					}
				}
			}
		});
		
		
	}	
	public static String getDeviceId(Context context) {
        String deviceId = getUniqueID(context);
        if (deviceId == null){
        	deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
}
	/**
	 * Builds "xxxx-xxxx-xxxx-xxxx" from the hash codes of the Android id and the telephony id,
	 * each formatted by getStringIntegerHexBlocks. If a lookup throws or returns null, its
	 * placeholder string is hashed instead. The fixed default is returned only if formatting
	 * throws.
	 */
	private static String getUniqueID(Context context){
        String telephonyId = "NoTelephonyId";
        String androidId = "NoAndroidId";
        try {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null == (telephonyId = telephonyManager.getDeviceId())){
                        telephonyId = "NoTelephonyId";
                }
        } catch (Exception e){

        }
        try {
                if (null == (androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))){
                        androidId = "NoAndroidId";
                }
        } catch (Exception e){

        }
        String deviceUniqueID = "0000-0000-1111-1111";
        try {
                deviceUniqueID = getStringIntegerHexBlocks(androidId.hashCode()) + "-" + getStringIntegerHexBlocks(telephonyId.hashCode());
        } catch (Exception e){

        }
        return deviceUniqueID;
}
	// Formats the value as 8 zero-padded hex digits in blocks of four, e.g. "0000-abcd"
	public static String getStringIntegerHexBlocks(int integerValue) {
        String resultStr = "";
        String integerInHexString = Integer.toHexString(integerValue);
        // Pads to exactly 8 hex digits; negative values already have 8, giving an empty pad.
        // Example: 255 becomes "ff", then "000000ff". The loop then builds "-00ff", then
        // "-0000-00ff", and the leading dash is stripped to give "0000-00ff".
        char[] array = new char[8 - integerInHexString.length()];
        Arrays.fill(array, '0');
        integerInHexString = new String(array) + integerInHexString;
        int counter = 0;
        for (int i = integerInHexString.length() - 1; i >= 0; i--){
                counter++;
                resultStr = integerInHexString.substring(i, i + 1) + resultStr;
                if (counter == 4){
                        resultStr = "-" + resultStr;
                        counter = 0;
                }
        }
        if (resultStr.startsWith("-")){
                resultStr = resultStr.substring(1, resultStr.length());
        }
        return resultStr;
}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; leaving this activity also stops the MQTT
		// service.
		unregisterReceiver(Connection);
		stopService(new Intent(this,MqttService.class));
		if((pdialog!=null)&&pdialog.isShowing())
		pdialog.dismiss();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, whatever its type. A missing manager
	 * or null array yields false.
	 */
	public boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}


	/**
	 * Refresh dismisses the dialog. If there is still no connection it builds and shows a new one,
	 * so the prompt repeats until a network is up or the user picks OK or Cancel.
	 */
	public void NoInternetAlert() {
		INalertDialog = new AlertDialog.Builder(this);
		INalertDialog.setTitle("Attention");
		INalertDialog
				.setMessage("No Internet Connection, Enable in Settings?");
		INalertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
				startActivity(i);
			}
		});
		INalertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		INalertDialog.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isConnectedToInternet(MainActivity.this)) {
					dialog.dismiss();
				} else {
					dialog.dismiss();
					NoInternetAlert();
				}
			}
		});
		INalertDialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Assumes every "CONNECTED" intent has extras. The dialog is dismissed and the timeout
	 * cancelled before the status is read, so a late timeout cannot show the error toast after a
	 * real answer.
	 */
	public BroadcastReceiver Connection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String CONN_STATUS = intent.getExtras().getString("CONN_STATUS");	
			if ((pdialog != null)) {
				pdialog.dismiss();
				closeHandler.removeCallbacksAndMessages(null);
			}
			if (CONN_STATUS != null) {
				// Status strings are matched by case-sensitive substring, and the first branch
				// that matches wins.
				if (CONN_STATUS.contains("Connection Successful")){
					Toast.makeText(getApplicationContext(), "Connected!",
							Toast.LENGTH_SHORT).show();
					Log.i("MainActivity- Broadcast Receiver",
							"broadcasted login success from service");
					if(datahelper.getRecordCount()>0){	
						final Intent sendmessage = new Intent(UPDATE_ACTION);
						sendmessage.putExtra("RECENT", "Result");
						context.sendBroadcast(sendmessage);
					}								
					// Only when Constant.connectionflag is false: cache the credentials locally if
					// they are not already there, so a later offline login can succeed, then open
					// PTActivity.
					if (!Constant.connectionflag) {
						Integer userType = myDbHelper.ValidateUserCredentials(
								etname.getText().toString(), etpwd.getText()
										.toString());
						if (userType > 0) {
							Log.i("Alreadyexisiting", "existing");
						} else {
							long insert = myDbHelper.insertusername(etname.getText().toString(),
									etpwd.getText().toString());
							Log.i("insertedusername", "" + insert);
						}
						startActivity(new Intent(MainActivity.this,
								PTActivity.class).putExtra("u_name", etname
								.getText().toString()));
					}
					Log.i("MainActivity- connection success",
							"starting Listactivity ");
				}
				else if (CONN_STATUS.contains("Invalid credentials")) {
					Toast.makeText(MainActivity.this,
							"Invalid Username/Password", Toast.LENGTH_SHORT)
					.show();
					// The service is stopped after a rejected or failed connection, so the next
					// attempt starts it afresh.
					stopService(new Intent(MainActivity.this, MqttService.class));
				}
				else if (CONN_STATUS.contains("Connection failed")) {
					Toast.makeText(getApplicationContext(),
							"Cannot Connect to Server!", Toast.LENGTH_SHORT)
							.show();
					stopService(new Intent(MainActivity.this, MqttService.class));
				}
				else if (CONN_STATUS.contains("invalid")) {
					Toast.makeText(
							getApplicationContext(),
							"Data not matching with our records, Please enter valid details!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Shown only when the GPS provider is off. The dialog cannot be cancelled and has only a "yes"
	 * button, which opens location settings.
	 */
	public void showSettingsAlert() {
		Loc_man = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		isLocation = Loc_man
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isLocation) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("GPS Settings");
			alertDialog.setCancelable(false);
			alertDialog
					.setMessage("GPS is not enabled. Do you want to go to settings menu?");
			
			alertDialog.setPositiveButton("yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			alertDialog.show();
			
		}
	}

	/**
	 * Copies or creates the database through the singleton helper; an IOException is turned into
	 * an Error that ends startup. The helper is closed and reopened before a writable handle is
	 * taken into db.
	 */
	private void Creatingdatabase() {
		try {
			myDbHelper = Dbhandler.getInstance(getApplicationContext());
			myDbHelper.createDataBase();

		} catch (IOException ioe) {
			ioe.getMessage();
			throw new Error("Unable to create database");
		}
		try {
			if (myDbHelper != null) {
				myDbHelper.close();
			}
			myDbHelper.openDataBase();
			db =  myDbHelper.getWritableDatabase();
		} catch (SQLException sqle) {
			throw sqle;
		}
	}
	/**
	 * doInBackground only builds the service intent from the current fields and Imei and starts
	 * MqttService. The login result comes back through the Connection receiver, not through this
	 * task.
	 */
	private class ConnectingServer extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				MainActivity.this);

		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				serviceintent = new Intent(MainActivity.this,
						MqttService.class);
				serviceintent.putExtra("username", etname.getText()
						.toString());
				serviceintent.putExtra("password", etpwd.getText()
						.toString());
				serviceintent.putExtra("Device_id", Imei);
				startService(serviceintent);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
		}
	}

	private void openprogressdialogue() {
		Log.i("LoginActivity- progress", "Displayed progress dialog ");
		pdialog.show();
		// Message 0 fires after 60000 ms (60 s) unless the Connection receiver removes it first.
		closeHandler.sendEmptyMessageDelayed(0, 60000);
	}
	
	/**
	 * Detects a running MqttService by comparing class names in the running-services list reported
	 * by ActivityManager.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (MqttService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
