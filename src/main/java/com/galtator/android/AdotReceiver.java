/*
 * Forwards broadcasts to AdotService. The start-SDK action starts the service right away. Any
 * other action is scheduled as a service start carrying the same action about nine seconds later.
 */
package com.galtator.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AdotReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(AdotService.ACTION_STARTSDK.equals(action)) {
			Intent adotIntent = new Intent(context, AdotService.class);
			context.startService(adotIntent);
		} else {
			AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context, AdotService.class);
			alarmIntent.setAction(action);
			// The PendingIntent keeps the incoming action, so a repeat of one action replaces its
			// pending alarm, while different actions get separate alarms.
			PendingIntent pi = PendingIntent.getService(context, 0, alarmIntent, 0);
			// 9000 ms on the elapsed-realtime clock, waking the device if it sleeps.
			alm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 9000, pi);
		}
	}

}
