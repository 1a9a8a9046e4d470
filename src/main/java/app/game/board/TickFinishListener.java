/*
 * Tween callback that ends a move by calling cancelMove, but only while the screen's clearing flag
 * is set.
 */
package app.game.board;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

class TickFinishListener implements TweenCallback
{
   final GameScreen g;

   TickFinishListener(GameScreen screen)
   {
      g = screen;
   }

   @Override
   public void onEvent(int type, BaseTween<?> source)
   {
      if (!g.clearing)
         return;

      // The flag is reset after the call, so repeat events do nothing.
      g.cancelMove();
      g.clearing = false;
   }
}
