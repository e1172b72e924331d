package com.weldatec.picofinance;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * A screen represents a form for the PicoFinance application
 * with all its content.
 */
final class Screen {

	protected Form form;
	protected Vector items;
	protected Vector rows;
	protected Vector animators;
	protected String title;
	protected byte kind;
	protected boolean visible;
	protected byte layout;

	public Screen(String title, String layoutName, byte kind, boolean visible, byte layout) {
		this.form = new Form(title);
		this.items = new Vector();
		this.rows = new Vector();
		this.animators = new Vector();
		this.title = layoutName;
		this.kind = kind;
		this.visible = visible;
		this.layout = layout;
	}

	public final void stopAnimators() {
		if (animators != null) {
			final int n = animators.size();
			for (int i = 0; i < n; ++i) {
				final FrameAnimator animator = (FrameAnimator) animators.elementAt(i);
				animator.stopAnimation();
			}
			animators = null;
		}
	}

}
