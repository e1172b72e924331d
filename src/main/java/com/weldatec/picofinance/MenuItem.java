package com.weldatec.picofinance;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A MenuItem represents an item with a kind, a command, a title and a payload.
 */
final class MenuItem {

	public MenuItem(Command command, Item item, byte kind, String group, String label) {
		this.kind = kind;
		this.command = command;
		this.title = label;
		this.payload = group; 
	}
	
	public MenuItem(Command command, Item item, byte kind, ItemSpec payload) {
		this.kind = kind;
		this.command = null;
		this.title = null;
		this.payload = payload;
	}

	public byte kind;
	public byte flags;
	public Command command;
	public String title;
	public Object payload;
}
