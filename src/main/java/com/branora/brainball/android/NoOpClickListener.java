/*
 * Dialog button handler that ignores the click; the dialog closes itself.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
   }
}
