/*
 * Mutable holder that pairs a flickr4java Photoset with a bitmap URL, a title and a count. The
 * constructor sets all four values together, and each one can later be replaced on its own through
 * its setter.
 */
package com.calvinix.model.flickr;

import com.flickr4java.flickr.photosets.Photoset;

public class MyPhotosModel 
{
	private String bitmapUrl;
	private String title;
	private int count;
	private Photoset photoset;
	
	public MyPhotosModel(String url, String title, int count, Photoset photoset) 
	{
		this.bitmapUrl = url;
		this.title = title;
		this.count = count;
		this.photoset = photoset;
	}

	public String getBitmapUrl() 
	{
		return bitmapUrl;
	}

	public void setBitmapUrl(String url) 
	{
		this.bitmapUrl = url;
	}

	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public int getCount() 
	{
		return count;
	}

	public void setCount(int count) 
	{
		this.count = count;
	}

	public Photoset getPhotoset() 
	{
		return photoset;
	}

	public void setPhotoset(Photoset photoset) 
	{
		this.photoset = photoset;
	}
}
