/*
 * Keeps one MQTT connection to the broker alive from a background service and relays messages
 * between the app's broadcasts and the broker. Each start saves or restores the credentials and
 * registers a connectivity receiver that runs on a worker thread. That receiver calls doConnect,
 * which replaces the client and broadcasts the outcome as CONNECTED, or it disconnects when no
 * network is up. A "DATA" broadcast subscribes to the device's response topic and publishes the
 * given JSON to the request topic. Incoming payloads are inflated, checked as JSON and rebroadcast
 * inside the package as "Recent_RESPONSE".
 */
package com.torbetro.sbm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service {
	private static final String TAG = "MQTTService";
	/**
	 * Static, so the last seen Wi-Fi and mobile states outlive a destroyed service in the same
	 * process; the connectivity receiver compares each new network state against them to detect a
	 * change.
	 */
	private static boolean hasWifi = false;
	private static boolean hasMobile = false;
	public static  String BROKER_URL = "tcp://broker.example:1890";

    /**
     * Volatile because doConnect writes it on the connect thread, while the DATA and disconnect
     * receivers read it on the main thread.
     */
    private volatile IMqttAsyncClient mqttClient;
    /**
     * Holds the last connection outcome and is null before the first attempt. doConnect overwrites
     * it only on success or on an MqttException, so an attempt that ends unconnected without an
     * exception rebroadcasts the earlier value.
     */
    String CONN_STATUS_STATE =null;
	String MqttId,USERNAME,PASSWORD;
	
   /**
    * Shared by every instance in the process and created only on the first start; onDestroy
    * releases it when it is held.
    */
   private static volatile PowerManager.WakeLock lockStatic=null;

   private ConnectivityManager mConnMan;
   
   double latitude,longitude;
	SharedPreferences service_prefs;
	SharedPreferences.Editor prefs_edit;
	String value;
	Context context;
	public static Dbhandler myDbHelper;
	/**
	 * Set to true on every start so the next connectivity broadcast may connect even if no network
	 * flag flipped. Nothing in this class sets it back to false, so from then on any broadcast
	 * with a network up and no connected client triggers doConnect.
	 */
	boolean hasChanged=false;
	BroadcastReceiver connectionrece;
	// the network changes are handled here: connecting waits up to a minute for the broker
	HandlerThread connectThread = new HandlerThread("MqttConnect");
	/**
	 * MQTT client id passed to MqttAsyncClient. It comes from the start intent or, on a restart
	 * with no intent, from the saved "Device_id".
	 */
	String clientId;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before onStartCommand builds a Handler on this thread's looper, because
		// getLooper returns null for a thread that was never started.
		connectThread.start();
		// Both receivers run on the main thread and accept only senders that hold
		// Constant.BROADCAST_PERMISSION.
		registerReceiver(Data_Broadcast, new IntentFilter("DATA"), Constant.BROADCAST_PERMISSION, null);
		registerReceiver(Disconnect_Broadcast, new IntentFilter("Dissconnect"), Constant.BROADCAST_PERMISSION, null);
		service_prefs = getApplicationContext().getSharedPreferences(
				"LoginData", Context.MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		hasChanged = true;

		if (connectionrece != null) // started again: the receiver of the earlier start goes
			unregisterReceiver(connectionrece);
		// Delivered on connectThread's looper, so doConnect's blocking wait stays off the main
		// thread.
		connectionrece = new MQTTBroadcastReceiver();
		this.registerReceiver(connectionrece, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION), null, new Handler(connectThread.getLooper()));

		mConnMan = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
		
		// A START_STICKY restart delivers a null intent, so the credentials saved by an earlier
		// explicit start are read back from LoginData.
		if(intent==null)
		{
			 USERNAME=service_prefs.getString("uname", null);
			 PASSWORD=service_prefs.getString("pwd", null);
			 clientId=service_prefs.getString("Device_id", null);
			Log.i("inttent", USERNAME+clientId);

		}
		else
		{
			USERNAME = intent.getStringExtra("username");
			PASSWORD = intent.getStringExtra("password");
			clientId = intent.getStringExtra("Device_id");
			// The values are saved because doConnect reads the credentials from these prefs rather
			// than from the fields, and later sticky restarts need them too.
			SharedPreferences.Editor prefs_edit = service_prefs.edit();
			
			prefs_edit.putString("uname", USERNAME);
			prefs_edit.putString("pwd", PASSWORD);
			prefs_edit.putString("Device_id", clientId);
			
			
			prefs_edit.commit();
			Log.i("inttent", USERNAME+clientId);

		}
		
	
		
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MQTT Lock");
			// Reference counted, so each acquire must be matched by its own release before the
			// lock is freed.
			lockStatic.setReferenceCounted(true);
		}
		// After the process is killed, the system recreates the service and calls onStartCommand
		// with a null intent, which the branch above handles.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (lockStatic.isHeld()) {
			lockStatic.release();

		}
		super.onDestroy();
		unregisterReceiver(Data_Broadcast);
		unregisterReceiver(connectionrece);
		unregisterReceiver(Disconnect_Broadcast);
		// The receivers are removed and the connect thread stopped before the disconnect, so no
		// further connectivity broadcast can start a doConnect during teardown.
		connectThread.quit();
		try {
			// isConnected returns false instead of throwing when no client was ever created.
			if(isConnected())
			{
				mqttClient.disconnect();

			}
            Log.i("Mqqt", "Disconnect");
        } catch (MqttException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.i("Exception", e.toString());
        }
	}
	

	  private void doConnect() 
		{	
		  
		  
		    
		
			try {
			      // Create connection spec
			      Log.i(TAG, "doConnect()");
			      
			      MqttConnectOptions options = new MqttConnectOptions();
			      // With a clean session the broker keeps no subscriptions across connections,
			      // which is why the DATA receiver subscribes again before each publish.
			      options.setCleanSession(true);
			      
			      String u=service_prefs.getString("uname", "");
			      System.out.println("usernameeeeeeeeeeeeeeeeeee  "+u);
			      // The credentials come from the LoginData prefs, with empty strings when a key
			      // is absent, not from the USERNAME and PASSWORD fields.
			      options.setUserName(service_prefs.getString("uname", ""));
				  options.setPassword(service_prefs.getString("pwd", "").toCharArray());
			      // The keep-alive interval is in seconds: 2 * 60 = 120.
			      options.setKeepAliveInterval(2 * 60);
			      // Create the client and connect
			    
			     
			      try {
			        if (mqttClient != null) // the client of an earlier connection is let go
			        	try { mqttClient.close(); } catch (MqttException e) { e.printStackTrace(); }
			        // Each attempt gets a fresh client with its own in-memory persistence, so
			        // in-flight QoS 1 and 2 messages held by the previous client do not carry
			        // over.
			        mqttClient = new MqttAsyncClient(BROKER_URL,clientId , new MemoryPersistence());
			        IMqttToken token = mqttClient.connect(options);
			        // The callback is attached right after connect is issued, while the attempt is
			        // still in progress.
			        mqttClient.setCallback(  new MqttEventCallback());
				      Log.i(TAG, "MqttEvent");
			        // Blocks the connect thread. waitForCompletion throws an MqttException on
			        // failure or when the time runs out, and the handlers below turn that into a
			        // status.
			        token.waitForCompletion(60000);
			         
			        if(mqttClient.isConnected())
			        {
			        	CONN_STATUS_STATE = "Connection Successful";
			        	
			        }
				      Log.i("Connected", "Contacting Server");	      

			      } catch (MqttSecurityException e) {
			        e.printStackTrace();
			        CONN_STATUS_STATE ="Invalid credentials";
			      } catch (MqttException e) {
			        // Every reason code ends as "Connection failed". Only the leading letter of
			        // the log line differs: c for broker or network errors, b for failed
			        // authentication and a for any other code.
			        switch (e.getReasonCode()) {
			          case MqttException.REASON_CODE_BROKER_UNAVAILABLE:
			          case MqttException.REASON_CODE_CLIENT_TIMEOUT:
			          case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
			          case MqttException.REASON_CODE_CONNECTION_LOST:
			        	  CONN_STATUS_STATE = "Connection failed";
				        Log.i(TAG, "c"+e.getMessage());
			            e.printStackTrace();
			            break;
			          case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
			        	  Intent serverstatus=new Intent("RAISEALLARM").putExtra("ALLARM", e);
			        	  CONN_STATUS_STATE = "Connection failed";
				          Log.i(TAG, "b"+e.getMessage());
			            break;
			          default:
					        Log.i(TAG, "a"+e.getMessage());
			        	  CONN_STATUS_STATE = "Connection failed";
			            break;
					}
			      }
			    } catch (IllegalArgumentException e) {
			      e.printStackTrace();
			      	Log.i("mqtt connection","Server Error, Try Again! "+ e.getMessage());
				}

			    // Reached after a success and after each caught failure, so CONNECTED listeners
			    // hear about those attempts.
			    Serverstatus(CONN_STATUS_STATE);
			  }

		
		private void Serverstatus(String conn)
		{
			// Puts the field CONN_STATUS_STATE under the extra CONN_STATUS; doConnect passes that
			// same field in as conn.
			Intent connectedintent=new Intent("CONNECTED");
			Log.i("SubscribeService - mqtt", "ServerConnection(), making mqtt connection");
			connectedintent.putExtra("CONN_STATUS", CONN_STATUS_STATE);
			sendBroadcast(connectedintent);
		}
		public boolean isConnected()
		{
			// Any exception, including the NullPointerException raised when no client exists yet,
			// yields false.
			boolean state=false;
			try {
				state = mqttClient.isConnected();
			} catch (Exception e) {
				Log.i("EXCEPTION", e.toString());
			}
			
			return state;
		}

		public class MQTTBinder extends Binder {
			public MqttService getService() {
				return MqttService.this;
			}
		}
		/**
		 * Inflates a zlib-compressed payload 1024 bytes at a time until the stream ends, then
		 * decodes it with the platform default charset. For example, a payload that inflates to
		 * 2500 bytes usually takes three passes, writing 1024, 1024 and 452 bytes.
		 */
		private String DecompressJSONdata(MqttMessage jsonToBeDecompressed)
		{byte[] output = null;
		Inflater decompresser = new Inflater();
		
		try {
			decompresser.setInput(jsonToBeDecompressed.getPayload());
			// Create an expandable byte array to hold the decompressed data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// Decompress the data
			byte[] buf = new byte[1024];

			
			while (!decompresser.finished()) {
				int count = decompresser.inflate(buf);
				bos.write(buf, 0, count);
			}
			bos.close();

			// Get the decompressed data

			output = bos.toByteArray();
			

		} catch (DataFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String fullcvertedText = new String(output);
		return fullcvertedText;
		}
		class MQTTBroadcastReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean hasConnectivity = false;
				
				// Only entries typed MOBILE or WIFI are tracked; every other network type is
				// ignored.
				NetworkInfo info[]=mConnMan.getAllNetworkInfo();
				for(int i=0;i<info.length;i++)
				{
					if(info[i].getTypeName().equalsIgnoreCase("MOBILE"))
					{
						// A flip in either state sets hasChanged, and the static field then holds
						// the new state for the next broadcast.
						if(info[i].isConnected() != hasMobile)
						{
							hasChanged=true;
							hasMobile=info[i].isConnected();
						}
						Log.i(TAG, info[i].getTypeName() + " is "+ info[i].isConnected());
					}
					else if(info[i].getTypeName().equalsIgnoreCase("WIFI"))
					{
						if(info[i].isConnected() != hasWifi)
						{
							hasChanged=true;
							hasWifi=info[i].isConnected();
						}
						Log.i(TAG, info[i].getTypeName() + " is "+ info[i].isConnected());
					}
				}

				// Example: Wi-Fi drops while mobile stays up. hasWifi becomes false, hasChanged is
				// true and hasConnectivity stays true, so a connected client is left alone and a
				// missing or dead one is replaced.
				hasConnectivity = hasMobile || hasWifi;
				Log.i(TAG, "hasConn: " + hasConnectivity + " hasChange: " + hasChanged+ " - "+ (mqttClient == null || !mqttClient.isConnected()));
				if (hasConnectivity && hasChanged && (mqttClient == null || !mqttClient.isConnected())) {
					try {
						doConnect();
						Log.i("mqttconnection", "doconnect");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				else if(!hasConnectivity && mqttClient!=null && mqttClient.isConnected())
				{
					// Runs only when both networks are down, and waits up to 1000 ms on this
					// worker thread for the disconnect to finish.
					Log.i(TAG, "doDisconnectMqtt()");
					try {
						mqttClient.disconnect().waitForCompletion(1000);
					} catch (MqttException e) {
						e.printStackTrace();
					}

				}		
			}

		}

		private class MqttEventCallback implements MqttCallback 
		{

			@Override
			public void connectionLost(Throwable cause) {
					// Only logs the loss. Reconnection happens only through a later connectivity
					// broadcast that meets the condition in MQTTBroadcastReceiver.
					Log.i(TAG, "connectionLost   "+cause);

			}
			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				Log.i(TAG,token.toString());
			}
			@Override
			public void messageArrived(String topic, MqttMessage msg)throws Exception {
				Log.i(TAG, "Message arrived from topic" + topic);
				// Payloads are treated as zlib-compressed JSON text.
				String response=DecompressJSONdata(msg);
				System.out.println("responseeeeeeeeeeeeeeee "+ response);
				// Parsed only to check that the text is JSON. On failure a JSONException leaves
				// the callback and no Recent_RESPONSE is sent.
				JSONObject jsonresponse = new JSONObject(response);
				Intent sendmessage=new Intent("Recent_RESPONSE");
				// Restricted to this package, so only the app's own receivers, such as
				// PostInQueue's RecevicedMessage, get the decompressed text.
				sendmessage.setPackage(getPackageName());
				sendmessage.putExtra("RECENT", response);
				sendBroadcast(sendmessage);
				
				 
			}
			 
		}

		public void subscribe(String topicName, int q) throws MqttException  {

			try {
					mqttClient.subscribe(topicName, q);
					Log.i(TAG,topicName);
							
			}  catch (Exception e) {
				// Any failure, including a null client, is rethrown wrapped in an MqttException,
				// so callers handle a single type.
				throw new MqttException(e);
			}

		}
	
	public BroadcastReceiver Data_Broadcast=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mqttClient == null) // no connection tried yet: the record stays queued for the next try
				return;
				JSONObject jsondata = null;
			try {
				
				jsondata=new JSONObject(intent.getStringExtra("JSONOBJECT"));
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}

			// The subscribe is repeated for every record because clean sessions drop subscriptions
			// on reconnect. A failed subscribe is only logged, and the publish still runs.
			try {
				System.out.println("ClientId from MQTT DATABROADCAST " + 
				service_prefs.getString("Device_id", null)); 
				mqttClient.subscribe("TORBETRO/SWBP/RES/"+service_prefs.getString("Device_id", null), 0);
				Log.i("inttent", "TORBETRO/SWBP/RES/"+service_prefs.getString("Device_id", null));
			} catch (MqttException e) {
				e.printStackTrace();
			}	
			// Publish failures are only logged, so PostInQueue deletes nothing until a response
			// arrives.
			publishData(jsondata.toString(), "TORBETRO/SWBP/REQ");
		}
	};
	
	public BroadcastReceiver Disconnect_Broadcast=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when the DISCONNECT extra equals "disconnect". A missing extra yields
			// false rather than a NullPointerException because the literal is the receiver of
			// equals.
			if("disconnect".equals(intent.getStringExtra("DISCONNECT")) && isConnected())
			{	
					try {
						mqttClient.disconnect();
			            Log.i("Mqqt disconnection check", "Disconnect");
			        } catch (MqttException e) {
			            e.printStackTrace();
			            Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
			            Log.i("Exception", e.toString());
			        }
			}		
		}
	};
	
	/**
	 * Sends raw bytes at QoS 2; a null array sends nothing.
	 */
	private void publishData(final byte[] jsonInBytes, final String gatewayid) 
	{
		if (jsonInBytes != null) 
		{
			try {
			
				 MqttMessage msg1 = new MqttMessage();
				 msg1.setPayload(jsonInBytes);
			     msg1.setQos(2);
				 mqttClient.publish(gatewayid, msg1);
				 Log.i(TAG,"Data Sent to server");
			
			}catch (MqttPersistenceException e) {
				Log.i("PUBLISH",e.toString());
				e.printStackTrace();
			} catch (MqttException e) {
				Log.i("PUBLISH",e.toString());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends the text's default-charset bytes at QoS 1, which is at-least-once delivery, so the
	 * broker may receive a record twice. A null message sends nothing.
	 */
	private void publishData(final String jsonmessage, final String gatewayid) {
		if (jsonmessage != null) 
		{
			try {
				    
				 MqttMessage msg1 = new MqttMessage();
				 msg1.setPayload(jsonmessage.getBytes());
			     msg1.setQos(1);
				 mqttClient.publish(gatewayid, msg1);
				 Log.i(TAG,"Data Sent to server");
				
			}catch (MqttPersistenceException e) {
				Log.i("PUBLISH",e.toString());
				e.printStackTrace();
			} catch (MqttException e) {
				Log.i("PUBLISH",e.toString());
				e.printStackTrace();
			}
		}
	}
}
