/*
 * Opens Stats for the selected row, checks that its symbol is sent and its stats are shown, and
 * checks that Back returns to the same portfolio.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StatsTest {

	@Test
	public void statsShowsTheChosenStatsOfTheStock() throws Exception {
		List portfolio = Phone.start();
		portfolio.setSelectedIndex(2, true);

		Phone.press("Stats");
		Form stats = Phone.page("Apple Inc. (AAPL)");
		// The stats request's first field is the symbol of row 2.
		assertEquals("AAPL", Phone.request(41).fields.get(0));
		assertEquals("Change: +2.41\nOpen: 209.57\nDay's Range: 208.80 - 212.99\nVolume: 17023300\n52 Week Range: 115.10 - 215.59\n",
				Phone.text(stats));

		Phone.press("Back");
		assertSame(portfolio, Phone.waitFor("Portfolio"));
	}

}
