/*
 * Tween callback that turns on the screen's selection effect each time a tween fires, without
 * checking any state.
 */
package app.game.board;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

class TickStartListener implements TweenCallback
{
   final GameScreen g;

   TickStartListener(GameScreen screen)
   {
      g = screen;
   }

   @Override
   public void onEvent(int type, BaseTween<?> source)
   {
      g.showSelectionEffect(true);
   }
}
