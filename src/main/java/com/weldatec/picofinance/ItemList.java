package com.weldatec.picofinance;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A plain List used by the PicoFinance Midlet.
 */
final class ItemList extends List {
	
	/**
	 * Create the List item.
	 */
	public ItemList(String title, int type) {
		super(title, type);
	}

	/**
	 * Append an element and return its index.
	 */
    public int append(String stringPart, Image imagePart) {
		// This only passes the call through to List. Unlike FontChoiceGroup, it applies no custom
		// font.
		return super.append(stringPart, imagePart);
     }

}
