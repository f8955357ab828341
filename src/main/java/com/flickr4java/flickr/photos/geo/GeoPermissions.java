package com.flickr4java.flickr.photos.geo;

/**
 * Geoperms
 *
 */
public class GeoPermissions {

	private static final long serialVersionUID = 12;
	/**
	 * Four independent visibility flags that all start false, so a new instance grants geo
	 * visibility to no group until a setter is called.
	 */
	private boolean contact;
	private boolean family;
	private boolean friend;
	/**
	 * Backs isPublic and setPublic; the field cannot be named public because that is a Java
	 * keyword.
	 */
	private boolean pub;
	
	/**
	 * @return Returns the contact.
	 */
	public boolean isContact() {
		return contact;
	}
	/**
	 * @param contact 
	 */
	public void setContact(boolean contact) {
		this.contact = contact;
	}
	/**
	 * @return Returns the family.
	 */
	public boolean isFamily() {
		return family;
	}
	/**
	 * @param family 
	 */
	public void setFamily(boolean family) {
		this.family = family;
	}
	/**
	 * @return Returns the friend.
	 */
	public boolean isFriend() {
		return friend;
	}
	/**
	 * @param friend 
	 */
	public void setFriend(boolean friend) {
		this.friend = friend;
	}
	/**
	 * @return Returns the pub.
	 */
	public boolean isPublic() {
		return pub;
	}
	/**
	 * @param pub 
	 */
	public void setPublic(boolean pub) {
		this.pub = pub;
	}
}
