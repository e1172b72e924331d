/*
 * Opens the audio and video links of the sample page in the media player form and exercises its
 * commands: volume, mute, full screen and stop, along with the page that Back leads to.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class MediaTest {

	/**
	 * Waits up to 5 seconds for the Stop command to appear on the player form, which the test
	 * takes as the player being ready.
	 */
	private static Form open(String link) throws Exception {
		Phone.press(Phone.item(link), "Select link");
		Form player = Phone.waitFor("Acme Media player");
		for (int i = 0; i < 250 && Phone.command(player, "Stop") == null; i++)
			Thread.sleep(20);
		return player;
	}

	@Test
	public void mediaMessageOpensThePlayerWithItsCommands() throws Exception {
		Phone.start();
		assertNotNull(PicoFinance.library);
		Phone.settings(5);
		Phone.page("Credits");
		Form sample = Phone.follow("Browse the sample page", "Sample page");

		Form player = open("Audio");
		Gauge progress = (Gauge) player.get(0);
		assertEquals("Playing", progress.getLabel());
		assertEquals(100, progress.getMaxValue());
		Phone.press("Volume");
		Form volume = Phone.waitFor("Volume");
		assertEquals(10, ((Gauge) volume.get(0)).getValue());
		Phone.press("Back");
		assertSame(player, Phone.waitFor("Acme Media player"));
		// Mute swaps itself for Mute off on the player form.
		Phone.press("Mute");
		assertNull(Phone.command(player, "Mute"));
		assertNotNull(Phone.command(player, "Mute off"));
		// The audio plays to its end, where the gauge label becomes Done and its value reaches the
		// maximum of 100.
		for (int i = 0; i < 250 && !"Done".equals(progress.getLabel()); i++)
			Thread.sleep(20);
		assertEquals("Done", progress.getLabel());
		assertEquals(100, progress.getValue());
		Phone.press("Back");
		// Back from the player shows a page titled with the media URL on the proxy, ending with
		// the player's start and shutdown lines.
		Form page = Phone.waitFor("http://127.0.0.1:" + Phone.proxy.port() + "/media/tone.wav");
		assertTrue(Phone.text(page).endsWith("Starting media player\n\nMedia player shutdown\n\n"));
		Phone.press("Back");
		assertSame(sample, Phone.waitFor("Sample page"));

		// video: the VideoControl's item, Full screen / Normal screen, Stop
		player = open("Video");
		assertEquals("Video", player.get(1).getLabel());
		Phone.press("Full screen");
		assertNotNull(Phone.command(player, "Normal screen"));
		Phone.press("Normal screen");
		assertNotNull(Phone.command(player, "Full screen"));
		Phone.press("Stop");
		assertNull(Phone.command(player, "Stop"));
		Phone.press("Back");
		Phone.waitFor("http://127.0.0.1:" + Phone.proxy.port() + "/media/clip.mpg");
	}

}
