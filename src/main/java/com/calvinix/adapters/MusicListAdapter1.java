/*
 * Lists music entries and groups them into sections by description, showing a header above the
 * first row of each group. The constructor maps each distinct description to the lowest index
 * where it appears and builds a sorted array of the non-null descriptions. getView compares a
 * row's index with that map to decide header visibility. getPositionForSection turns a section
 * number into its first row. Each group is contiguous, with one header, only when the entries are
 * already ordered by description.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Provides access to underlying file based music model.
 *
 */
public class MusicListAdapter1 extends BaseAdapter {

    /**
     * Copies four fields out of a MediaItem at construction, so the row no longer reads the item
     * afterwards.
     */
    public static class Entry
    {
        public String title;
        public int duration;
        public String artist;
        public String description;

        public Entry(MediaItem mi)
        {
            title = mi.getTitle();
            duration = mi.getDuration();
            artist = mi.getCreator();
            description = mi.getDescription();
        }
    }

	private Context c;
	private List<Entry> entries;
	/**
	 * Description mapped to the lowest index where it occurs.
	 */
	HashMap<String,Integer> sectionIndexes;
	String[] sections;

	public MusicListAdapter1(Context c, List<Entry> entries) {
		
		this.c = c;
		this.entries = entries;
		
		sectionIndexes = new HashMap<String,Integer>();
		 
		// Build index from bottom to top, 
		// so letters that shadows others coheres with current sort order
		for (int i = entries.size()-1; i >= 0; i--   ) {
	        try
            {
                sectionIndexes.put(entries.get(i).description, i);
            }
	        catch(Exception e)
	        {
	        }
	    }
		 
		//Get keys 
		Set<String> keyset = sectionIndexes.keySet();
		 
		//Move keys and returns a sorted arraylist
		ArrayList<String> keyList = new ArrayList<String>();
		for (String key : keyset) {
			// The null key is skipped so Collections.sort does not throw; that group keeps its
			// index in the map but has no section.
			if ( key != null )
			keyList.add(key);
		}
		Collections.sort(keyList);
		 
		//Move the keys to sections array
		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int index) {
		return entries.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View v;
		if (convertView != null) {
			v = convertView;
		}
		else {
			v = View.inflate(c, R.layout.browse_music_list_single_row, null);
		}

		// Get the nested views
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		iv.setImageBitmap(UIUtils.audioCell);

		TextView title = (TextView) v.findViewById(R.id.title);
		TextView artist = (TextView) v.findViewById(R.id.artist);
		TextView desc = (TextView) v.findViewById(R.id.description);
		TextView duration = (TextView) v.findViewById(R.id.duration);
		TextView header = (TextView) v.findViewById(R.id.header);

		// Fill fields with data
		Entry e = (Entry) entries.get(index);
		title.setText(e.title);
		artist.setText(e.artist);
		desc.setText(e.description);
		// Shows the duration as minutes and zero-padded seconds, e.g. 61 gives "1:01".
		duration.setText(e.duration/60 + ":"+String.format( "%02d", e.duration % 60));
		header.setText(e.description);

		// Show or hide header
		header.setVisibility((index == sectionIndexes.get(entries.get(index).description)) ? View.VISIBLE
				: View.GONE);

		return v;
	}

	/**
	 * Looks up the first row of the section's description; with sections ["Jazz", "Rock"], section
	 * 1 returns the lowest index whose description is "Rock".
	 */
	public int getPositionForSection(int section) {
		return sectionIndexes.get(sections[section]);
	}

	public int getSectionForPosition(int position) {
			return 0;
	}

	public Object[] getSections() {
			return sections;
	}
}
