package app.game.board;

import anim.core.TickListener;
import anim.core.TimerEvent;

class TickFinishListener implements TickListener
{
   final GameScreen g;

   TickFinishListener(GameScreen screen)
   {
      g = screen;
   }

   @Override
   public void onTick(int tick, TimerEvent sender)
   {
      // Acts once per clearing: the flag is reset after cancelling.
      if (!g.clearing)
         return;

      g.cancelMove();
      g.clearing = false;
   }
}
