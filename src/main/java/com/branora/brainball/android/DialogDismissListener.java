/*
 * Dialog button handler with an empty click action; an AlertDialog button still closes its dialog
 * after the click.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener
{
   final MainActivity activity;

   DialogDismissListener(MainActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {

   }
}
