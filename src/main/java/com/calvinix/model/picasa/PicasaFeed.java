/*
 * Top-level wrapper whose single feed field holds the parsed Feed.
 */
package com.calvinix.model.picasa;

public class PicasaFeed 
{

	public Feed feed;
	
}
