/*
 * Checks how a headline from a stock's news list opens: first as the full article, with the
 * headline sent as the first field of the type 32 request, then, once the article-snippet browsing
 * option is saved, as a snippet page with a Full article link. The assertSame checks on Back show
 * that the earlier screen objects are shown again, not rebuilt.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ArticleTest {

	@Test
	public void openLoadsTheArticleOrItsSnippetAndBackWalksBack() throws Exception {
		Phone.start();
		Phone.select(2);
		List news = Phone.waitFor("Apple News");

		news.setSelectedIndex(1, true);
		Phone.press("Open");
		Form article = Phone.page("Apple shares climb on strong phone sales");
		assertEquals("Apple shares climb on strong phone sales", Phone.request(32).fields.get(0));
		assertTrue(Phone.text(article).contains("Apple shares rose after the company reported record phone sales."));
		assertTrue(Phone.text(article).contains("Sales grew in every region."));
		Phone.press("Back");
		assertSame(news, Phone.waitFor("Apple News"));

		// Settings > Browsing > Show article snippet
		Phone.press("Back");
		Phone.waitFor("Portfolio");
		Phone.settings(4);
		Form browsing = Phone.waitFor("Browser Settings");
		((ChoiceGroup) browsing.get(1)).setSelectedIndex(8, true);
		Phone.press("Save");
		Phone.waitFor("Settings");
		Phone.press("Back");
		Phone.waitFor("Portfolio");
		Phone.select(2);
		news = Phone.waitFor("Apple News");

		news.setSelectedIndex(0, true);
		Phone.press("Open");
		Form snippet = Phone.page("Apple unveils a thinner notebook");
		assertEquals("Apple showed a notebook that is thinner than any before it.\nFull article\n", Phone.text(snippet));
		Form full = Phone.follow("Full article", "Apple unveils a thinner notebook");
		// The full article is a new form, while Back from it returns to the same snippet form.
		assertNotSame(snippet, full);
		assertTrue(Phone.text(full).contains("It goes on sale next month at a lower price."));
		Phone.press("Back");
		assertSame(snippet, Phone.waitFor("Apple unveils a thinner notebook"));
		Phone.press("Back");
		assertSame(news, Phone.waitFor("Apple News"));
	}

}
