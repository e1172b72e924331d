/*
 * Changes the chosen stats in Settings, saves, opens Stats for the first stock, and checks both
 * the flags sent and the page the proxy builds from them.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StatsSettingsTest {

	@Test
	public void chosenStatsAreSavedAndSentWithTheNextStatsRequest() throws Exception {
		Phone.start();
		Phone.settings(2);
		List stats = Phone.waitFor("Stats");
		// One entry per line of stats.txt; the proxy reads one flag for each line.
		assertEquals(48, stats.size());
		stats.setSelectedIndex(0, true);			// Chart
		stats.setSelectedIndex(1, true);			// Ask
		stats.setSelectedIndex(5, false);			// Change
		stats.setSelectedIndex(8, true);			// Price/Earnings
		stats.setSelectedIndex(47, true);			// Stock Exchange

		Phone.press("Save");
		Phone.waitFor("Settings");
		assertTrue(PicoFinance.settings.showChart && PicoFinance.settings.showStockExchange);
		Phone.press("Back");
		Phone.waitFor("Portfolio");
		Phone.press("Stats");
		Form page = Phone.page("Nasdaq Composite (^IXIC)");

		// Field 0 is the symbol and list entry i is field i + 1, so the 49 fields hold the symbol
		// and 48 flags.
		java.util.List<Object> sent = Phone.request(41).fields;
		assertEquals(49, sent.size());
		assertEquals(Boolean.TRUE, sent.get(1));
		assertEquals(Boolean.TRUE, sent.get(2));
		assertEquals(Boolean.FALSE, sent.get(6));
		assertEquals(Boolean.TRUE, sent.get(9));
		assertEquals(Boolean.TRUE, sent.get(48));
		// With the first flag on, the proxy puts a chart image first instead of a text line.
		assertTrue(page.get(0) instanceof ImageItem);
		// Change is off, so it is missing; Price/Earnings finds no value in the proxy's map and
		// gets its N/A default.
		assertEquals("Ask: 2244.20\nOpen: 2256.28\nPrice/Earnings: N/A\nDay's Range: 2238.02 - 2260.11\nVolume: 1843200000\n"
				+ "52 Week Range: 1268.64 - 2326.28\nStock Exchange: Nasdaq\n", Phone.text(page));
	}

}
