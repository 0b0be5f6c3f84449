/*
 * Polls a battery charge-pulse state on a repeating alarm and changes the alarm period whenever
 * that state changes. Each alarm takes a partial wake lock, reads the state through
 * BatteryCheckService, and compares it with the previous reading. On a change it cancels the
 * alarm, picks a new interval and schedules the alarm again.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "BatteryCheckApp";
	
	/**
	 * Static, so releaseWakeLock can reach it. Each onReceive replaces it with a new lock.
	 */
	private static PowerManager.WakeLock wakeLock;

	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Wake up!");

		// WakeLockの取得
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BatteryCheckApp");
		wakeLock.acquire();
		
		try {
		    // The state is read only after half a second, with the CPU kept awake by the lock.
		    Thread.sleep(500);
		}
		catch (InterruptedException e) {
		    e.printStackTrace();
		}

		//chg_pulse_stateの状態を見て状態変更
		BatteryCheckService.pcs = BatteryCheckService.checkPulseState();
		Log.d(TAG,"chg_pulse_state = " + BatteryCheckService.pcs);
		
		// Only a changed reading reschedules. cancelBroadcast sets alarmManager to null, so the
		// null check below passes. For example, a change from "0" to "1" moves the period from
		// 60000 to 2000 ms.
		if(!BatteryCheckService.pcs.equals(BatteryCheckService.pcs_old)){
			BatteryCheckService.cancelBroadcast();
			BatteryCheckService.changeIntervalTime();
			
			Log.d(TAG, "setBroadcast()");

			if (BatteryCheckService.alarmManager == null) {

				Log.d(TAG, "Exec setBroadcast()");

				Intent alarmIntent = new Intent(context, AlarmReceiver.class);
				BatteryCheckService.pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
				BatteryCheckService.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				long firstTime = SystemClock.elapsedRealtime();
				firstTime += BatteryCheckService.INTERVAL;

				BatteryCheckService.alarmManager.setRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, BatteryCheckService.INTERVAL,
					BatteryCheckService.pendingIntent);
			}
		}
		// The new reading becomes the baseline for the next alarm.
		BatteryCheckService.pcs_old = BatteryCheckService.pcs;
		
		// WakeLockの解放
		wakeLock.release();
	}

	/** 手動でのWakeLockの解放 */
	static public void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

}
