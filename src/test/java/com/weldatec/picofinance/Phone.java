package com.weldatec.picofinance;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import picoproxy.PicoProxy;

/**
 * Runs PicoFinance in MicroEmulator's headless mode against the proxy stand-in,
 * and presses what a user presses.
 */
final class Phone {

	static PicoProxy proxy;
	static PicoFinance midlet;
	static final Vector platformRequests = new Vector();
	/**
	 * The screen a command was last pressed on; waitFor skips it so that the screen still showing
	 * before the press is not returned.
	 */
	private static Displayable pressedOn;

	/** Starts the stand-in and the MIDlet, and returns the portfolio. */
	static List start() throws Exception {
		return start(new File("stubs/data"));
	}

	/** The same, with the stand-in answering from this data folder. */
	static List start(File data) throws Exception {
		proxy = new PicoProxy(0, data);
		File jad = File.createTempFile("PicoFinance", ".jad");
		jad.deleteOnExit();
		// The JAD only sets the server address, pointing the MIDlet at the local server on its
		// free port.
		Files.write(jad.toPath(), ("PicoFinance-Server: http://127.0.0.1:" + proxy.port() + "\n").getBytes());
		// Platform requests arrive as messages; the URL is whatever follows the first colon and
		// the space after it.
		Message.addListener((level, title, text, error) -> platformRequests.addElement(text.substring(text.indexOf(':') + 2)));
		// The system class loader lets the test read the same static PicoFinance fields that the
		// MIDlet uses.
		Headless.main(new String[] { "--appclassloader", "system", PicoFinance.class.getName(), "--propertiesjad", jad.getPath() });
		midlet = (PicoFinance) MIDletBridge.getCurrentMIDlet();
		return waitFor("Portfolio");
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits for a screen with this title other than the one last pressed on. */
	@SuppressWarnings("unchecked")
	static <T extends Displayable> T waitFor(String title) throws InterruptedException {
		// Polls every 20 ms for up to 10 s.
		for (int i = 0; i < 500; i++) {
			Displayable d = current();
			if (d != null && d != pressedOn && title.equals(d.getTitle()))
				return (T) d;
			Thread.sleep(20);
		}
		throw new AssertionError("no screen \"" + title + "\"; the screen is \"" + current().getTitle() + "\"");
	}

	/** Waits for a page with this title to finish loading. */
	static Form page(String title) throws InterruptedException {
		Form form = waitFor(title);
		// A page is still loading while it shows a ticker.
		for (int i = 0; i < 500 && form.getTicker() != null; i++)
			Thread.sleep(20);
		return form;
	}

	/** The command with this label on a screen or an item, or null. */
	static Command command(Object on, String label) throws Exception {
		Vector commands;
		if (on instanceof Item) {
			// Item keeps its commands in private fields; the default command is stored apart from
			// the list, so it is appended.
			Field f = Item.class.getDeclaredField("commands");
			f.setAccessible(true);
			Field d = Item.class.getDeclaredField("defaultCommand");
			d.setAccessible(true);
			// Copied so that appending does not change the item's own vector.
			commands = new Vector((Vector) f.get(on));
			commands.addElement(d.get(on));
		} else {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			commands = (Vector) m.invoke(on);
		}
		// commands is null on a screen without commands, and the default command may be null.
		for (int i = 0; commands != null && i < commands.size(); i++)
			if (commands.elementAt(i) != null && label.equals(((Command) commands.elementAt(i)).getLabel()))
				return (Command) commands.elementAt(i);
		return null;
	}

	/** Presses the command with this label on the current screen. */
	static void press(String label) throws Exception {
		Displayable d = current();
		Command c = command(d, label);
		if (c == null)
			throw new AssertionError("no command " + label + " on \"" + d.getTitle() + "\"");
		// Set before dispatch, so that waitFor cannot return this screen before the press takes
		// effect.
		pressedOn = d;
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d);
	}

	/** Selects an entry of the current list. */
	static void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		pressedOn = list;
		// A list selection is delivered as SELECT_COMMAND, as it is for an implicit list.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
	}

	/** Opens this entry of Settings from the portfolio, and returns the settings list. */
	static List settings(int entry) throws Exception {
		press("Settings");
		List settings = waitFor("Settings");
		select(entry);
		return settings;
	}

	/** Follows a link of the current page to the page with this title. */
	static Form follow(String link, String title) throws Exception {
		press(item(link), "Select link");
		return page(title);
	}

	/** Presses the command with this label on the item of the current form. */
	static void press(Item item, String label) throws Exception {
		// The item's listener is private, so it is called directly, as a key press on the item
		// would call it.
		Field f = Item.class.getDeclaredField("commandListener");
		f.setAccessible(true);
		Command c = command(item, label);
		if (c == null)
			throw new AssertionError("no command " + label + " on the item");
		pressedOn = current();
		((ItemCommandListener) f.get(item)).commandAction(c, item);
	}

	/** The first item of the current form whose text or label is this. */
	static Item item(String text) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// Matches on the label, or on the text of a StringItem such as a link.
			if (text.equals(item.getLabel()) || item instanceof StringItem && text.equals(((StringItem) item).getText()))
				return item;
		}
		throw new AssertionError("no item " + text);
	}

	/** The texts of a form, one line each. */
	static String text(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem)
				text.append(((StringItem) form.get(i)).getText()).append('\n');
		return text.toString();
	}

	/** Reads one HTTP request from a socket, and returns its body. */
	@SuppressWarnings("deprecation")
	static String readRequest(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = 0;
		// The headers end at the first empty line; "content-length:" is 15 characters long.
		for (String line; !(line = in.readLine()).isEmpty();)
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		// Without a Content-Length header, the body is empty.
		byte[] body = new byte[length];
		in.readFully(body);
		return new String(body, "ISO-8859-1");
	}

	/** The last request of this type that the stand-in received. */
	static PicoProxy.Request request(int type) {
		// Searched from the newest, so a repeated type returns its latest request.
		for (int i = proxy.requests.size() - 1; i >= 0; i--)
			if (proxy.requests.get(i).type == type)
				return proxy.requests.get(i);
		throw new AssertionError("no request " + type);
	}

}
