/*
 * Drives the real MainActivity under Robolectric through AppDriver and checks what the game's host
 * does for it. The host's jobs covered are the game-over, settings, consent, exit and rate
 * dialogs, sharing and store intents, leaderboard uploads, the Outbox, and showing or hiding the
 * banner. Each test starts its own AppDriver, calls the activity or taps a game widget, and then
 * idles or waits the UI so posted work runs. It then checks dialogs, started intents, toasts, the
 * consent status and the in-memory leaderboard.
 */
package com.branora.brainball.android;

import static com.branora.brainball.android.AppDriver.field;
import static com.branora.brainball.android.AppDriver.setField;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.GameStorage;
import app.data.UiWidget;
import core.app.ads.ConsentHelper;

/** The host's jobs: MainActivity, its dialogs and listeners, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idling after the click lets callbacks the button posted to the main looper run before the
     * caller asserts on their effects.
     */
    private static void click(AppDriver app, AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        app.idle();
    }

    /**
     * Pops the oldest started intent from the shadow's queue. Calling it once before an action
     * discards earlier intents, so the next call returns the one that action started.
     */
    private static Intent nextStarted(AppDriver app) {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Waits 2000 ms because the dialog only appears after a delay. The first test shows it is
     * still null at 1900 ms. A second call replaces the activity's gameOverDialog field, so
     * callers must use the returned dialog.
     */
    private static Dialog gameOver(AppDriver app, int score, int best, boolean canWatch) {
        app.activity.onGameOver(score, best, 0, canWatch);
        app.waitUi(2000);
        return app.activity.gameOverDialog;
    }

    /**
     * Reads the score at zero-based position rank from the in-memory leaderboard, or -1 if fewer
     * than rank + 1 scores exist. For example, with 80 and 50 stored, rank 1 gives 50.
     */
    private static long submitted(AppDriver app, int rank) {
        // A one-element array, because the lambda cannot assign a local variable.
        final long[] top = { -1 };
        Games.Leaderboards.loadTopScores(app.activity.signIn.getApiClient(),
                app.activity.getString(R.string.leaderboard_score), 1, 0, rank + 1).setResultCallback(r -> {
                    if (r.getScores().getCount() > rank) top[0] = Long.parseLong(r.getScores().get(rank).getDisplayScore());
                });
        // The result callback is posted to the main looper, so top[0] is only set after this idle.
        app.idle();
        return top[0];
    }

    @Test
    public void gameOverDialogShowsTheScoresSharesAndStartsANewGame() {
        AppDriver app = new AppDriver();
        // Seeds the in-memory leaderboard so the dialog has a world score of 777 to show.
        Games.Leaderboards.submitScore(app.activity.signIn.getApiClient(), app.activity.getString(R.string.leaderboard_score), 777);
        app.activity.onGameOver(120, 300, 0, false);
        app.waitUi(1900);
        // At 1900 ms the delayed dialog does not exist yet. The extra 100 ms brings it up.
        assertNull(app.activity.gameOverDialog);
        app.waitUi(100);
        Dialog dialog = app.activity.gameOverDialog;
        assertTrue(dialog.isShowing());
        assertEquals("120", text(dialog, R.id.over_score));
        assertEquals("300", text(dialog, R.id.over_best_score));
        assertEquals("777", text(dialog, R.id.over_world_score));
        // The world score also reaches the game's own score label, not only the dialog.
        assertEquals("777", AppDriver.<UiWidget>field(app.game(), "scoreLabel").getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_watch_video).getVisibility());

        nextStarted(app);
        dialog.findViewById(R.id.button_share).performClick();
        // Sharing starts a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent share = nextStarted(app).getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text carries the best score (300), not the last one (120), along with the
        // store link.
        assertTrue(shared.contains("300.") && shared.contains("details?id=com.branora.brainball.android"));

        // Back on the game-over dialog opens the exit dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.activity.exitDialog.isShowing());

        // The board is set to a known layout before New, so the count after it starts from a fixed
        // state.
        app.setBoard("1........");
        dialog.findViewById(R.id.button_new).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(4, app.count(1, 7));
    }

    @Test
    public void watchVideoShowsOnlyWhenTheGameAllowsAContinue() {
        AppDriver app = new AppDriver();
        Dialog dialog = gameOver(app, 30, 30, true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_watch_video).getVisibility());
        // The same activity serves both calls. The flag alone decides whether the watch-video
        // button is shown.
        dialog = gameOver(app, 30, 30, false);
        assertEquals(View.GONE, dialog.findViewById(R.id.button_watch_video).getVisibility());
    }

    @Test
    public void settingsDialogSwitchesSoundRatesAndOpensTheStore() {
        AppDriver app = new AppDriver();
        app.touchWidget("settingsButton");
        Dialog settings = app.activity.settingsDialog;
        assertTrue(settings.isShowing());
        CheckBox sound = (CheckBox) settings.findViewById(R.id.setting_sound_checkbox);
        assertTrue(sound.isChecked());
        // Unchecking turns sound off both in the running game and in stored settings.
        sound.performClick();
        assertFalse(AppDriver.<Boolean>field(app.game(), "soundOn"));
        assertFalse(GameStorage.getInstance().isSoundOn());

        nextStarted(app);
        settings.findViewById(R.id.button_rate).performClick();
        assertEquals("market://details?id=com.branora.brainball.android", nextStarted(app).getDataString());
        settings.findViewById(R.id.button_more).performClick();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        // More shows an alert with the moreinfo text. Its positive button opens a publisher search
        // on the store.
        assertEquals(app.activity.getString(R.string.moreinfo), shadowOf(more).getMessage().toString());
        click(app, more, DialogInterface.BUTTON_POSITIVE);
        assertTrue(nextStarted(app).getDataString().startsWith("market://search?q=pub:"));
    }

    @Test
    public void consentIsAskedWhileUnknownAndTheSettingsCheckboxChangesIt() {
        AppDriver app = new AppDriver();
        // With the consent status unknown at start, the activity asks at once.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.euconsent_see_relevant_ads),
                ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Until the user answers, banner requests are non-personalized. After a positive answer
        // the banner is reloaded personalized.
        assertTrue(app.activity.adController.getBannerView().getLastRequest().nonPersonalized);
        click(app, ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentHelper.getStatus());
        assertFalse(app.activity.adController.getBannerView().getLastRequest().nonPersonalized);

        app.touchWidget("settingsButton");
        CheckBox consent = (CheckBox) app.activity.settingsDialog.findViewById(R.id.checkbox_euconsent_setting);
        assertEquals(View.VISIBLE, consent.getVisibility());
        assertEquals(app.activity.getString(R.string.euconsent_see_relevant_ads), consent.getText().toString());
        // Clicking the settings checkbox opens a dialog. Its positive button brings up a fresh
        // consent question rather than the first one.
        consent.performClick();
        click(app, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        click(app, again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentHelper.getStatus());
        // The checkbox label follows the stored choice.
        assertEquals(app.activity.getString(R.string.euconsent_see_less_relevant_ads), consent.getText().toString());
        assertTrue(app.activity.adController.getBannerView().getLastRequest().nonPersonalized);

        app.close();
        new AppDriver();
        // After a restart, no new question is shown, because the latest alert is still the old
        // one. The non-personalized choice is kept.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentHelper.getStatus());
    }

    @Test
    public void revokingConsentClosesTheApp() {
        AppDriver app = new AppDriver();
        click(app, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        app.touchWidget("settingsButton");
        app.activity.settingsDialog.findViewById(R.id.checkbox_euconsent_setting).performClick();
        // The negative button in the checkbox's dialog resets consent to unknown and finishes the
        // activity.
        click(app, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ConsentStatus.UNKNOWN, ConsentHelper.getStatus());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void rankOpensTheLeaderboardAfterSigningInWhenSignedOut() {
        AppDriver app = new AppDriver();
        nextStarted(app);
        app.touchWidget("rankButton");
        // Signed in by default, so rank opens the leaderboard screen directly, with the
        // leaderboard id as an extra.
        assertEquals(app.activity.getString(R.string.leaderboard_score), nextStarted(app).getStringExtra("leaderboard"));
        app.activity.signIn.stop();
        app.activity.signIn.setAutoSignIn(false);
        app.touchWidget("rankButton");
        // Once signed out with auto sign-in off, rank signs in first and still opens the
        // leaderboard.
        assertTrue(app.activity.signIn.isSignedIn());
        assertNotNull(nextStarted(app).getStringExtra("leaderboard"));
    }

    @Test
    public void scoresAreUploadedAtMostEveryTenSecondsAndOnlyRising() {
        AppDriver app = new AppDriver();
        gameOver(app, 50, 50, false);
        assertEquals(50, submitted(app, 0));
        assertEquals(app.activity.getString(R.string.upload_info), ShadowToast.getTextOfLatestToast());
        // The first upload shows the upload_info toast and sets the 50-point achievement flag.
        assertTrue(app.activity.outbox.score50);
        gameOver(app, 80, 80, false);
        // A second game over right after the first uploads nothing, so the board still holds one
        // score.
        assertEquals(-1, submitted(app, 1));
        // Moving the last upload 10 s back opens the next upload window.
        setField(app.activity, "lastUploadTime", System.currentTimeMillis() - 10000);
        gameOver(app, 30, 80, false);
        // A game scoring 30 with best 80 uploads the best, 80. The board then holds 80 and 50.
        assertEquals(80, submitted(app, 0));
        assertEquals(50, submitted(app, 1));
        // Only the first upload showed a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void outboxSurvivesARestartAndADamagedFileIsDropped() {
        AppDriver app = new AppDriver();
        // With sign-in stopped, the score cannot go out and stays in the Outbox, which is written
        // to a local file.
        app.activity.signIn.stop();
        app.activity.signIn.setAutoSignIn(false);
        gameOver(app, 120, 120, false);
        app.close();
        Outbox loaded = new AppDriver().activity.outbox;
        assertEquals(120, loaded.score);
        // A score of 120 sets the 100 flag but not the 200 flag.
        assertTrue(loaded.score100 && !loaded.score200);

        com.badlogic.gdx.Gdx.files.local(Outbox.FILE_NAME).writeString("not an outbox", false);
        // An unreadable file loads as an empty outbox, with score -1.
        assertEquals(-1, Outbox.loadLocal(app.activity).score);
    }

    @Test
    public void achievementFlagsFollowTheThresholds() {
        Outbox outbox = new Outbox();
        assertTrue(outbox.isEmpty());
        outbox.updateArchievements(49);
        assertTrue(outbox.isEmpty());
        // One score of 500 sets every flag up to 500 at once.
        outbox.updateArchievements(500);
        assertTrue(outbox.score50 && outbox.score100 && outbox.score200 && outbox.score500 && !outbox.score1000);
        // A lower score later does not clear flags already set.
        outbox.updateArchievements(100);
        assertTrue(outbox.score500);
        outbox.updateArchievements(1000);
        assertTrue(outbox.score1000);
        outbox.updateLeaderboards(70);
        outbox.updateLeaderboards(40);
        // The pending leaderboard score keeps the highest value given.
        assertEquals(70, outbox.score);
    }

    @Test
    public void worldScoreIsRequestedAtMostEveryFiveMinutes() {
        Outbox outbox = new Outbox();
        assertTrue(outbox.allowRequesWorldScore());
        outbox.bestWorldReceived();
        assertFalse(outbox.allowRequesWorldScore());
        // Moving the last request back by one full period allows a request again.
        outbox.lastRequestScoreTime -= Outbox.REQUEST_WORD_SCORE_PERIOD;
        assertTrue(outbox.allowRequesWorldScore());
    }

    @Test
    public void bannerShowsAndHidesAsTheGameAsks() {
        AppDriver app = new AppDriver();
        View banner = app.activity.adController.getBannerView();
        assertEquals(View.VISIBLE, banner.getVisibility());
        app.activity.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        app.activity.showBanner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // After updateAdSpace(-1), showBanner keeps the banner hidden.
        app.activity.updateAdSpace(-1);
        app.activity.showBanner();
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Writes the "apprater" preferences directly. The first-launch time lies days days plus one
     * second in the past, so a day threshold is strictly passed. For example, days 3 gives now −
     * 259,200,000 − 1,000 ms.
     */
    private static SharedPreferences rater(long launches, long days) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        prefs.edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - days * 24 * 3600 * 1000 - 1000).commit();
        return prefs;
    }

    /**
     * Returns the latest alert only while it is showing and titled rate, and null otherwise.
     */
    private static AlertDialog rateDialog(AppDriver app) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && latest.isShowing() && app.activity.getString(R.string.rate).equals(shadowOf(latest).getTitle().toString()) ? latest : null;
    }

    @Test
    public void rateIsAskedAfterSevenLaunchesAndThreeDaysWhenOnline() {
        // Six stored launches become seven when the activity starts.
        rater(6, 3);
        AppDriver app = new AppDriver();
        AlertDialog rate = rateDialog(app);
        assertNotNull(rate);
        click(app, rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.branora.brainball.android", nextStarted(app).getDataString());
        // After the positive button, a later check shows no dialog.
        RatePrompt.showRateDialogIfNeeded(app.activity);
        assertNull(rateDialog(app));
    }

    @Test
    public void rateWaitsForLaunchesDaysAndNetwork() {
        AppDriver app = new AppDriver();
        rater(5, 3);
        // Five stored launches become six on this check, which is too few.
        RatePrompt.showRateDialogIfNeeded(app.activity);
        assertNull(rateDialog(app));
        assertEquals(6, rater(6, 2).getLong("launch_count", 0));
        RatePrompt.showRateDialogIfNeeded(app.activity);
        assertNull(rateDialog(app));
        rater(6, 3);
        ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, no dialog is shown even when launches and days suffice.
        shadowOf(network).setActiveNetworkInfo(null);
        RatePrompt.showRateDialogIfNeeded(app.activity);
        assertNull(rateDialog(app));
        // The launch counter still rises on a check that shows nothing.
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void rateNeverStopsAskingAndLaterAsksAgain() {
        rater(6, 3);
        AppDriver app = new AppDriver();
        // After the negative button, the next check shows the dialog again.
        click(app, rateDialog(app), DialogInterface.BUTTON_NEGATIVE);
        RatePrompt.showRateDialogIfNeeded(app.activity);
        click(app, rateDialog(app), DialogInterface.BUTTON_NEUTRAL);
        RatePrompt.showRateDialogIfNeeded(app.activity);
        // After the neutral button, no further dialog is shown.
        assertNull(rateDialog(app));
    }
}
