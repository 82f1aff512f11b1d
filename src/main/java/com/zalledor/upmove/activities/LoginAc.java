/*
 * Lets the user log in to or log out of the Upmove account held by UpmoveApiGateway. onCreate
 * fills the fields with stored credentials from SettingsHelper, then calls invalidateUi, which
 * sets the title, button text and which fields are editable from the gateway's isLoggedIn state. A
 * button click first checks connectivity, then starts LoginUserTask or LogoutTask through
 * Compat.executeAsyncTask. Each task disables the inputs in onPreExecute, calls the gateway in
 * doInBackground and updates the screen in onPostExecute. A successful login closes the activity.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.ConnectionHelper;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Compat;

/**
 * Activity to login a registered user
 */
public final class LoginAc extends Activity implements View.OnClickListener
{
	/**
	 * The title of this screen
	 */
	private TextView mTitle = null;

	/**
	 * The input field for the username
	 */
	private EditText mUsername = null;

	/**
	 * The input field for the password
	 */
	private EditText mPassword = null;

	/**
	 * The login button
	 */
	private Button mButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);

		setContentView(R.layout.ac_login);

		this.mTitle = (TextView)findViewById(R.id.login_title);

		// Find the EditText UIs for the username and password
		this.mUsername = (EditText)findViewById(R.id.loginac_username);
		this.mPassword = (EditText)findViewById(R.id.loginac_password);

		// Find the login button
		this.mButton = (Button)findViewById(R.id.loginac_button);

		// Pre-fill username & password
		String username = SettingsHelper.getUsername(this);
		// SettingsHelper may return null when nothing is stored, and the field then stays empty.
		if (username != null)
			this.mUsername.setText(username);

		String password = SettingsHelper.getPassword(this);
		if (password != null)
			this.mPassword.setText(password);

		// Register for click events
		this.mButton.setOnClickListener(this);

		// invalidateUi uses all three views, so it must run after the findViewById calls above,
		// while the fields are still null before them.
		this.invalidateUi();
	}

	/**
	 * Both branches enable the button, which re-enables it after a task disabled it. Only the
	 * logged-out state lets the user edit the fields.
	 */
	private final void invalidateUi()
	{
		if (UpmoveApiGateway.getInstance().isLoggedIn())
		{
			this.mTitle.setText("Eingelogged als");

			this.mUsername.setEnabled(false);
			this.mPassword.setEnabled(false);
			this.mButton.setEnabled(true);

			this.mButton.setText("Ausloggen");
		}
		else
		{
			this.mTitle.setText("Upmove Account");

			this.mUsername.setEnabled(true);
			this.mPassword.setEnabled(true);
			this.mButton.setEnabled(true);

			this.mButton.setText("Anmelden");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.view("Login");
	}

	@Override
	public void onClick(View _v)
	{
		if (_v.equals(this.mButton))
		{
			// No task starts while offline; the user is asked to connect and has to click again
			// afterwards.
			if (ConnectionHelper.isDisconnected(this))
			{
				ConnectionHelper.askUserToConnect(this);
				return;
			}

			// What the button does depends on the gateway's current state, not on its label.
			if (UpmoveApiGateway.getInstance().isLoggedIn())
				logout();
			else
				login();
		}
	}

	/**
	 * Called when the user clicks the "Anmelden" button. Checks if username
	 * and password are entered correctly.
	 */
	private final void login()
	{
		String username = this.mUsername.getText().toString();
		String password = this.mPassword.getText().toString();

		// The username is checked first, so if both fields are empty only the email message
		// appears.
		if (username != null && username.length() > 0)
		{
			if (password != null && password.length() > 0)
				Compat.executeAsyncTask(new LoginUserTask(username, password));
			else
				Toast.makeText(this, "Bitte überprüfen Sie ihr Passwort", Toast.LENGTH_SHORT).show();
		}
		else
			Toast.makeText(this, "Bitte überprüfen Sie ihre E-Mail", Toast.LENGTH_SHORT).show();
	}

	private final void logout()
	{
		Compat.executeAsyncTask(new LogoutTask());
	}

	/**
	 * Shows the system keyboard
	 */
	private void showKeyboard()
	{
		// On show request focus and show the input methods
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Focus moves to the username field first, because showSoftInput targets that view.
		this.mUsername.requestFocus();
		inputMethodManager.showSoftInput(this.mUsername, 0);
	}

	/**
	 * Hides the system keyboard
	 */
	private void hideKeyboard()
	{
		if (this.getCurrentFocus() == null)
			return;

		// Hide the input methods for the focused view
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Task for logging in the user
	 */
	private final class LoginUserTask extends AsyncTask<Void, Void, Boolean>
	{
		private String username;
		private String password;

		public LoginUserTask(String username, String password)
		{
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute()
		{
			// This runs on the UI thread before doInBackground. Disabling the button stops a
			// second click from starting a parallel task.
			hideKeyboard();
			mUsername.setEnabled(false);
			mPassword.setEnabled(false);
			mButton.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean b;
			try {
				// Any exception from the gateway becomes false, so onPostExecute reports a failed
				// login instead of the task failing.
				b = UpmoveApiGateway.getInstance().changeUserLogin(LoginAc.this, this.username, this.password);
			} catch(Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// The null check comes before unboxing the Boolean.
			if (success != null && success)
			{
				Analytics.event("User","Login","");
				Toast.makeText(LoginAc.this, "Login mit " + username + " erfolgreich.", Toast.LENGTH_LONG).show();
				// On success the screen closes instead of switching to the logged-in state.
				finish();
			}
			else
			{
				Toast.makeText(LoginAc.this, "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
				// These calls undo the disabling from onPreExecute. invalidateUi then applies the
				// state that matches the gateway.
				mUsername.setEnabled(true);
				mPassword.setEnabled(true);
				mButton.setEnabled(true);
				invalidateUi();
				showKeyboard();
			}
		}
	}

	/**
	 * Task for logging out the user
	 */
	private final class LogoutTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			hideKeyboard();
			mUsername.setEnabled(false);
			mPassword.setEnabled(false);
			mButton.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The gateway's result is returned unchanged.
			return UpmoveApiGateway.getInstance().logout(LoginAc.this);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			Toast.makeText(LoginAc.this, result ? "Erfolgreich abgemeldet" : "Abmelden fehlgeschlagen", Toast.LENGTH_SHORT).show();
			// The activity stays open after logout. invalidateUi re-enables the widgets for
			// whatever state the gateway now reports, and the analytics event is sent whether or
			// not the logout succeeded.
			invalidateUi();
			Analytics.event("User","Logout","");
		}
	}
}
