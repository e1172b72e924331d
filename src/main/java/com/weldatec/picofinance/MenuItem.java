package com.weldatec.picofinance;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A MenuItem represents an item with a type, a command, a url and extra data.
 */
final class MenuItem {

	/**
	 * extra holds a String here but an ItemSpec in the other constructor, so readers must check
	 * its type before casting.
	 */
	public MenuItem(Command command, Item item, byte type, String extra, String url) {
		this.type = type;
		this.command = command;
		this.url = url;
		this.extra = extra; 
	}
	
	public MenuItem(Command command, Item item, byte type, ItemSpec payload) {
		this.type = type;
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
