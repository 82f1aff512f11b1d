/*
 * Settings screen that loads stored preferences from the SharedPreferences the gateway singleton
 * hands out, shows them in its spinners and toggle buttons, and writes every user change through
 * one editor created in onCreate. Most edits stay pending until onStop commits them. If that
 * commit succeeds and the tracking service is bound, onStop then tells the service the
 * configuration changed. The data location spinner and the barometer switch-on commit at once,
 * because they move files or read values back through the preferences straight away. The service
 * is bound in onCreate and unbound in onDestroy, and its reference stays null until connected, so
 * each user checks it first.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalledor.upmove.R;
import com.zalledor.upmove.asynctask.MoveDataLocationTask;
import com.zalledor.upmove.barometer.PressureReferencePoint;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;
import com.zalledor.upmove.utilities.Storage;

import java.io.File;

public class ConfigAc
        extends Activity
        implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
   private final static String TAG = ConfigAc.class.getSimpleName();

   // VIEWS
   private Spinner m_distanceSp = null;

   private Spinner m_intervallSp = null;

   private Spinner m_gpstimeoutSp = null;

   private Spinner m_gpswarningSp = null;

   private Spinner m_altitudeConfigSp = null;
   /**
    * Adapter over m_configContainer, left null when no altitude configurations could be loaded.
    */
   private ArrayAdapter<ConfigurationParamContainer> configAdapter = null;
   /**
    * Position of the applied altitude configuration, kept so onItemSelected can tell a new choice
    * from a repeated report of the current one.
    */
   private int m_altitudeConfigPos = 0;

   private ConfigurationParamContainer[] m_configContainer = null;

   private ToggleButton m_automaticPause = null;

   private ToggleButton m_energy = null;

   private ToggleButton m_advertisment = null;
   private ToggleButton m_download = null;

   private Spinner m_dataLocation = null;

   private View m_barometerText = null;
   private View m_barometerDisabledText = null;
   private ToggleButton m_barometer = null;
   private ToggleButton m_barometerToggleAutomatic = null;
   private View m_barometerToggleText = null;
   private View m_barometerReferencePointBtn = null;

   // SAVED VALUES
   private int m_intervall;
   private int m_gpsTimeout;
   private int m_gpswarning;
   private int distance;
   private int m_datalocation;

   // VALUE-LISTS
   private int[] m_distanceVals;

   private int[] m_intervallVals;

   private int[] m_gpstimeoutVals;

   private int[] m_gpswarningVals;

   // EDITORS
   private SharedPreferences m_shared = null;

   /**
    * The single editor for this screen; every put goes here, so values written but not yet
    * committed are not visible through m_shared reads.
    */
   private SharedPreferences.Editor m_editor = null;

   // OTHER VALUES
   private boolean m_isAutomaticPauseEnabled = false;

   private boolean m_isEnergyEnabled = false;

   private boolean m_isBanner = false;
   private boolean m_isDownload = false;

   private boolean m_isBarometerEnabled = false;
   
   private boolean m_isBarometerToogleAutomatic = false;

   @Override
   protected void onCreate(Bundle _savedInstanceState)
   {
      super.onCreate(_savedInstanceState);
      setContentView(R.layout.ac_configuration);

      final Intent intent = new Intent(this, LocationAndTrackService.class);
      // BIND_AUTO_CREATE starts the service if needed; m_loctracService is set only later, in
      // onServiceConnected.
      bindService(intent, m_connection, Context.BIND_AUTO_CREATE);

      m_shared = UpmoveApiGateway.getInstance().getShared();
      m_editor = m_shared.edit();

      // In standalone activity-log mode two title and section pairs are hidden.
      if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
         findViewById(R.id.config_title10).setVisibility(View.GONE);
         findViewById(R.id.config_root10).setVisibility(View.GONE);
         findViewById(R.id.config_title4).setVisibility(View.GONE);
         findViewById(R.id.config_root4).setVisibility(View.GONE);
      }

      m_distanceSp = (Spinner) findViewById(R.id.config_distance);
      m_intervallSp = (Spinner) findViewById(R.id.config_time);
      m_gpstimeoutSp = (Spinner) findViewById(R.id.config_timeout);
      m_gpswarningSp = (Spinner) findViewById(R.id.config_gpswarningsignal);
      m_dataLocation = (Spinner) findViewById(R.id.config_filelocation);

      m_automaticPause = (ToggleButton) findViewById(R.id.config_pause);
      m_energy = (ToggleButton) findViewById(R.id.config_energy);
      m_advertisment = (ToggleButton) findViewById(R.id.config_banner);
      m_download = (ToggleButton) findViewById(R.id.config_download);

      m_barometerText = findViewById(R.id.config_barometer_text);
      m_barometerDisabledText = findViewById(R.id.config_barometer_disabled);
      m_barometer = (ToggleButton) findViewById(R.id.config_barometer);
      m_barometerToggleAutomatic = (ToggleButton) findViewById(R.id.config_barometer_toggleautomatic);
      m_barometerToggleText = findViewById(R.id.config_barometer_automatic_text);
      m_barometerReferencePointBtn = findViewById(R.id.config_barometer_referencepoint);

      // Listeners are attached before any selection or checked state is restored below, so the
      // restoring calls also reach onItemSelected and onCheckedChanged.
      m_distanceSp.setOnItemSelectedListener(this);
      m_intervallSp.setOnItemSelectedListener(this);
      m_gpstimeoutSp.setOnItemSelectedListener(this);
      m_gpswarningSp.setOnItemSelectedListener(this);
      m_dataLocation.setOnItemSelectedListener(this);

      m_automaticPause.setOnCheckedChangeListener(this);
      m_energy.setOnCheckedChangeListener(this);
      m_advertisment.setOnCheckedChangeListener(this);
      m_download.setOnCheckedChangeListener(this);

      m_barometer.setOnCheckedChangeListener(this);
      m_barometerToggleAutomatic.setOnCheckedChangeListener(this);
      m_barometerReferencePointBtn.setOnClickListener(this);

      m_altitudeConfigSp = (Spinner) findViewById(R.id.config_altitudealgorithm);

      // Load Values from SD-Card
      m_configContainer = UpmoveApiGateway.getInstance().getAltitudeConfigurationParams(this);

      // A null result leaves the altitude spinner without an adapter, and the barometer toggle
      // then skips its configuration switch.
      if (m_configContainer != null) {
         // Suche nun über den Akuellen speicher wert
         configAdapter = new ArrayAdapter<ConfigurationParamContainer>(this, android.R.layout.simple_spinner_item,
               m_configContainer);
         configAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         m_altitudeConfigSp.setAdapter(configAdapter);
         m_altitudeConfigSp.setOnItemSelectedListener(this);

         int selectedId = m_shared.getInt("upmove.altalgo.id", 0);
         // There is no break, so if several entries share the stored id the last one wins, and
         // with no match the position stays 0. Recording the position here lets the spinner's
         // initial report return early in onItemSelected.
         for (int i = 0; i < m_configContainer.length; i++) {
            if (m_configContainer[i].getId() == selectedId) {
               m_altitudeConfigPos = i;
               m_altitudeConfigSp.setSelection(i);
            }
         }

      }
      else {
         Log.w(TAG, "Problem reading AltitudeAlgorithmConfig from SD Card");
      }

      m_datalocation = m_shared.getInt("com.brisalor.barometer.datalocation", 0);
      distance = m_shared.getInt("com.brisalor.configdistance", 10);
      m_intervall = m_shared.getInt("com.brisalor.configintervall", 5000);
      m_gpsTimeout = m_shared.getInt("com.brisalor.configgpstimeout", 0);
      m_gpswarning = m_shared.getInt("com.brisalor.configgpswarning", 50);
      m_isAutomaticPauseEnabled = m_shared.getBoolean("com.brisalor.configautomaticpause", UpmoveApiGateway.getInstance()
         .getAutoPauseDefaultValue());
      m_isEnergyEnabled = m_shared.getBoolean("com.brisalor.saveenergy", false);
      m_isBanner = m_shared.getBoolean("com.brisalor.banner", true);
      m_isDownload = m_shared.getBoolean("com.brisalor.download", true);
      m_isBarometerEnabled = m_shared.getBoolean("com.brisalor.barometer", false);
      m_isBarometerToogleAutomatic = m_shared.getBoolean("com.brisalor.barometer.automatic", true);
      // Turning a toggle on fires onCheckedChanged and writes the same value back to the editor;
      // for a checked barometer this also re-applies the barometric configuration, which is why
      // the altitude configurations are loaded above first.
      m_automaticPause.setChecked(m_isAutomaticPauseEnabled);
      m_energy.setChecked(m_isEnergyEnabled);
      m_advertisment.setChecked(m_isBanner);
      m_download.setChecked(m_isDownload);
      m_barometer.setChecked(m_isBarometerEnabled);
      m_barometerToggleAutomatic.setChecked(m_isBarometerToogleAutomatic);

      m_distanceVals = getResources().getIntArray(R.array.distance_value);
      // A stored value that is absent from its array leaves the spinner at its first entry.
      searchArrayForPosition(distance, m_distanceVals, m_distanceSp);

      m_intervallVals = getResources().getIntArray(R.array.intervall_value);
      searchArrayForPosition(m_intervall, m_intervallVals, m_intervallSp);

      m_gpstimeoutVals = getResources().getIntArray(R.array.gpstimeout_value);
      searchArrayForPosition(m_gpsTimeout, m_gpstimeoutVals, m_gpstimeoutSp);

      m_gpswarningVals = getResources().getIntArray(R.array.gpswarning_value);
      searchArrayForPosition(m_gpswarning, m_gpswarningVals, m_gpswarningSp);

      // Without an external directory the location spinner is disabled and its stored position is
      // not restored.
      boolean isExternalDirectory = UpmoveApiGateway.getInstance().isExternalDirectoryAvailable();
      if (isExternalDirectory) {
         m_dataLocation.setSelection(m_datalocation);
      }
      else {
         m_dataLocation.setEnabled(false);
      }

      // Whether a pressure sensor exists decides m_isBarometerPossible; when it is missing, all
      // barometer controls are hidden except the notice.
      SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
      if (pressureSensor != null) {
         m_isBarometerPossible = true;
         m_barometerDisabledText.setVisibility(View.GONE);
      }
      else {
         m_isBarometerPossible = false;
         m_barometerDisabledText.setVisibility(View.VISIBLE);
         m_barometerText.setVisibility(View.GONE);
         m_barometer.setVisibility(View.GONE);
         m_barometerToggleAutomatic.setVisibility(View.GONE);
         m_barometerToggleText.setVisibility(View.GONE);
         m_barometerReferencePointBtn.setVisibility(View.GONE);
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      Analytics.view("Settings");
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // commit returns false when the write fails, so the service is told only of a change that
      // reached storage, and only when it is connected.
      if (m_editor.commit()) {

         if (m_loctracService != null)
            m_loctracService.alertConfigChanged();
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // The binding made in onCreate stays until unbound, even while the service is not connected.
      unbindService(m_connection);

   }

   /**
    * Linear scan that selects the first index whose value equals the given one; for example, value
    * 10 in {5, 10, 20} selects position 1. Without a match the selection is left unchanged.
    */
   private void searchArrayForPosition(int value, int[] array, Spinner _spinner)
   {
      for (int i = 0; i < array.length; i++) {
         if (value == array[i]) {
            _spinner.setSelection(i);
            break;
         }
      }
   }

   @Override
   public void onItemSelected(AdapterView<?> _parent, View _view, int _pos, long _id)
   {
      // The position indexes the value arrays directly, so each spinner's entries must line up
      // with its value array in order and length.
      if (_parent == m_distanceSp) {
         int val = m_distanceVals[_pos];
         m_editor.putInt("com.brisalor.configdistance", val);
      }
      else if (_parent == m_intervallSp) {
         int val = m_intervallVals[_pos];
         m_editor.putInt("com.brisalor.configintervall", val);
      }
      else if (_parent == m_gpstimeoutSp) {
         int val = m_gpstimeoutVals[_pos];
         m_editor.putInt("com.brisalor.configgpstimeout", val);
      }
      else if (_parent == m_gpswarningSp) {
         int val = m_gpswarningVals[_pos];
         m_editor.putInt("com.brisalor.configgpswarning", val);
      }
      else if (_parent == m_altitudeConfigSp) {
         // The spinner also reports the selection restored from the stored id; only a new choice counts.
         if (_pos == m_altitudeConfigPos) {
            return;
         }
         m_altitudeConfigPos = _pos;
         ConfigurationParamContainer cpc = m_configContainer[_pos];
         UpmoveApiGateway.getInstance().getAltitudeConfig().updateAltitudeAlgorithmConfigParameter(cpc);
         // A manual choice clears the flag that the barometer toggle sets when it picks the
         // configuration itself.
         m_editor.putBoolean("upmove.altalgo.isautoset", false);
      }
      else if (_parent == m_dataLocation) {
         // Data is moved only when the position differs from the location the data is in now.
         if (m_datalocation != _pos) {
            m_datalocation = _pos;
            // Position 0 stands for internal and 1 for external; the task gets the current
            // directory as source and the other one as target.
            if (_pos == 0) {
               // Move to Internal
               File oldLocation = new File(UpmoveApiGateway.getInstance().getExternalDirectory());
               File newLocation = new File(UpmoveApiGateway.getInstance().getInternalDirectory());
               new MoveDataLocationTask(this, oldLocation, newLocation).execute();

               m_editor.putInt("com.brisalor.barometer.datalocation", 0);
            }
            else if (_pos == 1) {
               // Move to External
               File oldLocation = new File(UpmoveApiGateway.getInstance().getInternalDirectory());
               File newLocation = new File(UpmoveApiGateway.getInstance().getExternalDirectory());
               new MoveDataLocationTask(this, oldLocation, newLocation).execute();

               m_editor.putInt("com.brisalor.barometer.datalocation", 1);
            }
         }
         // Runs for every report of this spinner, including the initial one and those that start
         // no move, so the location is committed and the gateway recomputes its base path each
         // time.
         m_editor.commit();
         UpmoveApiGateway.getInstance().setBasePath();
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> _parent)
   {
   }

   @Override
   public void onCheckedChanged(CompoundButton _v, boolean _value)
   {
      if (_v == m_automaticPause) {
         m_editor.putBoolean("com.brisalor.configautomaticpause", _value);
      }
      else if (_v == m_energy) {
         m_editor.putBoolean("com.brisalor.saveenergy", _value);
      }
      else if (_v == m_advertisment) {
         m_editor.putBoolean("com.brisalor.banner", _value);
      }
      else if (_v == m_download) {
         m_editor.putBoolean("com.brisalor.download", _value);
      }
      else if (_v == m_barometer) {
         // The barometer flag is written before the configuration check, so it is stored even when
         // no altitude configurations exist.
         m_editor.putBoolean("com.brisalor.barometer", _value);

         // Without altitude configurations there is nothing to switch
         if (m_configContainer == null) {
            return;
         }

         if (_value) {
            // Button wurde aktiviert
            // Suche barametrisch und Speichere den derzeitig selektierten Wert
            for (int i = 0; i < m_configContainer.length; i++) {
               if (m_configContainer[i].getText().trim().equalsIgnoreCase("barometrisch")) {
                  int id = m_shared.getInt("upmove.altalgo.id", 0);
                  // Only a positive id is remembered as the choice to restore when the barometer
                  // is switched off. The default 0 is never saved, nor the barometric set itself,
                  // which is the stored one when a checked barometer is restored in onCreate.
                  if (id > 0 && id != m_configContainer[i].getId()) {
                     m_editor.putInt("upmove.altalgo.beforebaro", id);
                  }
                  // Marks the altitude configuration as set automatically, unlike a manual choice
                  // in onItemSelected, which clears this flag.
                  m_editor.putBoolean("upmove.altalgo.isautoset", true);
                  UpmoveApiGateway.getInstance().getAltitudeConfig().updateAltitudeAlgorithmConfigParameter(
                     m_configContainer[i]);
                  try {
                     m_altitudeConfigSp.setSelection(i);
                  }
                  catch (Exception e) {
                  }
                  // The algorithm spinner stays locked while the barometer is on.
                  m_altitudeConfigSp.setEnabled(false);
                  // Committed at once so the switch-off branch can later read
                  // upmove.altalgo.beforebaro back through m_shared.
                  m_editor.commit();

                  return;
               }
            }
         }
         else {
            // Barometer wurde deaktiviert
            // Lese ID des vorherigen parameters
            int selectedId = m_shared.getInt("upmove.altalgo.beforebaro", 0);
            // The id comes from stored preferences, so it sees what the switch-on branch
            // committed, and it is 0 when none was remembered. Only a matching configuration is
            // applied and unlocks the spinner; with no match the spinner stays disabled.
            for (int i = 0; i < m_configContainer.length; i++) {
               if (m_configContainer[i].getId() == selectedId) {
                  UpmoveApiGateway.getInstance().getAltitudeConfig().updateAltitudeAlgorithmConfigParameter(
                     m_configContainer[i]);
                  try {
                     m_altitudeConfigSp.setSelection(i);
                  }
                  catch (Exception e) {
                  }
                  m_altitudeConfigSp.setEnabled(true);
               }
            }
         }
      }
      else if (_v == m_barometerToggleAutomatic) {
         m_editor.putBoolean("com.brisalor.barometer.automatic", _value);
      }
   }

// [ BAROMOTER
   private PressureReferencePoint m_prp = null;
   /**
    * m_prp holds the reading that the dialog fetched from the service when it opened, and its
    * pressure is saved with the entered altitude; m_isBarometerPossible is set in onCreate from
    * the pressure sensor check.
    */
   private boolean m_isBarometerPossible = false;

   @Override
   public void onClick(View _v)
   {
      if (_v == m_barometerReferencePointBtn) {

         if (m_isBarometerPossible) {
            // The dialog is built first because its constructor fetches the reading into m_prp,
            // and it is shown only when that reading exists.
            BarometerReferencePointDialog brpd = new BarometerReferencePointDialog();
            if (m_prp != null) brpd.show();
         }
         else {
            Toast.makeText(ConfigAc.this, "Barometrische Höhenmessung mit diesem Gerät nicht möglich.",
               Toast.LENGTH_LONG).show();
         }
      }
   }

   /**
    * Dialog that pre-fills the current barometric height and saves an altitude the user enters,
    * together with the pressure of that reading, as the reference point.
    */
   class BarometerReferencePointDialog
           extends Dialog implements android.view.View.OnClickListener
   {
      private View m_saveBtn = null;

      private EditText m_altitudeEt = null;

      public BarometerReferencePointDialog()
      {
         super(ConfigAc.this);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.dia_barometer_reference);
         setCancelable(true);

         m_prp = m_loctracService != null ? m_loctracService.getCurrentBarometerData() : null;
         // No barometer reading yet, or no service connected, so the user is told and the dialog
         // is cancelled.
         if (m_prp == null) {
            Toast.makeText(ConfigAc.this, "Barometrische Höhenmessung noch nicht aktiv.", Toast.LENGTH_LONG).show();
            BarometerReferencePointDialog.this.cancel();
         }
         else {
            m_saveBtn = findViewById(R.id.reference_btn);
            m_saveBtn.setOnClickListener(this);

            m_altitudeEt = (EditText) findViewById(R.id.reference_altitude);
            // Readings outside the open range from -20 to 9000 are shown as 0; inside it the cast
            // drops the fraction, so 432.8 shows as 432.
            int height = 0;
            if (m_prp.getHeight() > -20 && m_prp.getHeight() < 9000) {
               height = (int) m_prp.getHeight();
            }
            m_altitudeEt.setText(String.valueOf(height));
         }
      }

      @Override
      public void onClick(View _v)
      {
         if (_v == m_saveBtn) {

            String tmp = m_altitudeEt.getText().toString();
            float alt = 0.0f;
            // Text that does not parse leaves alt at 0, which fails the range check below and
            // shows the message.
            try {
               alt = Float.parseFloat(tmp);
            }
            catch (NumberFormatException nfe) {
            }

            // Accepted only strictly between 0 and 8000, so 0 or 8000 itself is rejected.
            if (alt > 0.0f && alt < 8000.0f && m_prp != null) {
               // Speichere wert
               m_editor.putFloat("com.brisalor.barometer.def.alitutde", alt);
               m_editor.putFloat("com.brisalor.barometer.def.pressure", (float) m_prp.getPressure());
               dismiss();
            }
            else {
               Toast.makeText(getContext(), "Bitte einen korrekten Höhenmeter Wert angeben.", Toast.LENGTH_LONG).show();
            }
         }
      }
   }

// ] BAROMETER

// [ SERVICE BINDING
   ILocationAndTrackService m_loctracService = null;
   /**
    * Set on connect and cleared on disconnect; onStop and the reference dialog read it and handle
    * null.
    */
   ServiceConnection m_connection = new ServiceConnection()
   {
         @Override
         public void onServiceConnected(ComponentName _className, IBinder _service)
         {
            Storage.log(TAG, "onServiceConnected");
            Log.i(TAG, "onServiceConnected");
            // Cast the binder to the service interface
            m_loctracService = ((ILocationAndTrackService) _service);
         }

         @Override
         public void onServiceDisconnected(ComponentName _arg0)
         {
            Log.i(TAG, "onServiceDisconnected.");
            // After a disconnect the binding still stands, so the system may reconnect and call
            // onServiceConnected again.
            m_loctracService = null;
         }
   };

// ] SERVICE BINDING
}
