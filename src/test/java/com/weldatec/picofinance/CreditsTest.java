/*
 * Opens Settings entry 5 and checks that the Credits page is fetched by a type 5 request for the
 * credit page, that it shows the credits text, and that Back returns to the same Settings list.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class CreditsTest {

	@Test
	public void creditsLoadsTheCreditsPage() throws Exception {
		Phone.start();
		List settings = Phone.settings(5);

		Form credits = Phone.page("Credits");
		assertEquals("http://proxy.vendor.example/app/3.5/credit.html", Phone.request(5).fields.get(0));
		assertTrue(Phone.text(credits).startsWith("PicoFinance 3.9\nby Acme.\nQuotes and news are delayed.\n"));
		Phone.press("Back");
		assertSame(settings, Phone.waitFor("Settings"));
	}

}
