package com.branora.brainball.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store's list of this maker's apps; the web store page is the fallback, as in
 * RateOpenStoreListener.
 */
final class OpenMoreAppsListener implements DialogInterface.OnClickListener
{
   final Context context;

   OpenMoreAppsListener(Context context)
   {
      this.context = context;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      // The maker's name is the second part of the package name.
      String query = "search?q=pub:" + context.getPackageName().split("\\.")[1];
      try
      {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
      }
      catch (ActivityNotFoundException anf)
      {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("https://play.google.com/store/" + query)));
      }
   }
}
