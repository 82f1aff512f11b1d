/*
 * Dialog that takes an e-mail and a password, shows a toast naming the first empty field, and
 * otherwise passes both to UpmoveApiGateway.changeUserLogin. The boolean result picks a failure or
 * success toast, and the dialog closes in both cases.
 */
package com.zalledor.upmove.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class LoginDialog extends Dialog implements View.OnClickListener {
	
	private final static String TAG = LoginDialog.class.getSimpleName();
	
	private EditText m_usernameField;
	private EditText m_passwordField = null;
	private Button m_loginBtn = null;

	public LoginDialog(Context _context) {
		super(_context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dia_login);
		setCancelable(true);
		
		m_usernameField = (EditText)findViewById(R.id.login_username);
		m_passwordField = (EditText)findViewById(R.id.login_password);
		
		m_loginBtn = (Button)findViewById(R.id.login_button);
		m_loginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View _v) {
		if(_v == m_loginBtn) {
			String username = m_usernameField.getText().toString();
			String password = m_passwordField.getText().toString();
			
			// Checks the username first, so only one hint appears at a time, and the dialog stays
			// open after a validation message so the user can correct the input.
			if(username != null && username.length() > 0) {
				if(password != null && password.length() > 0) {
					// Runs synchronously inside the click handler, so the dialog waits for the
					// gateway call before showing a toast or closing.
					boolean success = UpmoveApiGateway.getInstance().changeUserLogin(getContext(), username, password);
					if(!success) {
						Toast.makeText(getContext(), "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
						this.dismiss();
					} else {
						Toast.makeText(getContext(), "Login mit " + username + " erfolgreich.", Toast.LENGTH_LONG).show();
						this.dismiss();
					}
					// Runs after dismiss and logs only the username, never the password.
					Log.d(TAG, "try login with username: " + username);
				} else {
					Toast.makeText(getContext(), "Bitte überprüfen Sie ihr Passwort", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getContext(), "Bitte überprüfen Sie ihre E-Mail", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
