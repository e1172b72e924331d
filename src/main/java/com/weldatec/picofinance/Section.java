package com.weldatec.picofinance;

import java.util.Vector;

/**
 * A Section groups a label and its items under a running index.
 */
final class Section {

	/**
	 * Section index.
	 */
	protected int index;

	/**
	 * Whether this section is enabled.
	 */
	protected boolean enabled;

	/**
	 * The section label.
	 */
	protected String label;

	/**
	 * Vector of items in this section.
	 */
	protected Vector items;

	public Section() {
		this.index = PicoFinance.reloadCount++;
		this.label = null;
		this.items = new Vector();
		this.enabled = false;
	}

}
