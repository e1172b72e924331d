package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BrowseTest {

	@Test
	public void pagesShowTextLinksImagesFormsAndMessages() throws Exception {
		Phone.start();
		Phone.settings(5);
		Form credits = Phone.page("Credits");

		// phone and external links go to the platform
		Phone.press(Phone.item("+1 555 0100"), "Phone");
		Phone.press(Phone.item("Visit Acme"), "Select link");
		// Platform requests reach the vector through MicroEmulator's message listener, so the test
		// waits before checking them; the spaces of the shown number are gone from the tel: URL.
		Thread.sleep(200);
		assertTrue(Phone.platformRequests.contains("tel:+15550100"));
		assertTrue(Phone.platformRequests.contains("http://www.acme.example/"));

		// text with styles, titles and suffixes
		Form sample = Phone.follow("Browse the sample page", "Sample page");
		// Each styled run is its own StringItem, so the text joined by Phone.text breaks at every
		// change of style.
		assertTrue(Phone.text(sample).startsWith("Plain,\nbold\n,\nitalic\nand\nbold italic\ntext.\nMessages\n"));

		// an "hl:" link loads the article
		Phone.follow("A headline", "Apple shares climb on strong phone sales");
		// An hl: link sends an empty first field and the article URL as the second, where the news
		// list sends the headline.
		assertEquals("", Phone.request(32).fields.get(0));
		assertEquals("http://news.example/acme/aapl-phones.html", Phone.request(32).fields.get(1));
		Phone.press("Back");
		assertSame(sample, Phone.waitFor("Sample page"));

		// Image > Fullsize, scrolled with the keys; Image > Zoom
		ImageItem photo = null, animated = null;
		// The first image item on the page is taken as the photo and the second as the animated
		// image.
		for (int i = 0; i < sample.size(); i++)
			if (sample.get(i) instanceof ImageItem)
				if (photo == null)
					photo = (ImageItem) sample.get(i);
				else if (animated == null)
					animated = (ImageItem) sample.get(i);
		Phone.press(photo, "Image");
		Phone.waitFor("Image Functions");
		Phone.select(0);
		// Fullsize shows a Canvas once the image is fetched, so this polls for up to 10 seconds
		// (500 × 20 ms).
		for (int i = 0; i < 500 && !(Phone.current() instanceof Canvas); i++)
			Thread.sleep(20);
		Canvas canvas = (Canvas) Phone.current();
		Image shown = Image.createImage(canvas.getWidth(), canvas.getHeight());
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().paint(shown.getGraphics());
		// Reads 41 pixels of the top row before and after KEY_NUM6; since pixels 37 and 40 differ
		// before, finding old pixel 40 at 37 shows that the key scrolled the picture three pixels
		// left.
		int[] before = new int[41], after = new int[41];
		shown.getRGB(before, 0, 41, 0, 0, 41, 1);
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM6);
		Thread.sleep(200);
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().paint(shown.getGraphics());
		shown.getRGB(after, 0, 41, 0, 0, 41, 1);
		assertEquals("http://pico.example/images/photo.png", Phone.request(17).fields.get(0));
		assertNotEquals(before[37], before[40]);
		assertEquals(before[40], after[37]);
		Phone.press("Back");
		Phone.waitFor("Image Functions");
		Phone.select(1);
		Form zoom = Phone.page("Image");
		assertTrue(zoom.get(0) instanceof ImageItem);
		assertEquals("http://pico.example/images/photo.png", Phone.request(49).fields.get(0));
		Phone.press("Back");
		Phone.waitFor("Image Functions");
		Phone.press("Back");
		assertSame(sample, Phone.waitFor("Sample page"));

		// an animated image cycles its frames
		Image frame = animated.getImage();
		// Polls until the item holds a different Image object, which shows that frames are being
		// swapped in.
		for (int i = 0; i < 100 && animated.getImage() == frame; i++)
			Thread.sleep(20);
		assertNotSame(frame, animated.getImage());

		// forms: GET as a page request with the query, POST, and event:// with every form's state
		Item[] fields = new Item[sample.size()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = sample.get(i);
		TextField pin = null;
		// The PIN field is picked out by its maximum size of 8.
		for (Item item : fields)
			if (item instanceof TextField && ((TextField) item).getMaxSize() == 8)
				pin = (TextField) item;
		pin.setString("1234");
		for (Item item : fields)
			if (item instanceof ChoiceGroup && ((ChoiceGroup) item).getString(0).equals("Red"))
				((ChoiceGroup) item).setSelectedIndex(1, true);
		Phone.press(Phone.item("Search"), "Submit");
		Form got = Phone.page("Received");
		// The result page lists the method and action, then each field as name = value in form
		// order, ending with the submit button's go value.
		assertEquals("GET http://pico.example/search.html\nq = acme\npin = 1234\nfrom = sample page\ncolor = blue\n"
				+ "news = daily\nmarket = nyse\ngo = Search\n", Phone.text(got));
		Phone.press("Back");
		Phone.waitFor("Sample page");
		Phone.press(fields[fields.length - 1], "Submit");
		assertEquals("POST http://pico.example/post.html\nnote = hello\n", Phone.text(Phone.page("Received")));
		Phone.press("Back");
		Phone.waitFor("Sample page");
		assertTrue(Phone.text(Phone.follow("Send forms", "Received")).startsWith(
				"Event event://refresh\nForm 1 http://pico.example/search.html\nq = acme\npin = 1234\n"));
		Phone.press("Back");
		Phone.waitFor("Sample page");

		// client id, gauge, alert and open-URL messages
		Phone.press(Phone.item("Messages"), "Select link");
		for (int i = 0; i < 500 && !(Phone.current() instanceof Alert); i++)
			Thread.sleep(20);
		Alert alert = (Alert) Phone.current();
		assertEquals("Notice", alert.getTitle());
		assertEquals("Markets close early today.", alert.getString());
		Phone.press("OK");
		Form messages = Phone.page("Messages");
		// The messages page sets the client id in the shared settings and opens a URL through the
		// platform.
		assertEquals("client-7", PicoFinance.settings.clientId);
		Gauge gauge = (Gauge) Phone.item("Progress");
		assertEquals(4, gauge.getValue());
		assertEquals("This page set the client id and showed an alert.\n", Phone.text(messages));
		assertEquals("http://www.acme.example/open", Phone.platformRequests.lastElement());
	}

}
