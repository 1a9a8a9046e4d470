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
      if (dialog.game != null)
      {
         // Any showing dialog is closed before the game is saved and the activity finishes.
         if (dialog.activeDialog != null && dialog.activeDialog.isShowing())
            dialog.activeDialog.dismiss();
         ((GameScreen) dialog.game).saveGame();
         dialog.finish();
      }
   }
}
