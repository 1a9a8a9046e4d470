/*
 * Ad callback that shows the game-over dialog with the scores its task captured once the ad
 * controller calls onDone.
 */
package com.branora.brainball.android;

import core.app.ads.AdController;

class GameOverCallback extends AdController.AdCallback {
  final GameOverTask task;

  GameOverCallback(GameOverTask task) {
    this.task = task;
  }

  @Override
  public void onDone() {
    task.activity.showGameOver(task.score, task.bestScore, task.rank, task.canWatch);
  }
}
