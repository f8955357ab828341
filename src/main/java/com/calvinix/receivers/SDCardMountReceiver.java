/*
 * Keeps CommonUtils.isMounted in step with media broadcasts and tells the main activity's handler
 * when it flips.
 */
package com.calvinix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

public class SDCardMountReceiver extends BroadcastReceiver
{
   private static final Class<?> clazz = SDCardMountReceiver.class;

   @Override
   public void onReceive( Context context, Intent intent )
   {
      // Any action other than ACTION_MEDIA_MOUNTED is read as unmounted.
      boolean now = intent.getAction().equals(
            Intent.ACTION_MEDIA_MOUNTED);
      if ( CommonUtils.isMounted != now )
      {
         CommonUtils.isMounted = now;
         
         LoggerWrap.getLogger(clazz).info("Changed sd card state, is mounted: " + now);
         
         // Sends code 10 for mounted and 11 for unmounted, and only when the state changes.
         if (MainTabActivity.handler != null)
            MainTabActivity.handler.sendEmptyMessage(now ? 10 : 11);
      }
   }

}
