package com.branora.brainball.android;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.game.board.GameScreen;

class CheckBoxListener implements CompoundButton.OnCheckedChangeListener
{
   final MainActivity dialog;
   final CheckBox checkBox;

   CheckBoxListener(MainActivity dialog, CheckBox checkBox)
   {
      this.dialog = dialog;
      this.checkBox = checkBox;
   }

   /**
    * Reads the checkbox, not the remember argument. dialog.gameListener must be a GameScreen or the
    * cast throws.
    */
   @Override
   public void onCheckedChanged(CompoundButton v, boolean remember)
   {
      ((GameScreen) dialog.gameListener).setSoundEnabled(checkBox.isChecked());
   }
}
