/*
 * Shows the exit confirmation on the UI thread. The AlertDialog is built once and stored in the
 * activity's exitDialog field, so later runs reuse it. A copy that is already showing is dismissed
 * first and then shown again through DialogShower.
 */
package com.branora.brainball.android;

import android.app.AlertDialog;

import common.ui.DialogShower;

class ExitDialogTask implements Runnable {
  final MainActivity activity;

  ExitDialogTask(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    if (activity.exitDialog != null && activity.exitDialog.isShowing()) {
      activity.exitDialog.dismiss();
    }

    if (activity.exitDialog == null) {
      activity.exitDialog = new AlertDialog.Builder(activity)
          .setTitle(R.string.exit_title)
          .setMessage(R.string.exit_message)
          .setPositiveButton(R.string.confirm_yes, new QuitGameListener(activity))
          .setNegativeButton(R.string.confirm_no, new DialogDismissListener(activity))
          .create();
    }

    DialogShower.show(activity.exitDialog);
  }
}
