package com.weldatec.picofinance;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * The frame animator cycles a list of image frames in an ImageItem,
 * waiting the given delay after each frame.
 */
final class FrameAnimator implements Runnable {

	/**
	 * frameDelays must hold a delay in milliseconds for every index of frames, because run reads
	 * both arrays with the same index.
	 */
	int frameCount;
	int[] frameDelays;
	Vector frames = null;
	private Thread thread = null;
	private ImageItem imageItem = null;
	private volatile boolean stopped;

	public FrameAnimator() {
	}

	/**
	 * Create an image item from this FrameAnimator.
	 * 
	 * @return image item.
	 */
	public final ImageItem createImageItem() {
		if (frames == null || frames.size() == 0)
			return null;
		final Image image = (Image)frames.elementAt(0);
		imageItem = new ImageItem(null, image, ImageItem.LAYOUT_DEFAULT, null);
		return imageItem;
	}
	
	public final void startAnimation() {
		thread = new Thread(this);
		// MIN_PRIORITY is 1, so this is 4, just below NORM_PRIORITY (5).
		thread.setPriority(Thread.MIN_PRIORITY + 3);
		stopped = false;
		thread.start();
	}
	
	public final void run() {
		int index = 0;
		while (! stopped) {
			final Image nextImage = (Image) frames.elementAt(index);
			if (nextImage != null) 
				imageItem.setImage(nextImage);
			try {
				Thread.sleep(frameDelays[index]);
			} catch (InterruptedException ex) {
			}
			// After the last frame this wraps back to frame 0, so the cycle repeats until stopped
			// is set.
			index = (index + 1) % frames.size();
		}
	}
	
	public final void stopAnimation() {
		// The thread only checks this flag after each frame delay, so one more delay and frame
		// change may follow this call.
		stopped = true;
	}
	
}
