/*
 * Holds one form item's settings: a type byte plus whichever apply of image bytes, a name and
 * size, a choice group with name and value arrays, or a name and value. Fields are package-visible
 * and are read or reassigned directly.
 */
package com.weldatec.picofinance;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * An ItemSpec is a specification for an item with additional
 * information, such as its data, name, choices and item type. 
 */
final class ItemSpec {

	/**
	 * Keeps the array reference as given, without copying it.
	 */
	public ItemSpec(byte type, byte[] data, String name) {
		this.type = type;
		this.imageData = data;
		this.item = null;
		this.size = 0;
		this.names = null;
		this.values = null;
		this.name = name;
		this.command = null;
	}

	public ItemSpec(byte type, String name, int size) {
		this.type = type;
		this.imageData = null;
		this.item = null;
		this.size = size;
		this.names = null;
		this.values = null;
		this.name = name;
		this.command = null;
	}

	/**
	 * size and value keep their defaults here, 0 and null.
	 */
	public ItemSpec(byte type, FontChoiceGroup choiceGroup, String[] names, String[] values) {
		this.type = type;
		this.imageData = null;
		this.item = choiceGroup;
		this.names = names;
		this.values = values;
		this.name = null;
		this.command = null;
	}

	public ItemSpec(byte type, String name, String value) {
		this.type = type;
		this.imageData = null;
		this.item = null;
		this.value = value;
		this.names = null;
		this.values = null;
		this.name = name;
		this.command = null;
	}

	byte[] imageData;

	byte type;

	Item item;

	String value;
	
	/**
	 * No constructor sets url, so it stays null until assigned.
	 */
	String url;

	String name;

	String[] names;

	String[] values;

	int size;

	Command command;

}
