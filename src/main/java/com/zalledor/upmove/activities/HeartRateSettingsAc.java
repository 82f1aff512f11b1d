/*
 * Settings screen for the maximum heart rate. onCreate shows the value stored under
 * Constants.HRM_MAXHEARTRATE, defaulting to 195. Each editor action on the field parses the text
 * and commits it when it lies between 20 and 250 inclusive. Values outside that range show a
 * message, and text that does not parse is logged with nothing stored.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class HeartRateSettingsAc
        extends Activity
        implements TextView.OnEditorActionListener
{
   private final static String TAG = HeartRateSettingsAc.class.getSimpleName();

   private SharedPreferences m_shared = null;

   private SharedPreferences.Editor m_editor = null;

   // VIEWS
   private EditText m_mhf = null;

   @Override
   protected void onCreate(Bundle _savedInstanceState)
   {
      super.onCreate(_savedInstanceState);
      setContentView(R.layout.ac_hrsettings);

      m_shared = UpmoveApiGateway.getInstance().getShared();
      m_editor = m_shared.edit();

      int mhf = m_shared.getInt(Constants.HRM_MAXHEARTRATE, 195);

      String mhfString = Integer.toString(mhf);

      m_mhf = (EditText) findViewById(R.id.hrsetting_mhf);
      m_mhf.setText(mhfString);
      m_mhf.setOnEditorActionListener(this);

   }

   @Override
   protected void onResume()
   {
      super.onResume();

      Analytics.view("Heartrate Settings");
   }

   @Override
   public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event)
   {
      try {
         // Empty or non-numeric text makes Integer.valueOf throw NumberFormatException, which the
         // catch below logs.
         int mhf = Integer.valueOf(m_mhf.getEditableText().toString());
         // Both bounds are inclusive: 20 and 250 are stored, while 251 shows the message.
         if (mhf <= 250 && mhf >= 20) {
            m_editor.putInt(Constants.HRM_MAXHEARTRATE, mhf);
            m_editor.commit();
         }
         else {
            Toast.makeText(this, "MHF außerhalb des sinnvollen Bereichs!", Toast.LENGTH_LONG).show();
         }
      }
      catch (Exception e) {
         Log.e(TAG, "Error reading/parsing mhf", e);
      }

      // Returning false leaves the action unconsumed, so the default handling of the key or IME
      // action still runs.
      return false;
   }

}
