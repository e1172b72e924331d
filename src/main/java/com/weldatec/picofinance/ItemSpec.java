package com.weldatec.picofinance;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * An ItemSpec is a specification for an item with additional
 * information, such as its data, name, choices and item type. 
 */
final class ItemSpec {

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

	public ItemSpec(byte type, String text, int value) {
		this.type = type;
		this.imageData = null;
		this.item = null;
		this.size = value;
		this.names = null;
		this.values = null;
		this.name = text;
		this.command = null;
	}

	public ItemSpec(byte type, FontChoiceGroup choiceGroup, String[] choices, String[] values) {
		this.type = type;
		this.imageData = null;
		this.item = choiceGroup;
		this.names = choices;
		this.values = values;
		this.name = null;
		this.command = null;
	}

	public ItemSpec(byte type, String text, String value) {
		this.type = type;
		this.imageData = null;
		this.item = null;
		this.value = value;
		this.names = null;
		this.values = null;
		this.name = text;
		this.command = null;
	}

	byte[] imageData;

	byte type;

	Item item;

	String value;
	
	String url;

	String name;

	String[] names;

	String[] values;

	int size;

	Command command;

}
