package app.game.board;

import anim.core.TickListener;
import anim.core.TimerEvent;

class TickStartListener implements TickListener
{
   final GameScreen g;

   TickStartListener(GameScreen screen)
   {
      g = screen;
   }

   @Override
   public void onTick(int tick, TimerEvent sender)
   {
      // Unlike its sibling listeners, this checks no flag and acts on every tick.
      g.startClearing(true);
   }
}
