package com.weldatec.picofinance;

import java.util.Vector;

/**
 * A Section groups a form's action and its items under a running id.
 */
final class Section {

	/**
	 * Section id.
	 */
	protected int id;

	/**
	 * Whether this form is posted.
	 */
	protected boolean post;

	/**
	 * The form action.
	 */
	protected String action;

	/**
	 * Vector of items in this section.
	 */
	protected Vector items;

	public Section() {
		// Ids come from one shared counter, so each new section takes the next number.
		this.id = PicoFinance.nextSectionId++;
		this.action = null;
		this.items = new Vector();
		this.post = false;
	}

}
