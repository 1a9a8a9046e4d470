/*
 * Button handler that opens the app's store page, then stops future rating prompts if a network is
 * connected.
 */
package com.branora.brainball.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

final class RateOpenStoreListener implements DialogInterface.OnClickListener
{
   final Context context;
   final SharedPreferences.Editor editor;

   RateOpenStoreListener(Context context, SharedPreferences.Editor editor)
   {
      this.context = context;
      this.editor = editor;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      try
      {
         // The market scheme needs a store app; without one, ActivityNotFoundException sends the
         // user to the https page instead.
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("market://details?id=" + context.getPackageName())));
      }
      catch (ActivityNotFoundException anf)
      {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
      }
      // Without a connection the flag stays unset, so the prompt can appear again on a later
      // launch.
      if (RatePrompt.isNetworkConnected(context))
      {
         if (editor != null)
         {
            editor.putBoolean("dontshowrateagain", true);
            editor.commit();
         }
      }
   }
}
