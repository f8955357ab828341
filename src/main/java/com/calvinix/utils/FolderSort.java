/*
 * Sorts album entries in place by title, ignoring letter case, and returns the same list object it
 * was given.
 */
package com.calvinix.utils;

import com.calvinix.model.picasa.model.AlbumEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FolderSort { 
	 
	public static ArrayList<AlbumEntry> getSortedList(ArrayList<AlbumEntry> folderList){ 
		// The caller's list is reordered directly. An entry with a null title makes the comparator
		// throw.
		Collections.sort(folderList, new BookComparator()); 
		return folderList; 
	} 
 
	static class BookComparator implements Comparator<AlbumEntry> { 
 
		public int compare(AlbumEntry firstFolder, AlbumEntry secondFolder) { 
 
			String s1 = firstFolder.title.toUpperCase(); 
			String s2 = secondFolder.title.toUpperCase(); 
 
			return s1.compareTo(s2); 
		} 
 
	} 
 
}
