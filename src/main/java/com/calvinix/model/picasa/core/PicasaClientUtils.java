package com.calvinix.model.picasa.core;

public class PicasaClientUtils {

	/**
	 * True for null and for the empty string; blanks count as text.
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
