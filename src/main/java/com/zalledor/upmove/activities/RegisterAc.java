/*
 * Collects the data for a new account, checks it locally, and sends it only after the user accepts
 * the terms in AGBDialog. onCreate reads the device ID and starts LoadCountryList, which fills the
 * country spinner from the gateway. onClick validates the inputs, builds a RegisterParameter into
 * the shared field m_registerParameter and opens AGBDialog. AGBDialog reads that field and starts
 * RegisterTask once its checkbox is ticked. RegisterTask returns a JsonApi.RegisterResult code:
 * SUCCESS closes the screen, and any other code goes to onRegisterError, which turns it into a
 * dialog.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.JsonApi;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Compat;

/**
 * Activity to register a user
 */
public final class RegisterAc extends Activity implements View.OnClickListener
{
	/**
	 * The input field for the username
	 */
	private EditText m_username = null;

	/**
	 * The input field for the email
	 */
	private EditText m_email = null;

	/**
	 * The input field for the confirmed email
	 */
	private EditText m_email2 = null;

	/**
	 * The input field for the password
	 */
	private EditText m_password = null;

	/**
	 * The input field for the confirmed password
	 */
	private EditText m_password2 = null;

	/**
	 * Selector for the kind of sport
	 */
	private Spinner m_sport = null;

	/**
	 * Selector for the user country
	 */
	private Spinner m_country = null;

	/**
	 * The register button
	 */
	private Button m_registerBtn = null;

	/**
	 * Device ID read once in onCreate and passed into each RegisterParameter.
	 */
	private String m_udid;
	/**
	 * Written by onClick after validation passes and read by AGBDialog when the user accepts. This
	 * field is the hand-off between the two, so onClick must run before the dialog's confirm
	 * button.
	 */
	private RegisterParameter m_registerParameter;

