/*
 * Exercises the registration screen end to end. open() waits for the country spinner to get its
 * adapter, fill() types the five fields and presses register, and confirmTerms() answers the terms
 * dialog and waits for a result. message() reads the latest alert as "title: message" and skips
 * progress dialogs, so checks compare what the user sees. It returns null when no alert is shown,
 * as after success, when a toast appears instead. The tests cover local validation that never
 * reaches the server, the server's refusals, and a successful registration that also logs the new
 * member in.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class RegisterAcTest {
	@Rule public TestServer stand = new TestServer();

	private RegisterAc open() throws InterruptedException {
		RegisterAc ac = Robolectric.buildActivity(RegisterAc.class).setup().get();
		Spinner country = ac.findViewById(R.id.register_country);
		// Waits until the activity has attached an adapter to the country spinner, so later
		// selections and the country check see the loaded list.
		await(() -> country.getAdapter() != null);
		return ac;
	}

	private static void fill(RegisterAc ac, String nick, String email, String email2, String pass, String pass2) {
		((EditText) ac.findViewById(R.id.register_username)).setText(nick);
		((EditText) ac.findViewById(R.id.register_email)).setText(email);
		((EditText) ac.findViewById(R.id.register_email_again)).setText(email2);
		((EditText) ac.findViewById(R.id.register_password)).setText(pass);
		((EditText) ac.findViewById(R.id.register_password_again)).setText(pass2);
		// Any local validation alert, or the terms dialog, appears in response to this click.
		ac.findViewById(R.id.register_btn).performClick();
	}

	/** Ticks (or not) the terms and confirms them; returns the message the screen then shows. */
	private static String confirmTerms(boolean tick) throws InterruptedException {
		Dialog agb = ShadowDialog.getLatestDialog();
		((CheckBox) agb.findViewById(R.id.agb_checkbox)).setChecked(tick);
		// Clearing the alert record first makes message() report only an alert raised by this
		// confirmation, not one left over from an earlier fill().
		ShadowAlertDialog.reset();
		agb.findViewById(R.id.agb_btn_yes).performClick();
		// Stops on either an alert (a refusal) or a toast (success); on success message() stays
		// null.
		await(() -> message() != null || ShadowToast.getTextOfLatestToast() != null);
		return message();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise the progress
		// shown while the request runs would be reported as the message.
		return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	@Test
	public void registersALiteMemberAfterAMistypedLoginAndLogsInWithUmlauts() throws InterruptedException {
		// changeUserLogin returns false for the wrong password; the screen is opened after this
		// failed attempt.
		assertFalse(UpmoveApiGateway.getInstance().changeUserLogin(RuntimeEnvironment.getApplication(), "bergfex@upmove.example", "falsch"));
		RegisterAc ac = open(); // the country list comes with the default account again
		Spinner country = ac.findViewById(R.id.register_country);
		assertEquals("Österreich", country.getAdapter().getItem(0).toString());
		// Spinner position 1 is stored as countryId 2 on the server, and sport position 1 as sport
		// 1, as the member checks below confirm.
		country.setSelection(1);
		((Spinner) ac.findViewById(R.id.register_kindofsport)).setSelection(1);
		// The repeated email differs only in case and is accepted. The password contains non-ASCII
		// characters that must survive both the registration and the automatic login that follows
		// it.
		fill(ac, "Neuling", "neu@upmove.example", "NEU@upmove.example", "Grüß-Gott1", "Grüß-Gott1");
		assertNull(confirmTerms(true));

		assertEquals("Registrierung erfolgreich", ShadowToast.getTextOfLatestToast());
		assertTrue(ac.isFinishing());
		StandInServer.Member m = stand.server.member("neu@upmove.example");
		assertEquals("Neuling", m.nickName);
		assertEquals(Integer.valueOf(2), m.countryId);
		assertEquals(1, m.sport);
		// A new member is stored with memberTypeId 0.
		assertEquals(0, m.memberTypeId);
		assertEquals("neu@upmove.example", SettingsHelper.getUsername(ac));
		assertTrue(UpmoveApiGateway.getInstance().isLoggedIn());
		assertEquals("Neuling", UpmoveApiGateway.getInstance().account().username());
	}

	@Test
	public void screenRefusesBeforeSending() throws InterruptedException {
		RegisterAc ac = open();
		// The same screen is reused for every fill(). The alerts come in the order nickname, email
		// match, password match, and then the terms when the box is left unticked.
		fill(ac, "", "a@upmove.example", "a@upmove.example", "pw", "pw");
		assertEquals("Achtung: Bitte überprüfen Sie Ihren Nickname", message());
		fill(ac, "Anna", "a@upmove.example", "b@upmove.example", "pw", "pw");
		assertEquals("Achtung: Die beiden Email Adressen stimmen nicht überein!", message());
		// The passwords differ only in case ("pw" against "pW"), and the screen still refuses, so
		// the comparison is case-sensitive.
		fill(ac, "Anna", "a@upmove.example", "a@upmove.example", "pw", "pW");
		assertEquals("Achtung: Die beiden eingegebenen Passwörter stimmen nicht überein!", message());
		fill(ac, "Anna", "a@upmove.example", "a@upmove.example", "pw", "pw");
		assertEquals("AGB: Du musst die allgemeinen Geschäftsbedingungen akzeptieren um fortfahren zu können", confirmTerms(false));

		stand.server.stop(); // no country list
		RegisterAc offline = open();
		fill(offline, "Anna", "a@upmove.example", "a@upmove.example", "pw", "pw");
		assertEquals("Achtung: Bitte wählen Sie Ihr Land aus", message());
		// None of these refusals reached the server: the call log holds no entry ending in
		// Register.
		assertFalse(stand.server.calls.stream().anyMatch(c -> c.endsWith("Register")));
	}

	@Test
	public void serverRefusalsAreShown() throws InterruptedException {
		RegisterAc ac = open();
		// Each case holds a nickname, an email used for both email fields, and the expected
		// "title: message". The server refuses a taken nickname, a taken email and a malformed
		// email.
		String[][] cases = { { "bergfex", "x@upmove.example", "Nickname vergeben: Leider ist der ausgewählte Nickname bereits vergeben." },
				{ "Anna", "bergfex@upmove.example", "Emailadresse vorhanden: Mit dieser Emailadresse ist schon jemand registriert." },
				{ "Anna", "keine-adresse", "Problem mit Email: Bitte eine korrekte Emailadresse eingeben" } };
		for (String[] c : cases) {
			fill(ac, c[0], c[1], c[1], "pw", "pw");
			assertEquals(c[2], confirmTerms(true));
		}
		// A refusal must create no member, leave the existing member's nickname unchanged, and log
		// nobody in.
		assertNull(stand.server.member("x@upmove.example"));
		assertNull(stand.server.member("keine-adresse"));
		assertEquals("Bergfex", stand.server.member("bergfex@upmove.example").nickName);
		assertFalse(UpmoveApiGateway.getInstance().isLoggedIn());
	}
}
