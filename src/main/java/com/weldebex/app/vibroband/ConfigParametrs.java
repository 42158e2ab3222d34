/*
 * Key strings for stored settings; AudioActivity reads DISPLAY_WHITE and BAYED from shared
 * preferences.
 */
package com.weldebex.app.vibroband;

public class ConfigParametrs {

	public static final String FIRST_RUN = "firstrun";
	public static final String NEW_PRICE = "newprice2";
	public static final String DISPLAY_WHITE = "display_color";
	public static final String BAYED = "bayed";
	
	
}
