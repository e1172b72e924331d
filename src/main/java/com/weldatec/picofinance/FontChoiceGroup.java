package com.weldatec.picofinance;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * A ChoiceGroup that applies the custom font to appended elements.
 */
final class FontChoiceGroup extends ChoiceGroup {
	
	/**
	 * Create the choice group; the images are not used.
	 */
	public FontChoiceGroup(String title, int type, String[] texts, Image[] images) {
		super(title, type, texts, null);
	}
	
	/**
	 * Create an empty choice group without a label.
	 */
	public FontChoiceGroup(String title, int type) {
		super(null, type);
	}

	/**
	 * Append an element and apply the base font when the settings ask for it.
	 */
    public int append(String stringPart, Image imagePart) {
		// The custom font is applied only when bit 0 of displayFlags is clear and bit 0 of
		// fontFlags is set. Otherwise the element keeps the default font.
		int r = super.append(stringPart, imagePart);
		if ((PicoFinance.settings.displayFlags & 1) == 0
		 && (PicoFinance.settings.fontFlags & 1) == 1)
			setFont(r, PicoFinance.baseFont);
		return r;
     }

}
