/*
 * Saves image settings and checks the resulting imageMode and the image fields of the next type 38
 * request; turning images off removes the other two choice groups.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ImagesSettingsTest {

	@Test
	public void imageSettingsAreSavedAsImageModeAndSentWithRequests() throws Exception {
		Phone.start();
		Phone.settings(3);
		Form images = Phone.waitFor("Image Settings");
		assertEquals(3, images.size());
		((ChoiceGroup) images.get(1)).setSelectedIndex(2, true);	// Sepia
		((ChoiceGroup) images.get(2)).setSelectedIndex(2, true);	// High
		Phone.press("Save");
		Phone.waitFor("Settings");
		// Sepia at index 2 and High at index 2 together give imageMode 10.
		assertEquals(10, PicoFinance.settings.imageMode);

		Phone.press("Back");
		Phone.waitFor("Portfolio");
		Phone.press("Refresh");
		Phone.waitFor("Portfolio");
		assertTrue(Phone.request(38).images);
		assertEquals(10, Phone.request(38).imageMode);

		Phone.settings(3);
		images = Phone.waitFor("Image Settings");
		ChoiceGroup on = (ChoiceGroup) images.get(0);
		on.setSelectedIndex(1, true);
		// MIDP does not notify the item state listener of a setSelectedIndex call, so the test
		// calls itemStateChanged itself for the form to drop the other groups.
		Phone.midlet.itemStateChanged(on);
		assertEquals(1, images.size());
		Phone.press("Save");
		Phone.waitFor("Settings");
		assertFalse(PicoFinance.settings.loadImages);
		Phone.press("Back");
		Phone.waitFor("Portfolio");
		Phone.press("Refresh");
		Phone.waitFor("Portfolio");
		assertFalse(Phone.request(38).images);
	}

}
