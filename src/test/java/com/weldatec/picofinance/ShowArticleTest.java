/*
 * Feeds the app a hand-built article page through a small local server. It checks how the app
 * shows fields and links that lie outside any form, and text whose stream ends early. It then
 * checks that a lone submit sends only its own value.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ShowArticleTest {

	/**
	 * Request bodies in arrival order, filled by the server thread.
	 */
	private final Vector<String> bodies = new Vector<String>();

	/** A server that answers each request with the next reply and ends the stream there. */
	private String serve(final byte[]... replies) throws Exception {
		// Port 0 lets the system pick a free port.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					for (byte[] reply : replies) {
						Socket s = server.accept();
						bodies.add(Phone.readRequest(s));
						// No Content-Length is sent, so each reply ends only when the socket
						// closes.
						s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
						s.getOutputStream().write(reply);
						s.close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	@Test
	public void pageFromAStreamThatEndsEarlyIsUsable() throws Exception {
		Phone.start();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(page);
		// Each message starts with a type byte, as PicoProxy writes them: 5 title, 11 form field,
		// 4 link, 1 text.
		out.writeByte(5);						// title
		out.writeUTF("Rules");
		out.writeByte(11);						// hidden field outside a form
		// Field kind 4 is a hidden field: its name, its value and an empty string.
		out.writeByte(4);
		out.writeUTF("a");
		out.writeUTF("1");
		out.writeUTF("");
		out.writeByte(11);						// submit outside a form
		// Kind 3 is a submit: a flag, its label, a size, an empty value, its name and an empty
		// form action.
		out.writeByte(3);
		out.writeBoolean(false);
		out.writeUTF("go");
		out.writeInt(0);
		out.writeUTF("");
		out.writeUTF("Go");
		out.writeUTF("");
		out.writeByte(4);						// link text with line breaks
		out.writeBoolean(false);
		out.writeUTF("\nSpaced link\n");
		out.writeUTF("http://rules.example/next.html");
		// Two zero bytes: the style and the byte after it.
		out.writeShort(0);
		out.writeByte(4);						// mailto link
		out.writeBoolean(false);
		out.writeUTF("mail us");
		out.writeUTF("mailto:us@rules.example");
		out.writeShort(0);
		out.writeByte(1);						// text whose string ends early
		out.writeShort(0);
		// A UTF length of 40 with only six bytes after it, so the stream ends inside the string.
		out.writeShort(40);
		out.writeBytes("cut sh");
		// The second, empty reply answers the submit.
		PicoFinance.serverAddress = serve(page.toByteArray(), new byte[0]);

		List settings = Phone.settings(5);
		Form rules = Phone.page("Rules");
		assertNull(rules.getTicker());
		assertNull(Phone.command(rules, "Stop"));
		assertEquals("go\nSpaced link\nmail us\n", Phone.text(rules));
		assertNotNull(Phone.command(Phone.item("Spaced link"), "Select link"));
		assertNull(Phone.command(Phone.item("mail us"), "Select link"));

		// the submit outside a form sends only its own section
		Phone.press(Phone.item("go"), "Submit");
		Phone.waitFor("http://proxy.vendor.example/app/3.5/credit.html?Go=go");
		// Index 1 is the submit's request; its URL holds Go=go but not the hidden a=1.
		assertTrue(bodies.get(1).contains("credit.html?Go=go"));
		Phone.press("Back");
		Phone.waitFor("Rules");
		Phone.press("Back");
		// Two presses of Back lead to the very Settings list shown before.
		assertSame(settings, Phone.waitFor("Settings"));
	}

}
