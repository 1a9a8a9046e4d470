/*
 * Button handler for rating later; it stores nothing, so the prompt can come back.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;

final class RateLaterListener implements DialogInterface.OnClickListener
{

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
   }
}
