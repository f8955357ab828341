/*
 * Content source and type, read from keys that match the field names.
 */
package com.calvinix.model.picasa;

public class PicasaContent 
{

	public String src;
	public String type;
	
}
