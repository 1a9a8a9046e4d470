/*
 * Dialog button handler that does nothing on click; an AlertDialog button closes its dialog
 * itself.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener
{
   final MainActivity activity;

   DialogCancelListener(MainActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {

   }
}
