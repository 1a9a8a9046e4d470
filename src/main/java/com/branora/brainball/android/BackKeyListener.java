/*
 * Dialog key handler that asks for the exit dialog when Back is pressed.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener
{
   final MainActivity activity;

   BackKeyListener(MainActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
   {
      // Only the key-down event counts, so one press posts one ExitDialogTask.
      if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
         activity.runOnUiThread(new ExitDialogTask(activity));
      // Returning true consumes every key, so the dialog's own Back handling never runs.
      return true;
   }
}
