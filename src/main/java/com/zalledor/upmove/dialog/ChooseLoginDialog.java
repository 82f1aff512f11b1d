/*
 * Shows a cancelable dialog without a title that holds two buttons; a tap on either starts the
 * matching screen and then closes the dialog.
 */
package com.zalledor.upmove.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.LoginAc;
import com.zalledor.upmove.activities.RegisterAc;

/**
 * Lets a user without login choose between logging in (LoginAc) and registering (RegisterAc).
 */
public class ChooseLoginDialog extends Dialog implements View.OnClickListener {

	private View m_loginBtn = null;
	private View m_registerBtn = null;

	public ChooseLoginDialog(Context _context) {
		super(_context);
		// requestWindowFeature has to come before setContentView, otherwise Android throws a
		// runtime exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dia_login_register);
		setCancelable(true);

		m_loginBtn = findViewById(R.id.login_button);
		m_registerBtn = findViewById(R.id.register_button);
		m_loginBtn.setOnClickListener(this);
		m_registerBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View _v) {
		// Any view other than the login button opens registration, which holds only because just
		// these two buttons get this listener.
		Class<?> target = (_v == m_loginBtn ? LoginAc.class : RegisterAc.class);
		getContext().startActivity(new Intent(getContext(), target));
		dismiss();
	}
}
