/*
 * Button handler that stops future rating prompts by storing dontshowrateagain as true through the
 * given preferences editor.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class RateNeverListener implements DialogInterface.OnClickListener
{
   final SharedPreferences.Editor editor;

   RateNeverListener(SharedPreferences.Editor editor)
   {
      this.editor = editor;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      if (editor != null)
      {
         editor.putBoolean("dontshowrateagain", true);
         // commit writes the value synchronously; a null editor skips the write.
         editor.commit();
      }
   }
}
