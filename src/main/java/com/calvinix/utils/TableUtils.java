/*
 * Builds list rows in code for the app's tables. createRow makes a clickable row with an optional
 * square icon, a bold one-line title and a grey ">" marker. createMSRow makes a row for a DIDL
 * item: a type-based icon, then a block with title, creation date, size and MIME type, then the
 * duration on the right. Each of these details comes from the item's first resource and is left
 * blank when it cannot be read. updateVPStatusView sets a badge's text and background from the
 * viewing history.
 */
package com.calvinix.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.code.microlog4android.Level;
import com.calvinix.R;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.model.videopodcast.Content;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

public class TableUtils {
	
	private static final Class<TableUtils> clazz = TableUtils.class;
	
	/**
	 * Every margin, padding and icon size in this class passes through this wrapper around
	 * UIUtils.dip.
	 */
	private static int dip(float pixels){
		return UIUtils.dip(pixels);
	}
	
	/**
	 * Creates a row used in common lists
	 * @param c Context
	 * @param text text for row
	 * @param listener call to access content
	 * @param iv Imageview
	 * @return TableRow
	 */
	public static TableRow createRow(Context c, String text, View.OnClickListener listener,  ImageView iv){
		TableRow tr = new TableRow(c);
		tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

		//  Image
		if(iv!= null){
			// The icon gets a fixed 50 by 50 cell with side margins. When iv is null, the row
			// starts directly with the title.
			TableRow.LayoutParams lp = new TableRow.LayoutParams(dip(50),dip(50));
			lp.setMargins(dip(5), 0, dip(5), 0);
			tr.addView(iv,lp);
		}

		tr.setOnClickListener(listener);
		tr.setGravity(Gravity.CENTER_VERTICAL);

		//  Title
		TextView titleText = new TextView(c);
		titleText.setText(text);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setSingleLine();
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,19);
		titleText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT));
		titleText.setGravity(Gravity.CENTER_VERTICAL);
		titleText.setPadding(dip(10), dip(8), dip(10), dip(8));
		tr.addView(titleText);

		// Right Text
		TextView rightText = new TextView(c);
		rightText.setText(">");
		rightText.setSingleLine();
		rightText.setTypeface(Typeface.DEFAULT_BOLD);
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
		rightText.setTextColor(Color.GRAY);
		rightText.setPadding(dip(8), 0, dip(15), 0);
		// The ">" marker is decoration centred in its cell; clicks go to the listener set on the
		// whole row.
		rightText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
		rightText.setGravity(Gravity.CENTER);
		tr.addView(rightText);

		return tr;
	}
	
	/**
	 * Creates a row that contains an ImageView, a RelativeLayout with title, creation date,
	 * size and type texts, and a duration text.
	 * @param c
	 * @param item
	 * @param iv
	 * @param listener
	 * @return TableRow
	 */
	public static TableRow createMSRow(Context c, Item item, ImageView iv, View.OnClickListener listener) {

		// Each detail starts empty and is filled in its own try block, so one unreadable field
		// blanks only that text and never stops the row from being built.
		String size = "";
		String duration = "";
		String type = "";
		String created = "";
		
		try{
			// Bytes are divided by 1048576 and formatted to two decimals in the default locale.
			// For example, 5242880 bytes gives 5.0, shown as "Size: 5.00MB". A missing resource or
			// size leaves the string empty.
			size = "Size: " + String.format("%.2f", new Double(item.getFirstResource().getSize().longValue())/1048576) + "MB"; // Convert it to 2decimal point			
		} catch (Exception e ) {
		};
		try{
			String dur = item.getFirstResource().getDuration();	// ex: 00:02:40.000
			// For "00:02:40.000", lastIndexOf finds the dot at index 8, and substring(0, 8) gives
			// "00:02:40". A duration without a dot gets index -1, so substring throws and duration
			// stays empty.
			duration = dur.substring(0, dur.lastIndexOf("."));	// ex: 00:02:40
		} catch (Exception e ) {
		};
		try{
			// Any null link in the resource, protocol info or MIME type chain throws and leaves
			// type empty.
			type =  item.getFirstResource().getProtocolInfo().getContentFormatMimeType().toString();	    // ex: image/jpeg

		} catch (Exception e ) {
		};
		try{
			SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdfOut = new SimpleDateFormat("MM/dd/yyyy");

			// The date is read as yyyy-MM-dd and rewritten as MM/dd/yyyy. The trailing spaces
			// separate it from the size text placed to its right. If several "date" properties
			// exist, the last one wins, and a value that fails to parse stops the loop.
			for(DIDLObject.Property property : item.getProperties()){
				if(property.getDescriptorName().equals("date")){
					Date date = sdfIn.parse((String)property.getValue());
					created = "Created: "+ sdfOut.format(date) + "    ";
				}
			}

		} catch (Exception e) {
			// Only this block logs its failure; the other three drop theirs silently.
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
		};
		TableRow tr = new TableRow(c);
		tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		tr.setGravity(Gravity.CENTER);

		// Image
		if(item instanceof AudioItem){
			iv.setImageBitmap(UIUtils.audioCell);
		}else if(item instanceof VideoItem){
			iv.setImageBitmap(UIUtils.videoCell);
		}else if(item instanceof ImageItem){
			iv.setImageBitmap(UIUtils.photoCell);
		}
		TableRow.LayoutParams lp;
		lp = new TableRow.LayoutParams(dip(70), dip(70));
	    lp.setMargins(dip(5), 0, dip(5), 0);
	    iv.setAdjustViewBounds(true);
	    tr.addView(iv, lp);

		RelativeLayout rl = new RelativeLayout(c);

		// Text 1
		TextView titleText = new TextView(c);
		titleText.setText(item.getTitle());
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setLines(2);
		titleText.setSingleLine(false);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		titleText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT ));
		// The ids 4001 to 4004 let the RelativeLayout rules below refer to sibling views, so they
		// must stay distinct within this layout.
		titleText.setId(4001);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addView(titleText, rlp);

		// Text 2
		TextView createdText = new TextView(c);
		createdText.setText(created);
		createdText.setEllipsize(TextUtils.TruncateAt.END);
		createdText.setSingleLine();
		createdText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
		createdText.setTypeface(Typeface.DEFAULT_BOLD);
		createdText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT ));
		createdText.setId(4002);

		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Created sits below the title. Size is below the title and right of created, so both
		// share one line. Type goes below size.
		rlp1.addRule(RelativeLayout.BELOW, titleText.getId());
		rl.addView(createdText, rlp1);

		// Text 3
		TextView sizeText = new TextView(c);
		sizeText.setText(size);
		sizeText.setEllipsize(TextUtils.TruncateAt.END);
		sizeText.setSingleLine();
		sizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
		sizeText.setTypeface(Typeface.DEFAULT_BOLD);
		sizeText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT ));
		sizeText.setId(4003);

		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp2.addRule(RelativeLayout.BELOW, titleText.getId());
		rlp2.addRule(RelativeLayout.RIGHT_OF, createdText.getId());
		rl.addView(sizeText, rlp2);

		// Text 4
		TextView typeText = new TextView(c);
		typeText.setText(type);
		typeText.setEllipsize(TextUtils.TruncateAt.END);
		typeText.setSingleLine();
		typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
		typeText.setTypeface(Typeface.DEFAULT_BOLD);
		typeText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT ));
		typeText.setId(4004);

		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp3.addRule(RelativeLayout.BELOW, sizeText.getId());
		rl.addView(typeText, rlp3);

		lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
		lp.setMargins(dip(2), dip(2), dip(2),dip(2));
		tr.addView(rl, lp);


		// Duration
		TextView timeText = new TextView(c);

		if(item instanceof ImageItem){	// don't set it if working with ImageItems (photos)
			// The invisible view keeps its space, so photo rows keep the same layout as other rows.
			timeText.setVisibility(View.INVISIBLE);
		}else{
			timeText.setText(duration);
		}
		timeText.setEllipsize(TextUtils.TruncateAt.END);
		timeText.setSingleLine();
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
		timeText.setTypeface(Typeface.DEFAULT_BOLD);
		// The duration fills the rest of the row and is drawn at the bottom of its cell.
		timeText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
		timeText.setGravity(Gravity.BOTTOM);
		tr.addView(timeText);

		// Listener
		tr.setOnClickListener(listener);

		return tr;
	}
	/**
	 * Sets Videopodcast Status View depending content watch history
	 * @param unplayedText TextView
	 * @param content
	 */
	public static void updateVPStatusView(TextView unplayedText, Content content) {
		// The "new" check comes first, so a new item shows that badge even though it is also
		// unwatched. A watched item clears both text and background, removing any badge the view
		// showed before.
		if(VPHistory.isNew(content)){
			unplayedText.setText(CommonUtils.getStringFromRes("TUNew"));
			unplayedText.setBackgroundResource(R.drawable.ui_rounded_green);
		} else if(!VPHistory.isWatched(content.getId())){
			unplayedText.setText(CommonUtils.getStringFromRes("TUUnplayed"));
			unplayedText.setBackgroundColor(Color.rgb(79, 192, 30));
		} else{
			unplayedText.setText("");
			unplayedText.setBackgroundColor(Color.TRANSPARENT);
		}
	}
		
}
