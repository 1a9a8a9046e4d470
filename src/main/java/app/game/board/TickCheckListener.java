/*
 * Tween callback that calls the screen's onBallsSettled when a tween fires.
 */
package app.game.board;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

class TickCheckListener implements TweenCallback
{
   final GameScreen g;

   TickCheckListener(GameScreen screen)
   {
      g = screen;
   }

   @Override
   public void onEvent(int type, BaseTween<?> source)
   {
      // Events that arrive while no refill is under way are ignored.
      if (!g.refilling)
         return;

      g.onBallsSettled();
   }
}
