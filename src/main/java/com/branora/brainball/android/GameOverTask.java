/*
 * Runnable for the UI thread at game over. It holds the scores, has the ad controller show the
 * dialog later through GameOverCallback, and requests the world score right away.
 */
package com.branora.brainball.android;

class GameOverTask implements Runnable {
  final MainActivity activity;
  final int score, bestScore, rank;
  final boolean canWatch;

  GameOverTask(MainActivity activity,
               int score, int bestScore, int rank, boolean canWatch) {
    this.activity = activity;
    this.score = score;
    this.bestScore = bestScore;
    this.rank = rank;
    this.canWatch = canWatch;
  }

  @Override
  public void run() {
    // With no ad controller no callback is queued, so no dialog appears, but the world score is
    // still requested.
    if (activity.adController != null) {
      activity.adController.runAfterAd(new GameOverCallback(this), 2000L);
    }
    activity.requestWorldScore();
  }
}
