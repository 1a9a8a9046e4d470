/*
 * Runnable that starts the held frame animation when it runs, so the start can be handed to
 * whatever thread or queue runs it later.
 */
package com.branora.brainball.android;

import android.graphics.drawable.AnimationDrawable;

class AnimationStarter implements Runnable
{
   final MainActivity activity;
   final AnimationDrawable frameAnimation;

   AnimationStarter(MainActivity activity, AnimationDrawable frameAnimation)
   {
      this.activity = activity;
      this.frameAnimation = frameAnimation;
   }

   @Override
   public void run()
   {
      frameAnimation.start();
   }
}
