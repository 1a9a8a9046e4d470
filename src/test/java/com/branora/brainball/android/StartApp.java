/*
 * Replays a scripted session against the real app through AppDriver, printing the app's state
 * after the start and after each step. The run test reads the steps, dispatches each one to a
 * driver call, and then calls report. Report prints the board, score, clock, showing dialogs, new
 * toasts and started intents, draining the queue of started intents as it goes. The toasts field
 * carries the count of toasts already printed from one report to the next.
 */
package com.branora.brainball.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.game.board.GameScreen;

/**
 * Starts the app and replays the steps of -Dsteps, separated by spaces: touch:X,Y (screen pixels
 * from the top left), back, wait:SECONDS, pause (pause and resume), click:TEXT (a showing dialog's
 * button). After each step it prints the board ('.' empty, '1'-'7' balls, 'a'-'g' previews), the
 * score and the seconds left on the clock, then the dialogs, toasts and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Number of toasts already printed, so report only prints ones shown since.
     */
    private int toasts;

    @Test
    public void run() {
        AppDriver app = new AppDriver();
        report(app, "start");
        // A missing or blank property means no steps, only the start report.
        String steps = System.getProperty("steps", "").trim();
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
            // Splitting into at most two parts keeps any colons inside a click text.
            String[] parts = step.split(":", 2);
            switch (parts[0]) {
            case "touch":
                String[] xy = parts[1].split(",");
                app.touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            case "back":
                app.back();
                break;
            case "wait":
                // The game and the UI both advance by the same time. For example, wait:1.5 runs
                // 1.5 s of game time and then waits 1500 ms.
                float seconds = Float.parseFloat(parts[1]);
                app.run(seconds);
                app.waitUi((long) (seconds * 1000));
                break;
            case "pause":
                app.pauseAndResume();
                break;
            case "click":
                // Steps are split on whitespace, so underscores stand for spaces in button texts.
                // For example, click:New_game looks for "New game".
                click(parts[1].replace('_', ' '));
                app.frame();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
            }
            report(app, step);
        }
    }

    /**
     * The first showing dialog with a matching button wins. If no dialog matches, the step fails.
     */
    private static void click(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && clickIn(dialog.getWindow().getDecorView(), text)) return;
        }
        throw new IllegalArgumentException("no showing button " + text);
    }

    /**
     * Searches depth-first and skips hidden subtrees. Matching ignores case, and CheckBox counts
     * because it extends Button.
     */
    private static boolean clickIn(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString())) {
            // A checkbox with only a change listener answers false, yet it was clicked.
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickIn(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void report(AppDriver app, String step) {
        System.out.println("== " + step + (app.activity.isFinishing() ? " (app closed)" : ""));
        // The board is indexed [column][row], so the loops print it row by row.
        int[][] board = app.board();
        for (int row = 0; row < 9; row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < 9; column++) {
                int cell = board[column][row];
                // For example, 0 prints '.', 13 prints 'c', and 5 prints '5'.
                line.append(cell == 0 ? '.' : cell > 10 ? (char) ('a' + cell - 11) : (char) ('0' + cell));
            }
            System.out.println(line);
        }
        // Seconds left are the remaining fraction times the timer limit. For example, a ratio of
        // 0.25 with a 60 s limit gives 15 s.
        float secondsLeft = (float) AppDriver.field(app.game(), "timeRatio") * (float) AppDriver.field(GameScreen.class, "TIMER_LIMIT");
        // The clock rounds up, so 14.2 s shows as 15. The float score is truncated.
        System.out.println("score: " + (int) (float) AppDriver.field(app.game(), "score") + ", clock: " + (int) Math.ceil(secondsLeft) + " s left");
        // The set drops a dialog listed more than once while keeping the show order.
        for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
            if (!dialog.isShowing()) continue;
            StringBuilder out = new StringBuilder("dialog:");
            describe(dialog.getWindow().getDecorView(), out);
            System.out.println(out);
        }
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app.activity).getNextStartedActivity()) != null) {
            // A chooser prints the wrapped text. Other intents print their data URI, or their
            // extras when they have no data.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("activity: " + started.getAction() + " " + (inner != null ? inner.getStringExtra(Intent.EXTRA_TEXT)
                    : started.getData() != null ? started.getData() : started.getExtras()));
        }
    }

    /**
     * Appends button texts in brackets and other texts in quotes, skipping hidden views and empty
     * texts.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof Button ? " [" : " \"").append(((TextView) view).getText())
                    .append(view instanceof Button ? "]" : "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
