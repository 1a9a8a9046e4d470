package app.game.board;

import anim.core.TickListener;
import anim.core.TimerEvent;

class TickCheckListener implements TickListener
{
   final GameScreen g;

   TickCheckListener(GameScreen screen)
   {
      g = screen;
   }

   @Override
   public void onTick(int tick, TimerEvent sender)
   {
      // Ticks are ignored unless a refill is in progress.
      if (!g.refilling)
         return;

      g.onBallsSettled();
   }
}
