/*
 * Field names, including gphoto$albumid, match the JSON keys exactly.
 */
package com.calvinix.model.picasa;

import java.util.ArrayList;

public class Entry 
{
	
	public ArrayList<PicasaAuthor> author;
	public PicasaAlbumId gphoto$albumid;
	public PicasaId id;
	public PicasaTitle title;
	public PicasaContent content;

}
