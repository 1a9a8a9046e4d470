package com.branora.brainball.android;

import android.content.DialogInterface;

import app.game.board.GameScreen;

class ResumeGameListener implements DialogInterface.OnClickListener
{
   final MainActivity dialog;

   ResumeGameListener(MainActivity dialog)
   {
      this.dialog = dialog;
   }

   @Override
   public void onClick(DialogInterface d, int which)
   {
      // When no game exists, the click does nothing.
      if (dialog.gameListener != null)
         ((GameScreen) dialog.gameListener).restartGame();
   }
}
