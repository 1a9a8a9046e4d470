package com.branora.brainball.android;

import android.content.DialogInterface;

import app.game.board.GameScreen;

class QuitGameListener implements DialogInterface.OnClickListener
{
   final MainActivity dialog;

   QuitGameListener(MainActivity dialog)
   {
      this.dialog = dialog;
   }

   @Override
   public void onClick(DialogInterface d, int which)
   {
      // Without a game, nothing is saved and the activity stays open.
      if (dialog.gameListener != null)
      {
         // Any showing dialog is closed before the game is saved and the activity finishes.
         if (dialog.gameOverDialog != null && dialog.gameOverDialog.isShowing())
            dialog.gameOverDialog.dismiss();
         ((GameScreen) dialog.gameListener).saveGame();
         dialog.finish();
      }
   }
}
