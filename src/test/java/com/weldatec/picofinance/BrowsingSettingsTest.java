/*
 * Saves the large font size and two browsing options, then checks the saved settings, the base
 * font, and the Top, Bottom and Set font links they add to the next page. Pressing the first font
 * link then sets the size to 0 at once.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class BrowsingSettingsTest {

	@Test
	public void fontSizeAndOptionsAreSavedAndFontsReapplied() throws Exception {
		Phone.start();
		Phone.settings(4);
		Form browsing = Phone.waitFor("Browser Settings");
		((ChoiceGroup) browsing.get(0)).setSelectedIndex(2, true);
		ChoiceGroup options = (ChoiceGroup) browsing.get(1);
		assertEquals(9, options.size());
		// Options 3 and 7 turn on the Top/Bottom commands and the font links, as the checks after
		// Save show.
		options.setSelectedIndex(3, true);
		options.setSelectedIndex(7, true);

		Phone.press("Save");
		Phone.waitFor("Settings");
		assertEquals(2, PicoFinance.settings.fontSize);
		assertEquals(Font.SIZE_LARGE, PicoFinance.baseFont.getSize());
		assertTrue(PicoFinance.settings.topBottomCommands);
		assertTrue(PicoFinance.settings.setFontEnabled);
		assertTrue(PicoFinance.settings.cookiesEnabled);
		assertFalse(PicoFinance.settings.showArticleSnippet);

		// the options show on the next page: Top, Bottom and 'Set font' links
		Phone.select(5);
		Form credits = Phone.page("Credits");
		assertNotNull(Phone.command(credits, "Top"));
		assertNotNull(Phone.command(credits, "Bottom"));
		assertTrue(Phone.text(credits).startsWith("A \nA \nA \n(Set font)\n"));
		StringItem small = (StringItem) credits.get(0);
		Phone.press(small, "Select link");
		assertEquals(0, PicoFinance.settings.fontSize);
		assertEquals(Font.SIZE_SMALL, PicoFinance.baseFont.getSize());
	}

}
