/*
 * Takes a first run through a settings change, then destroys and rebuilds the MIDlet to check that
 * the session id issued by the proxy goes out with every later request, and that settings and
 * stocks come back from storage.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import picoproxy.PicoProxy;

public class SessionAndStorageTest {

	@Test
	public void sessionIdIsSentWithLaterRequestsAndSettingsAndStocksPersist() throws Exception {
		Phone.start();
		Phone.settings(0);
		Form main = Phone.waitFor("Main Screen");
		((ChoiceGroup) main.get(1)).setSelectedIndex(4, true);
		Phone.press("Save");
		Phone.waitFor("Settings");
		Phone.press("Back");
		Phone.waitFor("Portfolio");

		// The first request carries no id; the proxy answers an empty id with an X-PICOSID header
		// of PS plus its counter, so the first id is PS1.
		assertEquals("", Phone.proxy.requests.get(0).sessionId);
		assertEquals("PS1", PicoFinance.settings.sessionId);
		for (PicoProxy.Request r : Phone.proxy.requests.subList(1, Phone.proxy.requests.size()))
			assertEquals("PS1", r.sessionId);

		// the next run reads the settings and stocks back and shows the stored splash at once
		Phone.midlet.destroyApp(true);
		// The constructor alone must read the stored display mode back, before startApp runs.
		Phone.midlet = new PicoFinance();
		assertEquals(4, PicoFinance.settings.displayMode);
		int requests = Phone.proxy.requests.size();
		Phone.midlet.startApp();
		// Polls for up to 250 × 20 ms = 5 s until something is on screen.
		for (int i = 0; i < 250 && Phone.current() == null; i++)
			Thread.sleep(20);
		assertEquals("SplashCanvas", Phone.current().getClass().getSimpleName());
		List portfolio = Phone.waitFor("Portfolio");
		// With the splash stored, the restart's first request is a quote refresh (38), not the
		// splash fetch (31) of the first run.
		assertEquals(38, Phone.proxy.requests.get(requests).type);
		assertEquals(10, portfolio.size());
		assertEquals("1136.10 S&P 500", portfolio.getString(0));
		assertEquals("2243.50 Nasdaq Composite", portfolio.getString(1));
		assertEquals("211.90 Apple", portfolio.getString(2));
		assertEquals("33.12 Verizon", portfolio.getString(9));
	}

}
