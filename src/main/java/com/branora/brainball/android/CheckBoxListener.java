package com.branora.brainball.android;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.game.board.GameScreen;

class CheckBoxListener implements CompoundButton.OnCheckedChangeListener
{
   final MainActivity activity;
   final CheckBox checkBox;

   CheckBoxListener(MainActivity activity, CheckBox checkBox)
   {
      this.activity = activity;
      this.checkBox = checkBox;
   }

   /**
    * Reads the checkbox, not the isChecked argument. activity.gameListener must be a GameScreen or
    * the cast throws.
    */
   @Override
   public void onCheckedChanged(CompoundButton v, boolean isChecked)
   {
      ((GameScreen) activity.gameListener).setSoundEnabled(checkBox.isChecked());
   }
}
