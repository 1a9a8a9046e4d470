package app.game.board;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

class TickAdvanceListener implements TweenCallback
{
   final GameScreen g;

   TickAdvanceListener(GameScreen screen)
   {
      g = screen;
   }

   // Animates the ball to the next cell of its path, or finishes the move at the end of it
   @Override
   public void onEvent(int type, BaseTween<?> source)
   {
      // Ticks that arrive when no move is in progress are ignored.
      if (!g.isMoving)
         return;

      // stepIndex counts down, one cell per tick, from pathCells[stepIndex] to pathCells[stepIndex
      // - 1]; reaching zero completes the move.
      g.stepIndex--;
      if (g.stepIndex > 0)
         g.animateStep(false, g.ballSprite, g.stepDuration,
            g.pathCells[g.stepIndex], g.pathCells[g.stepIndex - 1]);
      else
         g.moveSelectedBall();
   }
}
