/*
 * Shows three pages of details for one video podcast item as a horizontally swipeable gallery,
 * with two arrow labels for stepping between pages. setUp inflates the pages, fills them from a
 * Content and its best file, installs an adapter that hands back those same three views, and wires
 * the arrows. The arrow click handlers and the selection listener share currentIndex and both
 * change the arrows' visibility. The arrow fields stay null until setUp runs, so setUp must come
 * first.
 */
package com.calvinix.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.model.videopodcast.Content;
import com.calvinix.model.videopodcast.ContentFile;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class VPDetailsView extends Gallery{
   private final static Class<?> clazz = VPDetailsView.class; 
   /**
    * Holds the title, description and media-info pages in that order; its length also sets the
    * last page index used by the arrows and the listener.
    */
   private ViewGroup[] screens = new ViewGroup[3];
   TextView leftArrow = null, rightArrow = null;
   int currentIndex=0;

   public VPDetailsView(Context context) {
      super(context);
   }

   public VPDetailsView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public VPDetailsView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }
   
   private void setUpTitleScreen(ViewGroup detailsLayout, Content content){
      ContentFile bestFile = content.getBestFile();
      
      TextView title = (TextView) detailsLayout.findViewById(R.id.titleText);
      title.setText(content.getTitle());
      
      TextView channelValue = (TextView) detailsLayout.findViewById(R.id.channelText);
      channelValue.setText(content.getChannel());
      
      TextView durationValue = (TextView) detailsLayout.findViewById(R.id.durationText);
      durationValue.setText(CommonUtils.getDuration(bestFile.getSeconds()));
      
      TextView dateValue = (TextView) detailsLayout.findViewById(R.id.dateText);
      // With no pattern given, the date uses the default locale's short date and time format.
      SimpleDateFormat sdf = new SimpleDateFormat();
      // A null date makes the formatter throw a NullPointerException, which is caught here so the
      // page shows "Unspecified".
      try{
         dateValue.setText(sdf.format(content.getDate()));
      }
      catch(NullPointerException ex){
         LoggerWrap.getLogger(clazz).warn("Null date");
         dateValue.setText("Unspecified");
      }

   }
   
   private void setUpDescriptionScreen(ViewGroup detailsLayout, String description){
      TextView descValue = (TextView) detailsLayout.findViewById(R.id.descriptionText);
      descValue.setText(description);
   }
   
   private void setUpMediaInfoScreen(ViewGroup detailsLayout, Content content){
      ContentFile bestFile = content.getBestFile();

      TextView filesizeValue = (TextView) detailsLayout.findViewById(R.id.filesizeText);
      // Bytes are divided by 1024*1024 and printed with at most two decimals, e.g. 3500000 bytes
      // gives 3.3378... and shows "3.34MB", while 5242880 gives "5MB".
      String size = new DecimalFormat( "#.##" ).format(bestFile.getSize() / (1024*1024.0) );
      filesizeValue.setText(size+"MB");
      
      TextView resolutionValue = (TextView) detailsLayout.findViewById(R.id.resolutionText);
      resolutionValue.setText(bestFile.getWidth()+"x"+bestFile.getHeight());
      
      TextView bitrateValue = (TextView) detailsLayout.findViewById(R.id.bitrateText);
      // The bitrate is scaled by the same 1024*1024 divisor, so 2097152 shows "2Mb/s".
      String bitrate = new DecimalFormat( "#.##" ).format(bestFile.getBitrate() / (1024*1024.0) );
      bitrateValue.setText(bitrate+"Mb/s");
      
      TextView containerValue = (TextView) detailsLayout.findViewById(R.id.containerText);
      containerValue.setText(bestFile.getContainer());
  
      TextView videoCodecValue = (TextView) detailsLayout.findViewById(R.id.videocodecText);
      videoCodecValue.setText(bestFile.getVideoCodec());

      TextView audioCodecValue = (TextView) detailsLayout.findViewById(R.id.audiocodecText);
      audioCodecValue.setText(bestFile.getAudioCodec());
   }

   private void setUpScrollingArrows(){
      leftArrow.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // On the first page the left click moves nowhere and just hides the left arrow;
            // otherwise it moves one page back with animation.
            if(currentIndex > 0){
               setSelection(--currentIndex,true);
            }else{
               leftArrow.setVisibility(View.INVISIBLE);
            }
            
            // After any left click a next page exists, so the right arrow is always shown again.
            rightArrow.setVisibility(View.VISIBLE);            
         }
      });
      
      rightArrow.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Mirrors the left handler: on the last page (index 2 of 3) the click only hides the
            // right arrow.
            if(currentIndex < screens.length - 1){
               setSelection(++currentIndex,true);
            }else{
               rightArrow.setVisibility(View.INVISIBLE);
            }
            
            leftArrow.setVisibility(View.VISIBLE);
         }
      });
   }
   
   public void setUp(Activity activity, Content content, String description, TextView leftArrow, TextView rightArrow){
      this.leftArrow = leftArrow;
      this.rightArrow = rightArrow;
      
      // Inflating with a null parent leaves each page without layout params from a container; the
      // gallery supplies them when it adds the views.
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      screens[0] = (ViewGroup) inflater.inflate(R.layout.incl_vp_details_1, null);
      screens[1] = (ViewGroup) inflater.inflate(R.layout.incl_vp_details_2, null);
      screens[2] = (ViewGroup) inflater.inflate(R.layout.incl_vp_details_3, null);
      
      setAdapter(new VPDetailsAdapter(screens));
      setOnItemSelectedListener(new OnPageSelectedListener());
      
      setAnimationDuration(500);
      setSpacing(UIUtils.dip(20));
      
      setHorizontalFadingEdgeEnabled(false);
      setVerticalFadingEdgeEnabled(false);

      // Each page is filled after the adapter is set; the adapter keeps the same view objects, so
      // the filled text still shows.
      setUpTitleScreen(screens[0], content);
      setUpDescriptionScreen(screens[1], description);
      setUpMediaInfoScreen(screens[2], content);
      
      setUpScrollingArrows();
   }
   
   private class OnPageSelectedListener implements AdapterView.OnItemSelectedListener{
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Keeps currentIndex in step with swipes, so later arrow clicks start from the page
         // actually on screen.
         currentIndex = position;
         leftArrow.setVisibility(View.VISIBLE);
         rightArrow.setVisibility(View.VISIBLE);
         
         // Both arrows are shown first and then at most one is hidden: the left on page 0, the
         // right on the last page.
         if(position == 0)
            leftArrow.setVisibility(View.INVISIBLE);
         else if(position == screens.length -1)
            rightArrow.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
   }

   public static class VPDetailsAdapter extends BaseAdapter {

      private View[] viewArray;

      public VPDetailsAdapter(View[] viewArray) {
         this.viewArray = viewArray;
      }

      @Override
      public int getCount() {
         return viewArray.length;
      }

      @Override
      public Object getItem(int position) {
         return viewArray[position];
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int index, View convertView, ViewGroup parent) {
         // Always returns the pre-built view for the position and ignores convertView, so the
         // pages are never recycled or rebuilt.
         return viewArray[index];
      }

   }	
}
