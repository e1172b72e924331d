package com.weldatec.picofinance;

/**
 * A ByteCallback object accept a byte without returning any values.
 */
public interface ByteCallback {

	/**
	 * This method will be called whenever we have a value for this callback.
	 */
	public void accept(byte b);
	
}
