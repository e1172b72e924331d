package com.weldatec.picofinance;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A MenuItem represents an item with a type, a command, a url and extra data.
 */
final class MenuItem {

	public MenuItem(Command command, Item item, byte kind, String group, String label) {
		this.type = kind;
		this.command = command;
		this.url = label;
		this.extra = group; 
	}
	
	public MenuItem(Command command, Item item, byte kind, ItemSpec payload) {
		this.type = kind;
		this.command = command;
		this.url = null;
		this.extra = payload;
	}

	public byte type;
	public byte options;
	public Command command;
	public String url;
	public Object extra;
}
