/*
 * Maps a Gson user object whose text sits in its "$t" member.
 */
package com.calvinix.model.picasa;

import com.google.gson.annotations.SerializedName;

public class PicasaUser 
{

	@SerializedName("$t")
	public String user;

}
