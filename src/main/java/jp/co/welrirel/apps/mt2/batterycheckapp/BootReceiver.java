/*
 * Starts BatteryCheckService when the boot broadcast arrives, so polling setup begins without the
 * launcher activity.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		//ブート時にサービス起動
		Log.d("BatteryCheckApp", "RECEIVE_BOOT_COMPLETED!");
		Intent serviceIntent = new Intent(context, BatteryCheckService.class);
		context.startService(serviceIntent);
		
	}

}
