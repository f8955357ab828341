/*
 * Shows Entry items as rows with a 50dp picture, a bold single-line title and a gray ">" marker,
 * and supports list fast-scroll by the first letter of each title. The constructor scans entries
 * from the end so that each letter ends up mapped to its lowest position, then sorts the letters
 * into the sections array. getView reuses or creates an EntryView, refreshes its title, starts a
 * Picasso load of the entry's imageUrl and records the view by position in entryViews. Section
 * lookups read sectionIndexes through the sorted sections array.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ThumbnailedListAdapter extends BaseAdapter implements SectionIndexer {

  /**
   * The two-argument constructor sets imageUrl to an empty string, which getView treats as having
   * no image.
   */
  public static class Entry {
    public Bitmap pic = null;
    public String title = null;
    public String imageUrl = null;

    public Entry(Bitmap pic, String title) {
      this.pic = pic;
      this.title = title;
      this.imageUrl = "";
    }

    public Entry(Bitmap pic, String title, String imageUrl) {
      this.pic = pic;
      this.title = title;
      this.imageUrl = imageUrl;
    }
  }

  public static class EntryView extends LinearLayout {

    ImageView pic;
    TextView title;

    /**
     * A null or empty title is shown as "No title".
     */
    public void setDataFrom(Entry e) {
      title.setText(TextUtils.isEmpty(e.title) ? "No title" : e.title);
    }

    public void updatePic(Bitmap picBitmap) {
    }

    public EntryView(Context c, Entry e) {
      super(c);

      pic = new ImageView(c);

      // The picture is fixed at 50dp square with weight 0, so it never stretches.
      LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(UIUtils.dip(50),
          UIUtils.dip(50));
      lllp.weight = 0;
      lllp.gravity = Gravity.CENTER_VERTICAL;
      addView(pic, lllp);

      title = new TextView(c);
      title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setGravity(Gravity.CENTER_VERTICAL);
      title.setPadding(UIUtils.dip(6), UIUtils.dip(8),
          UIUtils.dip(6), UIUtils.dip(8));
      title.setEllipsize(TruncateAt.END);
      title.setSingleLine();
      title.setLines(1);

      // Zero width with weight 1 gives the title all the width left between the picture and the
      // arrow; long titles are cut with an ellipsis at the end.
      lllp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
      lllp.weight = 1;
      lllp.gravity = Gravity.CENTER_VERTICAL;
      addView(title, lllp);

      TextView arrow = new TextView(c);
      arrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
      arrow.setTextColor(Color.GRAY);
      arrow.setText(">");
      arrow.setTypeface(Typeface.DEFAULT_BOLD);
      arrow.setGravity(Gravity.RIGHT);
      arrow.setPadding(UIUtils.dip(6), UIUtils.dip(8),
          UIUtils.dip(6), UIUtils.dip(8));
      arrow.setEllipsize(TruncateAt.END);
      arrow.setSingleLine();
      arrow.setLines(1);

      lllp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);
      lllp.weight = 0;
      lllp.gravity = Gravity.CENTER_VERTICAL;
      addView(arrow, lllp);

      // Called last because it needs the title view built above.
      setDataFrom(e);
    }

  }

  private List<Entry> entries = null;
  private HashMap<Integer, EntryView> entryViews = null;
  HashMap<String, Integer> sectionIndexes = null; // stores the positions where sections start
  private Context c = null;
  String[] sections; // sections (that is the first letter of each section)

  public ThumbnailedListAdapter(Context c, List<Entry> entries) {
    this.c = c;
    this.entries = entries;
    this.entryViews = new HashMap<Integer, ThumbnailedListAdapter.EntryView>(entries.size());

    // Create an alphabet Hashmap, each first letter of an option points to the correct position.
    this.sectionIndexes = new HashMap<String, Integer>();
    // Later puts overwrite earlier ones, so going backwards leaves each letter at its first
    // position; e.g. titles "Ant", "Bee", "Axe" at 0, 1, 2 give A→0 and B→1. A null or empty title
    // makes substring throw, and that entry is skipped. Letters are case-sensitive, so "a" and "A"
    // form separate sections.
    for (int i = entries.size() - 1; i >= 0; i--) {
      String letter;
      try {
        letter = entries.get(i).title.substring(0, 1);
        sectionIndexes.put(letter, i);
      } catch (Exception e) {}
    }
    Set<String> keyset = sectionIndexes.keySet();
    ArrayList<String> keyList = new ArrayList<String>();
    for (String key : keyset) {
      keyList.add(key);
    }
    // Natural String order puts uppercase letters before lowercase ones.
    Collections.sort(keyList);

    this.sections = new String[keyList.size()]; // creates an array of the sections
    keyList.toArray(sections); // puts all the sections into the array
  }


  @Override
  public int getCount() {
    return entries.size();
  }

  @Override
  public Object getItem(int pos) {
    return entries.get(pos);
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  @Override
  public View getView(final int pos, View v, ViewGroup vg) {
    EntryView ev;
    if (v != null) {
      ev = (EntryView)v;
      ev.setDataFrom(this.entries.get(pos));
    } else {
      ev = new EntryView(c, this.entries.get(pos));
    }

    String url = entries.get(pos).imageUrl;
    // Picasso rejects an empty path, so an empty URL is passed as null instead.
    Picasso.with(c).load(TextUtils.isEmpty(url) ? null : url).into(ev.pic);

    // Replaces any view previously stored for this position.
    this.entryViews.put(pos, ev);
    return ev;
  }

  public void updateView(int pos) {
  }

  @Override
  public int getPositionForSection(int section) {
    // Maps a section index to its letter, then to the first position that starts with that letter.
    return sectionIndexes.get(sections[section]);
  }

  @Override
  public int getSectionForPosition(int position) {
    // Every position is reported as belonging to the first section.
    return 0;
  }

  @Override
  public Object[] getSections() {
    return sections;
  }

}
