package com.weldatec.picofinance;

/**
 * The Link class pairs the name of a link with an optional href
 * and a position.
 */
final class Link {
	
	String name;
	String href;
	int position;
	String cache;

	public Link(String name, String href, int position) {
		this.name = name;
		this.href = href;
		this.position = position;
		this.cache = null;
	}

	/**
	 * Returns the href, or the name when the href is missing or empty.
	 * 
	 * @return the url of this link.
	 */
	public final String getUrl() {
		return (href == null || href.length() == 0) ? name : href;
	}

}
