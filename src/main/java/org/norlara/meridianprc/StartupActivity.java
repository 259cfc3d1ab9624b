/*
 * Runs once and finishes. For non-debuggable builds it sets MConfig.debugLevel to 0. It then
 * launches MainActivity only when the network country code is "cn", or is empty while the device
 * locale country is CN; otherwise it shows the only_china toast. An SQLiteException anywhere in
 * the sequence is logged and the activity still finishes.
 */
package org.norlara.meridianprc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;

public class StartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
		super.onCreate(savedInstanceState);
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), 0);
			if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
				MConfig.debugLevel = 0;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String simLocale = tm.getNetworkCountryIso();
		if(!simLocale.equalsIgnoreCase("cn") &&
				!(simLocale.equals("") && getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("CN")))
		{
			Utils.showToast(this, R.string.only_china, 1);
		}
		else
		{
			Intent i = new Intent(getApplicationContext(),MainActivity.class);
			startActivity(i);
		}
		// finish runs in both branches, so this activity never stays on the back stack.
		finish();
		}catch(SQLiteException e)
		{
			Log.e("MeridianPlayer","",e);
			finish();
		}
	}

}
