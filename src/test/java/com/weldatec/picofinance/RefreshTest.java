package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class RefreshTest {

	@Test
	public void refreshReloadsQuotesAndKeepsTheSelectedStock() throws Exception {
		List portfolio = Phone.start();
		int requests = Phone.proxy.requests.size();
		portfolio.setSelectedIndex(5, true);

		Phone.press("Refresh");
		List refreshed = Phone.waitFor("Portfolio");

		assertEquals(38, Phone.proxy.requests.get(requests).type);
		assertEquals(10, refreshed.size());
		assertEquals(5, refreshed.getSelectedIndex());
		assertEquals("+0.33 Ford", refreshed.getString(5));
	}

}
