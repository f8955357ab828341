/*
 * Plays one video from a playlist that start stores in static fields before launching the
 * activity. onCreate adds the chosen item to the user history, then either resolves a YouTube
 * stream URL asynchronously or plays a file path or URL in a VideoView at once. start must run
 * before onCreate, because onCreate reads playList and videoIndex; onDestroy clears playList.
 */
package com.calvinix.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import at.huber.youtubeExtractor.YouTubeUriExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.calvinix.R;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.model.MediaItem;
import com.calvinix.model.youtube.YouTubeData;
import com.calvinix.model.youtube.YouTubeModule;
import com.calvinix.network.PlaybackController;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.List;

public class VideoPlayerActivity extends Activity{
   /**
    * Static, so the list reaches the new activity without going through the Intent; it is set in
    * start and cleared in onDestroy.
    */
   private static List<MediaItem> playList;
   private static int videoIndex;
   private final static Class<?> clazz = VideoPlayerActivity.class; 
   private VideoView vv = null;
   ViewGroup vvContainer = null;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.videoplayer);
      
      vvContainer = (ViewGroup) findViewById(R.id.videoViewContainer);
      
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      lp.gravity = Gravity.CENTER;
      
      try{
         // A null playList throws here; the exception is printed and playback is still attempted
         // below.
         MediaItem mi = playList.get(videoIndex);
         UserHistory.addToHistory(mi);
         if(mi.getAppType() == MediaItem.AppType.VIDEO_PODCAST)
            VPHistory.addVPHistoryItem(mi);
      }
      catch(NullPointerException ex){
         ex.printStackTrace();
      }
      
      try {
         vv = new VideoView(this);
         // The view is created and added before anything that can fail, so the catch block below
         // can still use vv.
         vvContainer.addView(vv,lp);
         MediaItem mi = playList.get(videoIndex);
         if (mi.getAppType() == MediaItem.AppType.YOUTUBE) {
            generateUrlAndPlayYoutubeVideo(mi);
         } 
         else{				
            String path;
            // Items other than device files go through PlaybackController.processUrl, with the
            // last flag set only for SAMBA items; device items use the redirection target of their
            // URI.
            if(mi.getAppType() != MediaItem.AppType.DEVICE)
               path = PlaybackController.processUrl(mi,false,mi.getAppType() == MediaItem.AppType.SAMBA);
            else
               path = IOUtils.getRedirectionTarget(mi.getURI());
            LoggerWrap.getLogger(clazz).info("Video player content path: "+path);
            vv.setVideoPath(path);
            vv.setMediaController(new MediaController(this));
            vv.requestFocus();
            vv.start();
         }

      } catch (Exception e) {
         // On failure the player still gets its controls and focus, but no video is started.
         vv.setMediaController(new MediaController(this));
         vv.requestFocus();
         e.printStackTrace();
      }
   }
   
	public void generateUrlAndPlayYoutubeVideo(final MediaItem mi) {
		final String youtubeLink = "http://youtube.com/watch?v="+ mi.getYoutubeId(); 
		YouTubeUriExtractor ytEx = new YouTubeUriExtractor(this) {
			@Override
			public void onUrisAvailable(String videoId, String videoTitle,
					SparseArray<YtFile> ytFiles) {
					// Only the first of the best-ranked URLs is played; if none are returned,
					// nothing plays and the view stays empty.
					List<YouTubeData.YoutubeUrl> playableUrls = YouTubeModule.getBestVideoUrl(IOUtils.asList(ytFiles));
					if (playableUrls != null && playableUrls.size() > 0) {
						String url = playableUrls.get(0).url;
						// The resolved stream URL is stored back on the item.
						mi.setURI(url);
						Log.v("Youtube", "Video url : "+url);
						vv.setVideoURI(Uri.parse(url));
	               vv.setMediaController(new MediaController(VideoPlayerActivity.this));
	               vv.requestFocus();
	               vv.start();
					}
					
			}
		};
		// Extraction runs in the background, and playback begins only when onUrisAvailable is
		// called.
		ytEx.execute(youtubeLink);
	}
 
   
   @Override
   public void onDestroy(){
      vvContainer = null;
      vv = null;
      super.onDestroy();
      playList = null;
   }
   
   public static void start(Activity parent, List<MediaItem> playList, int index){
      Intent intent = new Intent(parent, VideoPlayerActivity.class);
      VideoPlayerActivity.playList = playList;
      VideoPlayerActivity.videoIndex = index;
      // The request code 5674 comes back to the parent's onActivityResult when this activity
      // finishes.
      parent.startActivityForResult(intent, 5674);
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }
}
