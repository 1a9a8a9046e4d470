/*
 * Dialog button handler that restarts the game by casting the activity's gameListener to
 * GameScreen and calling restartGame.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;

import app.game.board.GameScreen;

class NewGameListener implements DialogInterface.OnClickListener
{
   final MainActivity activity;

   NewGameListener(MainActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface d, int which)
   {
      // When no game exists, the click does nothing.
      if (activity.gameListener != null)
         ((GameScreen) activity.gameListener).restartGame();
   }
}