	@Override
	protected void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);

		// Inflate the register GUI
		this.setContentView(R.layout.ac_register);

		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.getDeviceId can return null where no device ID is available. The value
		// is passed on as it is.
		m_udid = tm.getDeviceId();

		// Find the EditText UIs for the username & password
		this.m_username = (EditText)findViewById(R.id.register_username);
		this.m_email = (EditText)findViewById(R.id.register_email);
		this.m_email2 = (EditText)findViewById(R.id.register_email_again);
		this.m_password = (EditText)findViewById(R.id.register_password);
		this.m_password2 = (EditText)findViewById(R.id.register_password_again);
		this.m_sport = (Spinner)findViewById(R.id.register_kindofsport);
		this.m_country = (Spinner)findViewById(R.id.register_country);

		// Find the register button
		this.m_registerBtn = (Button)findViewById(R.id.register_btn);

		// Register for click events
		this.m_registerBtn.setOnClickListener(this);

		Compat.executeAsyncTask(new LoadCountryList());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.view("Register");
	}

	/**
	 * A private overload that takes text, separate from Activity.showDialog(int). The OK listener
	 * is empty, so the button only closes the dialog.
	 */
	private final void showDialog(String title, String message)
	{
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
			}
		})
		.show();
	}

	@Override
	public void onClick(View _v)
	{
		if (_v.equals(this.m_registerBtn)) {
			String nickname = this.m_username.getText().toString();
			String email = this.m_email.getText().toString();
			String email2 = this.m_email2.getText().toString();

			String pass = this.m_password.getText().toString();
			String pass2 = this.m_password2.getText().toString();

			if (nickname != null && nickname.length() > 0) {
				if (!email.equalsIgnoreCase(email2)) {
					this.showDialog("Achtung", "Die beiden Email Adressen stimmen nicht überein!");
					return;
				}

				if (!pass.equals(pass2)) {
					this.showDialog("Achtung", "Die beiden eingegebenen Passwörter stimmen nicht überein!");
					return;
				}
				Country tmpCountry = (Country)this.m_country.getSelectedItem();
				if(tmpCountry == null) {
					this.showDialog("Achtung", "Bitte wählen Sie Ihr Land aus");
					return;
				}

				// The sport is passed as the spinner's selected position, not its item. The
				// country is passed as the id of the selected Country.
				this.m_registerParameter = new RegisterParameter(
						email,
						this.m_sport.getSelectedItemPosition(),
						false,
						nickname,
						pass,
						this.m_udid,
						tmpCountry.getId()
				);
				// Nothing is sent yet; the request starts only from AGBDialog after the terms are
				// accepted.
				new AGBDialog(this).show();
			}
			else {
				this.showDialog("Achtung", "Bitte überprüfen Sie Ihren Nickname");
			}

		}
	}

	/**
	 * Shows an error dialog for the given registration error
	 *
	 * @param registerResponse The response
	 */
	private final void onRegisterError(int registerResponse)
	{
		String title = "Error";
		String message = "Unbekannter Fehler";

		// A code that matches none of the cases keeps the initial title "Error" and message
		// "Unbekannter Fehler".
		switch (registerResponse)
		{
		case JsonApi.RegisterResult.ERROR_UNKNOWN:
			title = "Fehler";
			message = "Leider trat bei der Registrierung ein Fehler auf.";
			break;
		case JsonApi.RegisterResult.ERROR_NICKNAME_IN_USE:
			title = "Nickname vergeben";
			message = "Leider ist der ausgewählte Nickname bereits vergeben.";
			break;
		case JsonApi.RegisterResult.ERROR_EMAIL_IN_USE:
			title = "Emailadresse vorhanden";
			message = "Mit dieser Emailadresse ist schon jemand registriert.";
			break;
		case JsonApi.RegisterResult.ERROR_EMAIL_INVALID:
			title = "Problem mit Email";
			message = "Bitte eine korrekte Emailadresse eingeben";
			break;
		}

		this.showDialog(title, message);
	}

	class AGBDialog extends Dialog implements android.view.View.OnClickListener
	{
		private Button m_regAgbBtn = null;
		private CheckBox m_agbCheckbox = null;

		public AGBDialog(Context _context)
		{
			super(_context);
			// Android requires requestWindowFeature before setContentView; the reverse order
			// throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.dia_agb);

			this.m_regAgbBtn = (Button)this.findViewById(R.id.agb_btn_yes);
			this.m_agbCheckbox = (CheckBox)this.findViewById(R.id.agb_checkbox);

			this.m_regAgbBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View _v)
		{
			// If the box is unchecked, a message appears and the dialog stays open. If it is
			// checked, the registration task starts with the parameter stored by the last onClick,
			// and the dialog closes.
			if (_v.equals(this.m_regAgbBtn))
				if (!this.m_agbCheckbox.isChecked())
					RegisterAc.this.showDialog(
							"AGB",
							"Du musst die allgemeinen Geschäftsbedingungen akzeptieren um fortfahren zu können");
				else {
					Compat.executeAsyncTask(new RegisterTask(m_registerParameter));
					this.dismiss();
				}
		}
	}

	private final class LoadCountryList extends AsyncTask<Void, Void, Country[]>
	{
		private ProgressDialog m_progress = null;

		@Override
		protected void onPreExecute() {
			// The progress dialog blocks the form while the countries load and is dismissed in
			// onPostExecute.
			this.m_progress = new ProgressDialog(RegisterAc.this);
			this.m_progress.show();
		}

		@Override
		protected Country[] doInBackground(Void... params)
		{
			return UpmoveApiGateway.getInstance().getCountryList(RegisterAc.this);
		}
		@Override
		protected void onPostExecute(Country[] _countryList)
		{
			this.m_progress.dismiss();

			// ArrayAdapter shows each Country through its toString in both the closed spinner and
			// the drop-down list.
			ArrayAdapter<Country> ad = new ArrayAdapter<Country>(
					RegisterAc.this, 
					android.R.layout.simple_spinner_item, 
					_countryList);
			ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			m_country.setAdapter(ad);
		}
	}

	class RegisterTask extends AsyncTask<Void, Void, Integer>
	{
		private ProgressDialog m_progress = null;
		private RegisterParameter parameter = null;

		public RegisterTask(RegisterParameter _rp)
		{
			this.parameter = _rp;
		}

		@Override
		protected void onPreExecute()
		{
			this.m_progress = new ProgressDialog(RegisterAc.this);
			this.m_progress.setTitle("Registrieren");
			this.m_progress.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			// The gateway returns an integer code that onPostExecute compares with the
			// JsonApi.RegisterResult constants.
			return UpmoveApiGateway.getInstance().registerUser(RegisterAc.this, parameter);
		}

		@Override
		protected void onPostExecute(Integer _result)
		{
			this.m_progress.dismiss();
			// The Integer is unboxed for the comparison with the int constant.
			if (_result == JsonApi.RegisterResult.SUCCESS)
			{
				Toast.makeText(RegisterAc.this, "Registrierung erfolgreich", Toast.LENGTH_LONG).show();
				Analytics.event("User","Register","");
				// On any other code the activity stays open with the fields still filled, so the
				// user can correct them and submit again.
				RegisterAc.this.finish();
			}
			else {
				RegisterAc.this.onRegisterError(_result);
			}

		}
	}
}
