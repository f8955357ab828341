package com.calvinix.model.google;

/**
 * Fixed set of reason constants, such as CANCELLED or AUTH_EXPIRED, with no fields or methods.
 */
public enum Reason 
{
	
	NEWORK_ERROR,
	AUTH_EXPIRED,
	NO_ITEMS_FOUND,
	ACCESS_CODE_REVOKED,
	AUTH_TOKEN_EXPIRED,
	FSIO_TOKEN_EXPIRED,
	CANCELLED

}
