/*
 * Shows a white splash screen with title and footer text and an optional logo decoded from the
 * given bytes. The constructor starts a thread that repaints until about two seconds have passed,
 * then calls refreshPortfolio(-1) on the app.
 */
package com.weldatec.picofinance;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This SplashCanvas shows an image when PicoFinance startup.
 */
final class SplashCanvas extends Canvas implements Runnable {
	private Image logo;
	private final PicoFinance app ;

	public SplashCanvas(PicoFinance app, byte[] splash, Displayable back, CommandListener cmdl, Command d) {
		this.app = app;
		// A null, empty or undecodable array leaves logo null, so paint draws only text.
		if (splash != null && splash.length != 0) {
			try {
				logo = Image.createImage(splash, 0, splash.length);
			} catch (Exception ex) {
				logo = null;
			}
		} else {
			logo = null;
		}
		new Thread(this).start();
	}

	public void paint(Graphics gr) {

		// Background Area (fill with White)
		gr.setColor(0xFFFFFF); 
		gr.fillRect(0, 0, getWidth(), getHeight());

		// Text Area (put text in Black)
		gr.setColor(0x000000); 

		Font base = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		gr.setFont(base);
		// Reading the font back keeps the medium font to restore once the large lines are drawn.
		base = gr.getFont();

		Font copyright = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		gr.setFont(copyright);
		gr.drawString("PicoFinance 3.9", getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
		// Raised by one large-font line height so it sits above the address line.
		gr.drawString("Powered by ", getWidth() / 2, getHeight() - gr.getFont().getHeight(), 
					  Graphics.BOTTOM | Graphics.HCENTER);
		gr.drawString("www.acme.example", getWidth() / 2, getHeight(), 
					  Graphics.BOTTOM | Graphics.HCENTER);

		gr.setFont(base);
		if (logo != null) {
			gr.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * This SplashCanvas thread will run and check every now and then 
	 * whether to finish the splash and start the portfolio. 
	 */	
	public void run() {
		Date then = new Date();
		while (true) {
			repaint();
			Date now = new Date();
			// Example: the first pass sees about 0 ms and waits 2000 ms; the next pass normally
			// sees 2000 ms or more and breaks.
			if (now.getTime() - then.getTime() >= 2000)
				break;
			try {
				synchronized (this) {
					wait(2000);
				}
			} catch (Exception ex) {
			}
		}
		app.refreshPortfolio(-1);
	}

}
