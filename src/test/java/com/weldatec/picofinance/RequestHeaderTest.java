/*
 * Sets odd handshake entries, among them a null and an empty string, and checks how the next
 * refresh header lays out its strings, screen size and first fields.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

import picoproxy.PicoProxy;

public class RequestHeaderTest {

	@Test
	public void headerCarriesTypeScreenSizeAndAStringPerHeaderStringEvenWhenEmpty() throws Exception {
		List portfolio = Phone.start();
		PicoFinance.settings.handshakeEntries = new String[] { "one", null, "" };
		PicoFinance.settings.handshakeDetail = "";

		Phone.press("Refresh");
		Phone.waitFor("Portfolio");

		PicoProxy.Request r = Phone.proxy.requests.get(Phone.proxy.requests.size() - 1);
		assertEquals(38, r.type);
		assertEquals(portfolio.getWidth(), r.width);
		assertEquals(portfolio.getHeight(), r.height);
		// The proxy collects five platform strings and then the counted entries, so indexes 5 to 7
		// are the three entries, null arriving as an empty string, and 8 and 9 are the next two
		// strings.
		assertEquals(Arrays.asList("one", "", "", "", ""), r.strings.subList(5, 10));
		// 5 + 3 entries + 3 + 1 + 3 = 15 strings, with the time zone last at index 14.
		assertEquals(15, r.strings.size());
		assertEquals(PicoFinance.timeZoneId, r.strings.get(14));
		// A type 38 request starts with the display mode, then one field per symbol.
		assertEquals(Arrays.asList((Object) 0, "^IXIC", "^GSPC"), r.fields.subList(0, 3));
	}

}
