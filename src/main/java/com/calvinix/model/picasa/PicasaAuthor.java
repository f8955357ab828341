/*
 * An author's name, email and gphoto$user, each held in its own type.
 */
package com.calvinix.model.picasa;

public class PicasaAuthor 
{
	
	public PicasaName name;
	public PicasaEmail email;
	public PicasaUser gphoto$user;

}
