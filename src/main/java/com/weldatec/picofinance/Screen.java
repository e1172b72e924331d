/*
 * Keeps one form with vectors for its sections, menu items and frame animators, plus the URL, mode
 * and image options it was built with.
 */
package com.weldatec.picofinance;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * A screen represents a form for the PicoFinance application
 * with all its content.
 */
final class Screen {

	protected Form form;
	protected Vector sections;
	protected Vector menuItems;
	protected Vector animations;
	protected String url;
	protected byte mode;
	protected boolean loadImages;
	protected byte imageMode;

	public Screen(String title, String url, byte mode, boolean loadImages, byte imageMode) {
		this.form = new Form(title);
		this.sections = new Vector();
		this.menuItems = new Vector();
		this.animations = new Vector();
		this.url = url;
		this.mode = mode;
		this.loadImages = loadImages;
		this.imageMode = imageMode;
	}

	/**
	 * Stopping only sets each animator's flag, so its thread ends after its current frame delay;
	 * animations is then null, so later calls do nothing.
	 */
	public final void release() {
		if (animations != null) {
			final int n = animations.size();
			for (int i = 0; i < n; ++i) {
				final FrameAnimator animator = (FrameAnimator) animations.elementAt(i);
				animator.stopAnimation();
			}
			animations = null;
		}
	}

}
