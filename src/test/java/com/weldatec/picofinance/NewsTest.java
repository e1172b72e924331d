/*
 * Selecting a portfolio row sends a type 29 request for that stock's headline feed and lists its
 * headlines; row 9 has none, so News shows an Info screen whose Ok returns to the same portfolio.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class NewsTest {

	@Test
	public void newsListsTheHeadlinesOfTheStock() throws Exception {
		List portfolio = Phone.start();

		Phone.select(2);
		List news = Phone.waitFor("Apple News");
		assertEquals("http://finance.yahoo.com/rss/headline?s=AAPL", Phone.request(29).fields.get(0));
		assertEquals(3, news.size());
		assertEquals("Apple unveils a thinner notebook", news.getString(0));
		assertEquals("Analysts raise Apple price targets", news.getString(2));

		Phone.press("Back");
		assertSame(portfolio, Phone.waitFor("Portfolio"));
		portfolio.setSelectedIndex(9, true);
		Phone.press("News");
		Form info = Phone.waitFor("Info");
		assertEquals("No headlines were found\n", Phone.text(info));
		Phone.press("Ok");
		assertSame(portfolio, Phone.waitFor("Portfolio"));
	}

}
