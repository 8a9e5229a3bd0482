/*
 * Maps currency codes, matched without regard to case, to action icons and display prefixes, and
 * formats a premium's price with that prefix.
 */
package com.norvatix.util;

import com.norvatix.R;
import com.norvatix.data.channel.Channel;

public class CurrencyUtil {

	public static final int getCurrencyActionResource(String currencyCode) {
		
		// Six known codes get their own icon, and any other code falls back to the launch icon.
		// currencyCode must not be null, since it is upper-cased before each comparison.
		return "USD".equals(currencyCode.toUpperCase()) ? R.drawable.action_usd :
			"CAD".equals(currencyCode.toUpperCase()) ? R.drawable.action_cad :
				"GBP".equals(currencyCode.toUpperCase()) ? R.drawable.action_gbp :
					"AUD".equals(currencyCode.toUpperCase()) ? R.drawable.action_aud :
						"EUR".equals(currencyCode.toUpperCase()) ? R.drawable.action_eur :
							"JPY".equals(currencyCode.toUpperCase()) ? R.drawable.action_jpy :
																		R.drawable.action_launch;
	}
	
	public static final String getCurrencyString(Channel.Premium premium) { 
		return new StringBuilder().append(getCurrencySymbol(premium.currency)).append(premium.price).toString();
	}
	
	/**
	 * Returns the upper-cased code for the same six codes and null for any other.
	 */
	public static final String getCurrencySymbol(String currencyCode) {
		
		return "USD".equals(currencyCode.toUpperCase()) ? "USD" :
		"CAD".equals(currencyCode.toUpperCase()) ? "CAD" :
			"GBP".equals(currencyCode.toUpperCase()) ? "GBP" :
				"AUD".equals(currencyCode.toUpperCase()) ? "AUD" :
					"EUR".equals(currencyCode.toUpperCase()) ? "EUR" :
						"JPY".equals(currencyCode.toUpperCase()) ? "JPY" :
																	null; 
	}
	
}
