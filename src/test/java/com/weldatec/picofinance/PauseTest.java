/*
 * Pauses the MIDlet, shows another screen, then resumes it and checks that the news list that was
 * current at pause comes back.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	@Test
	public void resumeShowsTheScreenThatWasCurrentAtPause() throws Exception {
		Phone.start();
		Phone.select(3);
		List news = Phone.waitFor("Microsoft News");

		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		// Putting another screen up while paused shows that startApp restores the saved screen,
		// not whatever is current.
		Display.getDisplay(Phone.midlet).setCurrent(new List("Other", List.IMPLICIT));
		Phone.waitFor("Other");
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();

		assertSame(news, Phone.waitFor("Microsoft News"));
		assertEquals(3, Phone.proxy.requests.size());		// resuming sends no request
	}

}
