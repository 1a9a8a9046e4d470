/*
 * Dialog button handler that quits the game: it closes any open game-over dialog, saves through
 * GameScreen.saveGame, then finishes the activity.
 */
package com.branora.brainball.android;

import android.content.DialogInterface;

import app.game.board.GameScreen;

class QuitGameListener implements DialogInterface.OnClickListener
{
   final MainActivity activity;

   QuitGameListener(MainActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface d, int which)
   {
      // With no game listener set, the click does nothing and the activity stays open.
      if (activity.gameListener != null)
      {
         if (activity.gameOverDialog != null && activity.gameOverDialog.isShowing())
            activity.gameOverDialog.dismiss();
         ((GameScreen) activity.gameListener).saveGame();
         activity.finish();
      }
   }
}
