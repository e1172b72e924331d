package com.weldatec.picofinance;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This ImageCanvas helps us display any images in our PicoFinance.
 */
public final class ImageCanvas extends Canvas {
	private Image image = null;
	private int offx = 0;
	private int offy = 0;
	private boolean loaded = true;

	/**
	 * If data cannot be decoded, isLoaded returns false and paint draws nothing.
	 */
	public ImageCanvas(Displayable base, byte[] data, String url) {
		try {
			image = Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			loaded = false;
		}
	}

	/**
	 * Test whether the image is loaded.
	 * 
	 * @return true if the image is loaded.
	 */
	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Paint the graphics.
	 * 
	 * @param gr the Graphics from MIDP.
	 */
	public final void paint(Graphics gr) {
		if (image != null) {
			// Clearing to black first means areas the image no longer covers after scrolling are
			// not left stale.
			gr.setColor(0x00000000);
			gr.fillRect(0, 0, getWidth(), getHeight());
			gr.drawImage(image, offx, offy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Handle key-pressed events.
	 * 
	 * @param keyCode the key-pressed code from MIDP.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		// Each key scrolls by 3 pixels. Offsets never go above 0, so the image's top-left corner
		// never moves inside the screen.
		if (gameAction == UP || keyCode == Canvas.KEY_NUM2) {
			if (offy < 0)
				offy += 3;
		} else if (gameAction == LEFT || keyCode == Canvas.KEY_NUM4) {
			if (offx < 0)
				offx += 3;
		} else if (gameAction == RIGHT || keyCode == Canvas.KEY_NUM6) {
			// Scrolling right continues only while the image still extends past the right edge.
			if (image.getWidth() + offx > getWidth())
				offx -= 3;
		} else if (gameAction == DOWN || keyCode == Canvas.KEY_NUM8) {
			if (image.getHeight() + offy > getHeight())
				offy -= 3;
		}
		repaint();
		// serviceRepaints makes the paint finish before returning, so held keys redraw on every
		// repeat.
		serviceRepaints();
	}

	/**
	 * Handle key-repeated events.
	 * 
	 * @param keyCode the key-pressed code from MIDP.
	 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
}
