/*
 * Checks the first run: the splash is fetched and stored, and the portfolio shows the stored
 * stocks with change text, icons and a ticker.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunStoresStocksAndSplashThenShowsQuotes() throws Exception {
		List portfolio = Phone.start();

		// Type 31 is the splash request, which the proxy answers with the bytes of splash.png.
		assertEquals(31, Phone.proxy.requests.get(0).type);
		assertTrue(PicoFinance.settings.hasLaunchScreen);
		RecordStore splash = RecordStore.openRecordStore("PicoFinancel", false);
		assertEquals(1, splash.getNumRecords());
		splash.closeRecordStore();

		assertEquals(10, portfolio.size());
		// the first run lists the stocks as they were stored
		assertEquals("-12.41 Nasdaq Composite", portfolio.getString(0));
		assertEquals("+4.53 S&P 500", portfolio.getString(1));
		assertEquals("+0.00 Nokia", portfolio.getString(4));
		assertEquals("-0.40 GM", portfolio.getString(9));
		// The proxy sends 0, 1 or 2 per quote for a fall, no change or a rise; rows 0, 1 and 4
		// cover one of each and must differ, while rows 0 and 9 both fall and share one image.
		assertNotSame(portfolio.getImage(0), portfolio.getImage(1));
		assertNotSame(portfolio.getImage(0), portfolio.getImage(4));
		assertNotSame(portfolio.getImage(1), portfolio.getImage(4));
		assertSame(portfolio.getImage(0), portfolio.getImage(9));
		assertTrue(portfolio.getTicker().getString().startsWith("Nasdaq Composite:2243.87 -12.41...S&P 500:1136.52 +4.53..."));
	}

}
