/*
 * Serves as both the alarm's target and its scheduler. setAlarm registers a repeating wake-up
 * alarm every two minutes that delivers an explicit intent to this receiver. On each delivery
 * without an action, it checks connectivity, and when connected it broadcasts "Recent_RESPONSE".
 * Either way it shows a toast. stopAlarm rebuilds a matching PendingIntent to cancel the alarm.
 */
package com.torbetro.sbm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class SampleAlarm extends BroadcastReceiver{
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;
	public static final String Start_TIME="onetime";

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectionDetector checkconnection = new ConnectionDetector(context);


		// The alarm's explicit intent carries no action, so intents that do carry one are ignored.
		if(intent.getAction()==null){
			if (checkconnection.isConnectingToInternet()) {
				Log.i("Network Alarm invoke", "connected");

				Toast.makeText(context, "alarmrise", Toast.LENGTH_SHORT).show();
				Intent sendmessage = new Intent("Recent_RESPONSE");
				sendmessage.putExtra("RECENT", "Result");
				context.sendBroadcast(sendmessage);

			}

			else {
				Log.i("Network Alarm invoke", "not connected");
				Toast.makeText(context, "alarmrise", Toast.LENGTH_SHORT).show();
			}
		}

	}

	public void setAlarm(final PostInQueue context) {

		alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SampleAlarm.class);
		intent.putExtra("Start_TIME", "onetime");
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		// repeat every 2 minutes
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), 1000 * 60 * 2, alarmIntent);
	}

	public void stopAlarm(Context context){

		Intent intent = new Intent(context, SampleAlarm.class);
		// Intent matching ignores extras, so this intent without the Start_TIME extra, with the
		// same request code 0, matches the one from setAlarm and cancel removes that alarm.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent,0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent);

	}
}
