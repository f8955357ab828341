/*
 * Tracks the active network type on each connectivity broadcast and notifies the main activity's
 * handler whenever it differs from the stored type.
 */
package com.calvinix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
   private static final Class<?> clazz = ConnectionChangeReceiver.class;
   
   @Override
   public void onReceive( Context context, Intent intent )
   {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

      // -1 stands for no active network, so losing connectivity counts as a change from any
      // network type.
      int now = (activeNetInfo == null) ? -1 : activeNetInfo.getType();
      
      // The cached Wi-Fi interface is dropped on every broadcast, even when the type is unchanged.
      CommonUtils.wifiInterface = null;
      
      // Only a real change is logged and sent; a repeat broadcast for the same type does nothing
      // more.
      if ( CommonUtils.networkType.intValue() != now )
      {
         LoggerWrap.getLogger(clazz).info( "Changed network to " + now );
         
         synchronized (CommonUtils.networkType)
         {
            CommonUtils.networkType = now;
         }
         
         if (MainTabActivity.handler != null)
         {
            // The network type itself is the message code, -1 included.
            MainTabActivity.handler.sendEmptyMessage(now);
         }
      }
   }

}
