/*
 * Robolectric tests that play the real GameScreen through AppDriver. Each test builds a fresh
 * activity, lays out a board with setBoard, then touches cells and widgets and runs frames so
 * moves, timers and dialogs play out. Private state such as score, selectedCell and gameOver is
 * read or forced by reflection. The board is indexed [column][row]; 0 is empty, 1 to 7 are balls
 * and 11 to 17 are previews, so count(1, 7) counts balls and count(11, 17) counts previews.
 */
package app.game.board;

import static com.branora.brainball.android.AppDriver.field;
import static com.branora.brainball.android.AppDriver.setField;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.branora.brainball.android.AppDriver;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.data.GameStorage;
import core.app.ads.AdController;

/** The game's jobs, started from MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private AppDriver app;
    private GameScreen game;

    @Before
    public void start() {
        app = new AppDriver();
        game = app.game();
    }

    private float score() {
        return field(game, "score");
    }

    private Vector2 selected() {
        return field(game, "selectedCell");
    }

    @Test
    public void newGameHasFourBallsAndThreePreviews() {
        assertEquals(4, app.count(1, 7));
        assertEquals(3, app.count(11, 17));
        assertEquals(0, score(), 0);
    }

    @Test
    public void touchedBallIsSelectedAndKeepsBouncing() {
        app.setBoard("1........");
        app.touchCell(0, 0);
        assertEquals(new Vector2(0, 0), selected());
        app.run(0.3f);
        float y = game.ballSprite.getY();
        // Two samples taken 0.3 s apart must differ, so the selected ball is still moving under
        // its tween.
        app.run(0.3f);
        assertNotEquals(y, game.ballSprite.getY(), 0.01f);
        assertTrue(game.tweenManager.containsTarget(game.ballSprite));
    }

    @Test
    public void ballRunsAlongAFreePathAroundAWall() {
        // Column 4 is walled from row 0 to row 7, so the ball at (0,4) can reach (8,4) only
        // through row 8.
        app.setBoard("....2....", "....2....", "....2....", "....2....", "1...2....",
                "....2....", "....2....", "....2....", ".........");
        app.move(0, 4, 8, 4);
        assertEquals(1, app.board()[8][4]);
        // A new preview may land on the cell the ball left, so only the one ball is counted.
        assertEquals(1, app.count(1, 1));
        assertEquals(new Vector2(-1, -1), selected());
    }

    @Test
    public void blockedTargetPlaysCantMoveAndKeepsTheBallSelected() {
        // The ball at the end of row 0 is boxed in; (0,1) follows it in cell order but is not next to it.
        app.setBoard(".......21", "........2");
        int[] cantMove = app.countPlays("cantMoveSound");
        app.touchCell(8, 0);
        // (0,2) is free but cut off, so the move is refused with one cantMoveSound and the ball
        // stays selected.
        app.touchCell(0, 2);
        app.run(1f);
        assertEquals(1, cantMove[0]);
        assertEquals(1, app.board()[8][0]);
        assertEquals(new Vector2(8, 0), selected());
    }

    @Test
    public void lineOfFiveClearsScoresAndRefillsTheBar() {
        app.setBoard("1111.....", ".........", ".....1...");
        game.timeRatio = 0.5f;
        // Moving (5,2) to (4,0) completes five in row 0.
        app.move(5, 2, 4, 0);
        assertEquals(0, app.count(1, 7));
        // With the formula given below, five balls score (5 - 4) * 5 * sqrt(1) = 5.
        assertEquals(5, score(), 0);
        // The clear raised the time bar from 0.5 to about 0.52.
        assertEquals(0.52f, game.timeRatio, 0.01f);
    }

    @Test
    public void linesInAllFourDirectionsThroughOneCellClearTogether() {
        app.setBoard("1...1...1", ".1..1..1.", "..1.1.1..", "...111...", "1111.1111",
                "...111...", "..1...1..", ".1.....1.", "1.......1");
        // Filling the centre (4,4) from (4,5) completes the row, the column and both diagonals
        // through it at once.
        app.move(4, 5, 4, 4);
        assertEquals(0, app.count(1, 7));
        // 29 balls: (29-4) * 29 * sqrt(29-4)
        assertEquals(3625, score(), 0);
    }

    @Test
    public void lineOfFourDoesNotClearAndThePreviewsBecomeBalls() {
        app.setBoard("111......", ".........", "....1....", "a.b.c....");
        app.move(4, 2, 3, 0);
        // Four in a row does not clear, so previews a, b and c at (0,3), (2,3) and (4,3) become
        // balls of colours 1, 2 and 3. That gives 4 + 3 = 7 balls, and three new previews appear.
        assertEquals(1, app.board()[3][0]);
        assertEquals(1, app.board()[0][3]);
        assertEquals(2, app.board()[2][3]);
        assertEquals(3, app.board()[4][3]);
        assertEquals(7, app.count(1, 7));
        assertEquals(3, app.count(11, 17));
        assertEquals(0, score(), 0);
    }

    @Test
    public void previewUnderTheMovedBallGoesElsewhere() {
        app.setBoard("1...a....", ".........", "......b.c");
        app.move(0, 0, 4, 0);
        assertEquals(1, app.board()[4][0]);
        // The moved ball and preview a, placed on another free cell, make two balls of colour 1;
        // with b and c that is four balls.
        assertEquals(2, app.count(1, 1));
        assertEquals(4, app.count(1, 7));
        assertEquals(3, app.count(11, 17));
    }

    @Test
    public void lineMadeByTheRefillClears() {
        app.setBoard("1111a....", ".........", "........7");
        app.move(8, 2, 8, 8);
        // The move itself makes no line. Preview a becoming a colour-1 ball at (4,0) completes row
        // 0, which clears and scores 5 while the 7 stays.
        assertEquals(0, app.board()[0][0]);
        assertEquals(7, app.board()[8][8]);
        assertEquals(5, score(), 0);
    }

    @Test
    public void undoBringsBackBoardAndScoreButNotTime() {
        app.setBoard("1111.....", ".........", ".....1...", "a.b.c....");
        game.timeRatio = 0.5f;
        app.move(5, 2, 4, 0);
        assertEquals(5, score(), 0);
        app.touchWidget("undoButton");
        assertEquals(1, app.board()[0][0]);
        assertEquals(1, app.board()[5][2]);
        assertEquals(0, app.board()[4][0]);
        assertEquals(3, app.count(11, 17));
        assertEquals(0, score(), 0);
        assertEquals(0.5f, game.timeRatio, 0.005f);
        int[] cantMove = app.countPlays("cantMoveSound");
        // A second undo in a row is refused with cantMoveSound and leaves the board as it is.
        app.touchWidget("undoButton");
        assertEquals(1, cantMove[0]);
        assertEquals(1, app.board()[0][0]);
    }

    @Test
    public void clockRunsAfterTheFirstMoveAndCountsDownInRed() {
        // Before the first move, even a 10 s frame leaves the bar full.
        app.advance(10);
        assertEquals(1f, game.timeRatio, 0);
        app.setBoard("1........");
        app.move(0, 0, 1, 0);
        float ratio = game.timeRatio;
        app.advance(18);
        // 18 s takes 0.1 off the ratio, so a full bar is 180 s.
        assertEquals(ratio - 0.1f, game.timeRatio, 0.001f);
        assertFalse(field(game.timeLabel, "visible"));
        int[] beeps = app.countPlays("timerSound");
        // With 30 s of 180 left, two more seconds make the label visible and red, reading 00:2x,
        // and the timer beeps.
        game.timeRatio = 30f / 180;
        app.run(2);
        assertTrue(field(game.timeLabel, "visible"));
        assertEquals(Color.RED, field(game.timeLabel, "tint"));
        assertTrue(game.timeLabel.getText().startsWith("00:2"));
        assertTrue(beeps[0] >= 1);
    }

    @Test
    public void timeUpEndsTheGameEntersTheScoreAndShowsGameOver() {
        app.setBoard("1111.....", ".........", ".....1...");
        app.move(5, 2, 4, 0);
        // 0.001 of 180 s is 0.18 s, so a 1 s frame runs the clock out.
        game.timeRatio = 0.001f;
        app.advance(1);
        assertTrue(field(game, "gameOver"));
        assertEquals(5, GameStorage.getInstance().getTopScore());
        // Runs the UI thread's clock 2 s on, so work it posts with a delay, the game-over dialog
        // included, gets done.
        app.waitUi(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("5", ((android.widget.TextView) dialog.findViewById(
                com.branora.brainball.android.R.id.over_score)).getText().toString());
    }

    @Test
    public void boardFilledByTheRefillEndsTheGame() {
        // No two neighbours share a colour; the preview at the target goes to the only free cell.
        String[] rows = new String[9];
        for (int row = 0; row < 9; row++) {
            rows[row] = "";
            // Colour (column + 2 * row) % 7 + 1 differs by 1 along a row and by 2 down a column.
            // No two side or vertical neighbours match, so no line forms.
            for (int column = 0; column < 9; column++) rows[row] += (char) ('1' + (column + 2 * row) % 7);
        }
        rows[8] = rows[8].substring(0, 8) + "a";
        app.setBoard(rows);
        // Moving (7,8) onto the preview at (8,8) frees (7,8), where that preview lands, so all 81
        // cells hold balls.
        app.move(7, 8, 8, 8);
        assertEquals(81, app.count(1, 7));
        assertTrue(field(game, "gameOver"));
    }

    @Test
    public void rewardedContinueCountsDownAddsTimeAndClearsBalls() {
        // nextFloat is pinned to 0.5 so the continue's outcome does not rest on chance.
        setField(game, "random", new Random(1) {
            @Override
            public float nextFloat() {
                return 0.5f;
            }
        });
        String[] rows = { "1111.....", ".....1...", "", "", "", "", "", "", "" };
        // Rows 2 to 8 get the same no-match pattern: 63 balls that cannot form a line.
        for (int row = 2; row < 9; row++) {
            for (int column = 0; column < 9; column++) rows[row] += (char) ('1' + (column + 2 * row) % 7);
        }
        app.setBoard(rows);
        app.move(5, 1, 4, 0);
        setField(game, "score", 20f);
        game.timeRatio = 0.001f;
        app.advance(1);
        app.waitUi(2000);
        View watch = ShadowDialog.getLatestDialog().findViewById(com.branora.brainball.android.R.id.button_watch_video);
        assertEquals(View.VISIBLE, watch.getVisibility());
        assertEquals(63, app.count(1, 7));
        watch.performClick();
        app.frame();
        Dialog resuming = ShadowDialog.getLatestDialog();
        assertTrue(resuming instanceof ProgressDialog && resuming.isShowing());
        app.run(3.2f);
        assertFalse(resuming.isShowing());
        assertFalse(field(game, "gameOver"));
        // 2/3 of 180 s puts 120 s back on the clock.
        assertEquals(2f / 3, game.timeRatio, 0.01f);
        app.run(1);
        // 18 free cells: 25 - 18 balls are cleared.
        assertEquals(63 - 7, app.count(1, 7));
    }

    @Test
    public void newGameAsksWhilePlayingAndRestartsAtOnceAfterGameOver() {
        app.setBoard("1........");
        app.move(0, 0, 1, 0);
        app.touchWidget("newButton");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(1, app.count(1, 7));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(4, app.count(1, 7));
        setField(game, "gameOver", true);
        app.setBoard("1........");
        app.touchWidget("newButton");
        assertEquals(4, app.count(1, 7));
        // After game over the restart needs no confirmation: the latest alert is still the earlier
        // one.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void modeButtonCyclesThemesAndKeepsTheChoice() {
        int theme = game.themeIndex;
        for (int i = 1; i <= 6; i++) {
            app.touchWidget("modeButton");
            // Six themes wrap round: from theme t the i-th press gives (t + i) % 6, and themes 2
            // to 5 have a background.
            int expected = (theme + i) % 6;
            assertEquals(expected, game.themeIndex);
            assertEquals(expected >= 2, field(game, "background") != null);
        }
        app.touchWidget("modeButton");
        app.pauseAndResume();
        // Seven presses give (t + 7) % 6, and after the pause that value is found in the settings
        // preferences.
        assertEquals((theme + 7) % 6, app.activity.getSharedPreferences("brainsett", 0).getInt("board", -1));
    }

    @Test
    public void boardAndButtonsFitTheScreenAndTheBannerSpaceIsReported() {
        assertTrue(BoardLayout.boardWidth <= AppDriver.WIDTH);
        assertEquals(BoardLayout.boardWidth / 9, BoardLayout.cellWidth, 0.001f);
        Vector2 origin = field(game, "boardOrigin");
        // y counts up from the bottom: the board lies under the score bar and the new button lies
        // under the board.
        assertTrue(origin.y + BoardLayout.boardHeight < game.scoreFill.getPosition().y + 1);
        assertTrue(game.newButton.getPosition().y + game.newButton.getHeight() < origin.y);
        assertTrue(game.settingsButton.getPosition().x + game.settingsButton.getWidth() <= AppDriver.WIDTH);
        assertTrue(BoardLayout.largeScreen);
        AdController ads = field(app.activity, "adController");
        assertEquals(View.VISIBLE, ads.getBannerView().getVisibility());
        // The banner is 50 dp in pixels, as AdController.bannerHeightFor computes it.
        assertEquals(50 * app.activity.getResources().getDisplayMetrics().density, BoardLayout.bannerHeight, 0.5f);
    }

    @Test
    public void backAsksToExitAndYesSavesTheGameAndCloses() {
        app.setBoard("1........");
        app.move(0, 0, 1, 0);
        app.back();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(app.activity.isFinishing());
        // Yes saves level 1, with the moved ball found as saved cell 1, column 1 of row 0.
        assertTrue(GameStorage.getInstance().loadLevel(1));
        assertEquals(1, GameStorage.getInstance().getSavedCell(1));
    }

    @Test
    public void pausedGameComesBackOnTheNextStartUnlessItsSaveIsDamaged() {
        app.setBoard("1111.....", ".........", ".....1...", "a.b.c..2.");
        app.move(5, 2, 4, 0);
        app.move(7, 3, 8, 8);
        int[][] saved = new int[9][];
        // Each column is cloned so the expected board cannot change along with the live one.
        for (int i = 0; i < 9; i++) saved[i] = app.board()[i].clone();
        setField(game, "rewardCount", 1);
        float elapsed = field(game, "elapsed");
        // The pause saves the game, and close ends this activity, so the next start must load it.
        app.pauseAndResume();
        app.close();
        AppDriver next = new AppDriver();
        assertArrayEquals(saved, next.board());
        assertEquals(5, (float) field(next.game(), "score"), 0);
        assertEquals(1, (int) field(next.game(), "rewardCount"));
        assertEquals(elapsed, (float) field(next.game(), "elapsed"), 0.5f);

        next.close();
        // Overwriting one stored entry of the saved game makes it fail its check, so the next
        // start is a fresh game with four balls and no score.
        app.activity.getSharedPreferences("braingame1", 0).edit().putInt("80", 3).commit();
        AppDriver damaged = new AppDriver();
        assertEquals(4, damaged.count(1, 7));
        assertEquals(0, (float) field(damaged.game(), "score"), 0);
    }
}
