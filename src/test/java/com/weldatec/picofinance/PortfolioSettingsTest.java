/*
 * Adds stocks to the portfolio by typed symbol and by search, renames one and deletes another,
 * checking each error and info alert on the way and the portfolio rows shown afterwards.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PortfolioSettingsTest {

	/**
	 * Types into the first item of the current form, the symbol or search field.
	 */
	private static void enter(String text) {
		((TextField) ((Form) Phone.current()).get(0)).setString(text);
	}

	/**
	 * Waits for a form with this title, checks that its text is exactly this one line, and
	 * dismisses it with Ok.
	 */
	private static void alert(String title, String text) throws Exception {
		assertEquals(text + "\n", Phone.text(Phone.<Form>waitFor(title)));
		Phone.press("Ok");
	}

	@Test
	public void stocksAreAddedByEnteredSymbolOrSearchEditedAndDeleted() throws Exception {
		Phone.start();
		Phone.settings(1);
		List stocks = Phone.waitFor("Portfolio Settings");

		Phone.press("New");
		Phone.waitFor("Add Stock");
		Phone.select(0);
		Phone.waitFor("New Stock");
		Phone.press("Ok");
		alert("Error", "Enter the stock symbol");
		Phone.waitFor("New Stock");
		enter("ZZZZ");
		Phone.press("Ok");
		alert("Error", "Failed to find the information for this stock symbol");
		Phone.waitFor("New Stock");
		enter("ibm");
		Phone.press("Ok");
		alert("Info", "Success! This stock is now part of your portfolio");
		assertSame(stocks, Phone.waitFor("Portfolio Settings"));
		// The new stock is appended after the ten already listed, and the typed symbol shows in
		// capitals.
		assertEquals("IBM", stocks.getString(10));

		Phone.press("New");
		Phone.waitFor("Add Stock");
		Phone.select(1);
		Phone.waitFor("Search Stock");
		Phone.press("Search");
		alert("Error", "Enter at least one search term");
		Phone.waitFor("Search Stock");
		enter("xyz");
		Phone.press("Search");
		alert("Info", "Your search found no results. Try entering different search terms and trying again.");
		Phone.waitFor("Search Stock");
		enter("corporation");
		Phone.press("Search");
		List results = Phone.waitFor("Search Results");
		assertEquals(4, results.size());
		assertEquals("MSFT Microsoft Corporation", results.getString(0));
		assertEquals("ORCL Oracle Corporation", results.getString(3));
		results.setSelectedIndex(3, true);
		Phone.press("Add");
		alert("Info", "Success! This stock is now part of your portfolio");
		// Adding from the results sends the chosen symbol as the first field of a type 39 request.
		assertEquals("ORCL", Phone.request(39).fields.get(0));
		assertSame(stocks, Phone.waitFor("Portfolio Settings"));
		assertEquals("ORCL", stocks.getString(11));

		stocks.setSelectedIndex(11, true);
		Phone.press("Edit");
		Phone.waitFor("Edit Stock");
		enter("Oracle");
		Phone.press("Save");
		Phone.waitFor("Portfolio Settings");
		assertEquals("Oracle", stocks.getString(11));
		stocks.setSelectedIndex(0, true);
		Phone.press("Delete");
		// Delete removes the selected first row at once, leaving 11 of the 12.
		assertEquals(11, stocks.size());

		Phone.press("Back");
		Phone.waitFor("Settings");
		Phone.press("Back");
		List portfolio = Phone.waitFor("Portfolio");
		// The portfolio shows the edits: 11 rows, with the renamed stock listed under its new
		// name.
		assertEquals(11, portfolio.size());
		assertEquals("+1.12 IBM", portfolio.getString(6));
		assertEquals("-0.07 Oracle", portfolio.getString(9));
	}

}
