/*
 * Counts app launches in the apprater preferences. Once enough launches and days have passed and a
 * network is connected, it shows a dialog asking the user to rate the app. The same editor is
 * shared with the dialog's button handlers, which write dontshowrateagain when the user chooses
 * never or rates.
 */
package com.branora.brainball.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import common.ui.DialogShower;

public class RatePrompt
{
   public static void showRateDialogIfNeeded(final Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
      // Once this flag is set, nothing is counted or shown again.
      if (prefs.getBoolean("dontshowrateagain", false))
         return;

      SharedPreferences.Editor editor = prefs.edit();
      // Increment launch counter
      long launch_count = prefs.getLong("launch_count", 0) + 1;
      editor.putLong("launch_count", launch_count);

      // 0 means the first launch time is not recorded yet; the first call stores the current time.
      Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
      if (date_firstLaunch == 0)
      {
         date_firstLaunch = System.currentTimeMillis();
         editor.putLong("date_firstlaunch", date_firstLaunch);
      }

      // Ask after 7 launches and 3 days since the first launch
      if (launch_count >= 7 && System.currentTimeMillis() >= date_firstLaunch + (3 * 24 * 60 * 60 * 1000))
      {
         // For example, the seventh launch four days after the first shows the dialog, while the
         // seventh launch on day two only saves the count and waits.
         if (isNetworkConnected(context))
         {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.rate));
            builder.setMessage(context.getString(R.string.rateinfo1) + context.getString(R.string.app_name)
               + context.getString(R.string.rateinfo2));
            builder.setPositiveButton(context.getString(R.string.rate), new RateOpenStoreListener(context, editor));
            builder.setNeutralButton(context.getString(R.string.ratedeny), new RateNeverListener(editor));
            builder.setNegativeButton(context.getString(R.string.ratelater), new RateLaterListener());
            DialogShower.show(builder.create());
         }
      }
      // Runs whether or not the dialog was shown, so the launch count and first-launch time are
      // saved on every call.
      editor.commit();
   }

   static boolean isNetworkConnected(final Context context)
   {
      ConnectivityManager connectivityManager = (ConnectivityManager) context
         .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = connectivityManager.getActiveNetworkInfo();
      // No active network counts as offline.
      if (info == null)
      {
         return false;
      }
      return info.isConnected();
   }
}
