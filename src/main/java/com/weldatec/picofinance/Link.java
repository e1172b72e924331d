package com.weldatec.picofinance;

/**
 * The Link class pairs the symbol of a stock with an optional display
 * name, its record id and its ticker text.
 */
final class Link {
	
	String symbol;
	String name;
	int recordId;
	String tickerText;

	public Link(String symbol, String name, int recordId) {
		this.symbol = symbol;
		this.name = name;
		this.recordId = recordId;
		this.tickerText = null;
	}

	/**
	 * Returns the display name, or the symbol when the name is missing or empty.
	 * 
	 * @return the display name of this stock.
	 */
	public final String getDisplayName() {
		// An empty name counts as missing, so a blank stored name still shows the symbol.
		return (name == null || name.length() == 0) ? symbol : name;
	}

}
