/*
 * Checks where each welcome button leads, using a fresh welcome screen for every click. The login
 * button opens the login screen and the register button opens registration. The demo button only
 * closes the welcome screen.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.zalledor.upmove.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeAcTest {

	/**
	 * Each call builds and sets up a new activity, so one click's started intent never mixes with
	 * another's. Every button must leave the welcome screen finishing.
	 */
	private WelcomeAc click(int button) {
		WelcomeAc ac = Robolectric.buildActivity(WelcomeAc.class).setup().get();
		ac.findViewById(button).performClick();
		assertTrue(ac.isFinishing());
		return ac;
	}

	@Test
	public void buttonsLeadToLoginRegisterOrBack() {
		WelcomeAc ac = click(R.id.welcome_login);
		assertEquals("bestehender upmover", ((Button) ac.findViewById(R.id.welcome_login)).getText().toString());
		assertEquals(LoginAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());

		Intent register = shadowOf(click(R.id.welcome_register)).getNextStartedActivity();
		assertEquals(RegisterAc.class.getName(), register.getComponent().getClassName());

		// The demo button finishes the screen without queueing any intent.
		assertNull(shadowOf(click(R.id.welcome_demo)).getNextStartedActivity());
	}
}
