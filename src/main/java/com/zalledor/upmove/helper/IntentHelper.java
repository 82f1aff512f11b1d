/*
 * Builds an e-mail send intent wrapped in a system chooser, filling in receivers, subject, an
 * HTML-parsed body and an optional file attachment. Receivers are collected into a HashSet, so a
 * duplicate account name is added only once. The chooser is returned rather than started, so the
 * caller decides when and from where to launch it.
 */
package com.zalledor.upmove.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class IntentHelper {
	/**
	 * Builds a chooser intent for sending an e-mail. Without a receiver address,
	 * the e-mail-like account names on the device are used as receivers.
	 */
	public static final Intent sendEmail(Context c, String receiverAddress,
			String subject, String body, String chooserTitle, String fileToAttach) {
		Set<String> emailAddresses = new HashSet<String>();

		// TextUtils.isEmpty treats null and "" alike, and both send control to the account lookup.
		if (!TextUtils.isEmpty(receiverAddress)) {
			emailAddresses.add(receiverAddress);
		} else {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager accountManager;
			accountManager = AccountManager.get(c);
			Account[] accounts = null;
			// Without permission to read accounts, getAccounts throws SecurityException. The
			// exception is printed, accounts stays null and the intent goes out with no receivers.
			try {
				accounts = accountManager.getAccounts();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			if (accounts != null) {
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()) {
						emailAddresses.add(account.name);
					}
				}
			}
		}

		Intent actualEmailIntent = null;

		Set<String> emails = new HashSet<String>();

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		// EXTRA_EMAIL is set only when at least one address was found; otherwise the chosen mail
		// app opens with an empty To field. The body is passed through Html.fromHtml, so markup in
		// it is interpreted rather than sent literally.
		if (emailAddresses.size() != 0) {
			//
			// receiverAddress
			//
			emailIntent.putExtra(Intent.EXTRA_EMAIL, // TO
					emailAddresses.toArray(new String[emailAddresses.size()]));
		}

		//
		// subject
		//
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		//
		// body
		//
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

		//
		// attachment
		//
		if (!TextUtils.isEmpty(fileToAttach)) {
			// The attachment is a file Uri built from the path exactly as given, so the receiving
			// app has to be able to read that file itself.
			emailIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(fileToAttach)));
		}

		// If an ActivityNotFoundException is thrown here, it is swallowed and null is returned, so
		// callers must check before starting the intent. NEW_TASK lets a non-Activity context
		// launch the chooser.
		try {
			actualEmailIntent = Intent.createChooser(emailIntent,
					chooserTitle);
			actualEmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (ActivityNotFoundException ex) {
		}

		return actualEmailIntent;
	}
}
