/*
 * Turns the ticker off and picks display mode 2 of six, then checks that Back to the portfolio
 * sends a type 38 request with 2 as its first field and shows the rows in that mode with no
 * ticker.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MainScreenSettingsTest {

	@Test
	public void tickerAndDisplayModeAreSavedAndANewModeRefreshesThePortfolio() throws Exception {
		Phone.start();
		Phone.settings(0);
		Form main = Phone.waitFor("Main Screen");
		assertEquals(6, ((ChoiceGroup) main.get(1)).size());
		((ChoiceGroup) main.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) main.get(1)).setSelectedIndex(2, true);

		Phone.press("Save");
		Phone.waitFor("Settings");
		assertFalse(PicoFinance.settings.tickerEnabled);
		assertEquals(2, PicoFinance.settings.displayMode);

		Phone.press("Back");
		List portfolio = Phone.waitFor("Portfolio");
		assertEquals(2, Phone.request(38).fields.get(0));
		assertEquals("1136.52 S&P 500", portfolio.getString(0));
		assertNull(portfolio.getTicker());
	}

}
