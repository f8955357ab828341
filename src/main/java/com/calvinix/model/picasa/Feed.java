/*
 * A feed's id, user, title and list of entries, named after their JSON keys.
 */
package com.calvinix.model.picasa;

import java.util.ArrayList;

public class Feed 
{
	
	public PicasaBaseId id;
	public PicasaUser gphoto$user;
	public PicasaBaseTitle title;
	public ArrayList<Entry> entry;

}
