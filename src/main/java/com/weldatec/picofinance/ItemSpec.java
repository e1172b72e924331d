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
		this.text = null;
		this.data = data;
		this.item = null;
		this.value = 0;
		this.choices = null;
		this.values = null;
		this.name = name;
		this.command = null;
	}

	public ItemSpec(byte type, String text, int value) {
		this.type = type;
		this.text = text;
		this.data = null;
		this.item = null;
		this.value = value;
		this.choices = null;
		this.values = null;
		this.name = null;
		this.command = null;
	}

	public ItemSpec(byte type, FontChoiceGroup choiceGroup, String[] choices, String[] values) {
		this.type = type;
		this.text = null;
		this.data = null;
		this.item = choiceGroup;
		this.choices = choices;
		this.values = values;
		this.name = null;
		this.command = null;
	}

	public ItemSpec(byte type, String text, String url) {
		this.type = type;
		this.text = text;
		this.data = null;
		this.item = null;
		this.url = url;
		this.choices = null;
		this.values = null;
		this.name = null;
		this.command = null;
	}

	byte[] data;

	byte type;

	Item item;

	String text;
	
	String url;

	String name;

	String[] choices;

	String[] values;

	int value;

	Command command;

}
