/*
 * Changes the client id, presses Exit and waits until the MIDlet is no longer current, then clears
 * the static settings; a new PicoFinance must load the changed id from storage.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
		Phone.start();
		PicoFinance.settings.clientId = "unsaved client";

		Phone.press("Exit");
		for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++)
			Thread.sleep(20);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());

		PicoFinance.settings = null;
		new PicoFinance();
		assertEquals("unsaved client", PicoFinance.settings.clientId);
	}

}
