/*
 * Welcome screen offering login, free registration or skipping. The header, body and button labels
 * are set from HTML strings so some words are coloured. Login and register open their activity and
 * close this one. Skip only closes this screen without starting anything.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;

public class WelcomeAc extends Activity implements View.OnClickListener
{
	private TextView m_welcomeTxt = null, m_headerTxt;
	private Button m_continueBtn = null, m_loginBtn, m_registerBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_welcome);
		
		// Prepare dynamic font changes
		m_headerTxt = (TextView)findViewById(R.id.welcome_header);
		m_welcomeTxt = (TextView)findViewById(R.id.welcome_text);
		m_loginBtn = (Button)findViewById(R.id.welcome_login);
		m_registerBtn = (Button)findViewById(R.id.welcome_register);
		m_continueBtn = (Button)findViewById(R.id.welcome_demo);
		
		// Register events
		m_loginBtn.setOnClickListener(this);
		m_registerBtn.setOnClickListener(this);
		m_continueBtn.setOnClickListener(this);
		
		// `Html.fromHtml` turns the `font color` tags into coloured spans and `<br>` into line
		// breaks. Only the tagged words, such as "up" and "My", take the blue colour.
		String headlineText = "Herzlich Willkommen bei <font color='#1197D6'>up</font>move deiner mountain sports community";
		String otherText = "<font color='#1197D6'>up</font>move präsentiert auf <br><br>der Android App für Bergsportfans - <br><font color='#1197D6'>My</font>Sportsportal, welches als Interessensvertretung für MTB und Tourenski antrittund als Qualitätstourenportal und Wegbegleiter im Gelände Emotionen wecktund den Sportsgeist inspiriert!<br><br>It is <br><font color='#1197D6'>My</font>Sportscommunity</font><br><font color='#1197D6'>My</font>Sportpartnership<br><font color='#1197D6'>My</font>Tourguiding<br><font color='#1197D6'>My</font>Benefit";
		
		String loginBtn = "bestehender <font color='#1197D6'>up</font>mover";
		
		String registerBtn = "Jetzt <font color='#1197D6'>kostenlos</font> registrieren"; 
		
		String continueBtn = "Später registrieren";
		
		m_headerTxt.setText(Html.fromHtml(headlineText));
		m_welcomeTxt.setText(Html.fromHtml(otherText));
		m_loginBtn.setText(Html.fromHtml(loginBtn));
		m_registerBtn.setText(Html.fromHtml(registerBtn));
		m_continueBtn.setText(Html.fromHtml(continueBtn));	
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Analytics
		Analytics.view("Welcome");
	}
	
	@Override
	public void onClick(View _v)
	{
		// Stays null unless login or register was tapped. For skip it remains null, so the block
		// below starts nothing and skip finishes exactly once.
		Intent it = null;
		
		if (_v == m_loginBtn)
		{
			Analytics.event("Welcome", "Login", "");
			
			it = new Intent(this, LoginAc.class);
		}
		else if (_v == m_registerBtn)
		{
			Analytics.event("Welcome", "Register", "");
			
			it = new Intent(WelcomeAc.this, RegisterAc.class);
		}
		else if (_v == m_continueBtn)
		{
			Analytics.event("Welcome", "Skip", "");
			
			// Just finish this screen so we can enter the real main screen
			finish();
		}
		
		if(it!=null)
		{
			startActivity(it);
			// Finishing after starting the next screen removes the welcome screen from the back
			// stack, so pressing back there does not return here.
			finish();
		}
	}
}
