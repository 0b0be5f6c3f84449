/*
 * Starts BatteryCheckService and closes itself at once, so the activity shows no screen of its
 * own.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BatteryCheckStart extends Activity {
	private static final String TAG = "BatteryCheckApp";
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //サービス呼び出し
        Intent intent = new Intent(this, BatteryCheckService.class);
		startService(intent);
		// finish() comes right after startService, so the activity ends as soon as the service has
		// been requested.
		finish();
		Log.d(TAG, "====onCreate()"); 
	}

}
