package com.calvinix.model.picasa.model;

/**
 * Base of the Atom entry types (albums, photos, tags). The subclasses map the elements they read.
 */
public class Entry {
}
