/*
 * Shows the imprint text with the installed app version filled in, and hides one view unless the
 * gateway reports isDreiApp; onResume records a screen view.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class ImpressumAc
        extends Activity
{
   private View m_drei = null;

   @Override
   protected void onCreate(Bundle _savedInstanceState)
   {
      super.onCreate(_savedInstanceState);
      setContentView(R.layout.ac_impressum);

      m_drei = findViewById(R.id.impressum_drei);
      TextView impressum_text = (TextView) findViewById(R.id.impressum_text);

      String impressumString = getResources().getString(R.string.impressum_text);
      String versionName;
      try {
         PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
         versionName = info.versionName;
      }
      catch (PackageManager.NameNotFoundException e) {
         // The package lookup for this app's own name fails only in unusual cases, and the text
         // then shows "n/a" in place of the version.
         versionName = "n/a";
         e.printStackTrace();
      }
      // The version goes into the format specifier of the string resource, so that resource must
      // take one string argument.
      String impressumStringWithVersion = String.format(impressumString, versionName);

      impressum_text.setText(impressumStringWithVersion);

      if (!UpmoveApiGateway.getInstance().isDreiApp()) {
         m_drei.setVisibility(View.GONE);
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      Analytics.view("Impressum");
   }

}
