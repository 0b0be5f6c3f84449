/*
 * Runs as a sticky foreground service that listens for battery and screen broadcasts. It starts
 * polling through AlarmReceiver only while the screen is off and the device is on AC power. It
 * stops polling when the screen turns on or the power is unplugged. The state it polls is shared
 * with AlarmReceiver through public static fields. That state is the alarm handles, the interval
 * and the last two readings of a sysfs file.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BatteryCheckService extends Service {
	
	private static final String TAG = "BatteryCheckApp";
	
	/**
	 * Plug type from the latest ACTION_BATTERY_CHANGED broadcast. The screen-off branch compares
	 * it with BATTERY_PLUGGED_AC.
	 */
	public static int mBatteryType = 0;
	
	/**
	 * Repeat period in milliseconds. changeIntervalTime rewrites it from pcs before each
	 * scheduling.
	 */
	public static long INTERVAL = 1000; //1sec
	
	/**
	 * A non-null alarmManager means an alarm is scheduled. Scheduling happens only while it is
	 * null, and cancelBroadcast sets it back to null, so these paths keep at most one repeating
	 * alarm.
	 */
	public static AlarmManager alarmManager = null;
	public static PendingIntent pendingIntent = null;
	
	/**
	 * pcs is the newest reading of chg_pulse_state and pcs_old the one before it. AlarmReceiver
	 * compares the two to detect a change.
	 */
	public static String pcs = "0";
	public static String pcs_old = "0";
	
	private BroadcastReceiver mPowerIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				Log.d(TAG,"onReceive() : ACTION_BATTERY_CHANGED");
				
				// EXTRA_PLUGGED is 0 when on battery. Polling stops then, and the screen-off
				// branch starts it only when the value is BATTERY_PLUGGED_AC.
				mBatteryType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				Log.d(TAG,"BatteryManager.EXTRA_PLUGGED : " + mBatteryType);

				if(mBatteryType == 0){
					cancelBroadcast();
				}
				Log.d(TAG,"Level : " + String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)));

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.d(TAG,"onReceive() : ACTION_ACTION_SCREEN_ON");
				cancelBroadcast();
				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {		
				Log.d(TAG,"onReceive() : ACTION_ACTION_SCREEN_OFF");
				
				// USB or any plug type other than AC cancels polling instead of starting it.
				if(mBatteryType == BatteryManager.BATTERY_PLUGGED_AC){
					setBroadcast(context);
				}else{
					cancelBroadcast();
				}
				
			}
		} 
	};

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		
		Notification lNotification = new Notification(0,"ticker", System.currentTimeMillis());

		// Runs the service in the foreground with notification id 1.
		startForeground( 1,lNotification );
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "onStartCommand Received start id " + startId + ": " + intent);
		
		// Each start resets the shared static state, so the next setBroadcast call schedules a new
		// alarm.
		mBatteryType = 0;
		alarmManager = null;
		pendingIntent = null;
		
		try {
			//IntentFiltertoReceiver
	        registerReceiver(mPowerIntentReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	        registerReceiver(mPowerIntentReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	        registerReceiver(mPowerIntentReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		} catch (Exception e) {
			Log.e(TAG, "BatteryCheckService.onStartCommand() exception");
			e.printStackTrace();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if(mPowerIntentReceiver!=null)
		{
			try	{
				//unregister
				cancelBroadcast();
				unregisterReceiver(mPowerIntentReceiver);
				mPowerIntentReceiver=null;
			}catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		//サービス繰り返し起動
		Intent intent = new Intent(this, BatteryCheckService.class);
		startService(intent);
		
		super.onDestroy();
	}
	
	
	public void setBroadcast(Context context) {

		Log.d(TAG, "setBroadcast()"); 
		
		// pcs_old is set to the same value as pcs, so the first alarm reschedules only if the
		// reading changes after this point.
		pcs = BatteryCheckService.checkPulseState();
		pcs_old = pcs;
		
		Log.d(TAG,"chg_pulse_state = " + pcs);
		changeIntervalTime();
		
		if (alarmManager == null) {
			
			Log.d(TAG, "Exec setBroadcast()");

			Intent intent = new Intent(context, AlarmReceiver.class);
			// AlarmReceiver builds the same PendingIntent, with the same component and request
			// code 0. The cancel call therefore matches it whichever code path stored it.
			pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

			alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

			// The first alarm fires one interval from now on the elapsed-realtime clock. The
			// WAKEUP type wakes the device for it.
			long firstTime = SystemClock.elapsedRealtime();
			firstTime += INTERVAL;

			// アラームをセットする
			alarmManager.setRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, INTERVAL,
				pendingIntent);
		}
	}
	
	public static void cancelBroadcast() {

		Log.d(TAG, "cancelBroadcast()"); 		
		
		try {
			// When no alarm is scheduled this does nothing. Setting alarmManager to null lets the
			// next setBroadcast schedule again.
			if (alarmManager != null) {

				Log.d(TAG, "Exec cancelBroadcast()");

				alarmManager.cancel(pendingIntent);
				alarmManager = null;

			}
			
		} catch (Exception e) {
			Log.e(TAG, "BatteryCheckService.cancelBroadcast() exception");
			e.printStackTrace();
		}
		
		
	}

	public static void changeIntervalTime() {
		
		// "0" gives 60000 ms and "1" gives 2000 ms. Any other string gives 1000 ms, including the
		// result when nothing could be read.
		if(pcs.equals("0")){
			INTERVAL = 60000; //60sec
		}else if(pcs.equals("1")){
			INTERVAL = 2000; //2sec
		}else{
			INTERVAL = 1000; //1sec
		}
	}


	/**
	 * Runs cat on the sysfs file through Runtime.exec and returns the last line of its output. If
	 * exec or reading throws, it returns the value that out started with.
	 */
	public static String checkPulseState() {
		
		Runtime rt = Runtime.getRuntime();
		Process process = null;
		String out = "";
		
		try {
            // コマンド作成
            StringBuilder sb = new StringBuilder();
            sb.append("cat").append(" ").append("/sys/devices/platform/tegra-battery.0/tegra-battery/chg_pulse_state");
            String command = sb.toString();
            
            process = rt.exec(command);
		    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String return_result;
		    
	        // 1行ずつ読み込んで、最後の行を変数outに格納
	        while ((return_result = br.readLine()) != null){
	            out = return_result;
	        }
	        // 入力ストリームを閉じる
	        br.close();
	        
	        // プロセスの終了を待つ
	        process.waitFor();
	        
		} catch (IOException e) {
		    e.printStackTrace();
		} catch (InterruptedException e) {
		    e.printStackTrace();
		} finally {
			// 読み込みに失敗しても、destroy()でプロセスのストリームをすべて閉じてプロセスを破棄する
			if (process != null) {
				process.destroy();
			}
		}
		
		return out;
	}


}
