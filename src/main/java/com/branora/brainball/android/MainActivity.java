/*
 * Hosts the libGDX game in a full-screen Android activity and serves the game's platform requests:
 * dialogs, banner and rewarded ads, ad consent, and Play Games sign-in, leaderboards and score
 * upload. Calls from the game are wrapped in runOnUiThread so that dialog and view work runs on
 * the UI thread. Ad and sign-in events come back through the listener interfaces. Dialogs are
 * built once, kept in fields and reused. Scores pass from showGameOver into the Outbox, which
 * uploadScore submits while signed in, and the world best is loaded after sign-in for the
 * game-over dialog.
 */
package com.branora.brainball.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;

import common.ui.DialogShower;
import app.game.effects.EffectHelper;
import core.app.ads.AdController;
import core.app.ads.ConsentHelper;
import app.game.MainGame;
import app.screen.GameEventListener;
import app.screen.GameHost;
import app.game.board.GameScreen;
import core.games.play.util.signin.SignInHelper;

/**
 * Implements GameHost for the game, RewardedVideoAdListener for rewarded ad events, and
 * SignInListener for Play Games sign-in results.
 */
public class MainActivity extends AndroidApplication implements GameHost, RewardedVideoAdListener, SignInHelper.SignInListener {

    /**
     * Auto sign-in flag as loaded in onCreate; onPause compares the helper's current value against
     * it to decide whether to save.
     */
    private boolean autoSignIn;
    /**
     * Set when a Play Games screen returns RESPONSE_RECONNECT_REQUIRED; while true, the
     * leaderboard, upload and world score paths act as if the user is not signed in. It is cleared
     * by a sign-in success or a cancelled result.
     */
    private boolean signInFailed;
    /**
     * Time of the last score upload in ms; 0 means no upload yet, which also triggers the one-time
     * upload toast.
     */
    private long lastUploadTime;
    /**
     * Pending score and achievement data, restored in onCreate and saved back in onPause.
     */
    Outbox outbox;

    /**
     * Set by the game through setGameListener and cast to GameScreen wherever the activity calls
     * back into the game.
     */
    GameEventListener gameListener;

    /**
     * Set to null in onDestroy, so the UI-thread runnables check it before use.
     */
    AdController adController;

    /**
     * Built lazily on first use and reused on later calls.
     */
    Dialog settingsDialog;
    Dialog exitDialog;
    private ProgressDialog progressDialog;
    Dialog gameOverDialog;
    protected SignInHelper signIn;
    private SharedPreferences prefs;

    /**
     * ConsentHelper calls this when consent changes. It moves to the UI thread and skips the whole
     * update when DialogShower reports that the activity can't show dialogs.
     */
    ConsentHelper.ConsentListener consentListener = new ConsentHelper.ConsentListener() {
        @Override
        public void onConsentUpdated(ConsentStatus status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DialogShower.canShow(MainActivity.this)) {
                        if (adController != null) {
                            // Holds the controller's monitor while it applies the new consent
                            // status.
                            synchronized (adController) {
                                adController.updateConsent();
                            }
                        }
                        // settingsDialog may still be null here; setupConsentCheckbox then looks
                        // only in the activity's own views.
                        setupConsentCheckbox(settingsDialog);
                    }
                }
            });
        }
    };

    /**
     * Written only by updateAdSpace; showBanner reads it.
     */
    boolean adsEnabled = true;
    /**
     * Whether the last game over allowed a rewarded video. onRewardedVideoAdLoaded uses it to
     * reveal the watch button, and onRewarded clears it.
     */
    boolean canWatchVideo = false;

    /**
     * Score used by the share button; showGameOver assigns it the bestScore value.
     */
    int lastScore = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the setContentView call at the end of this
        // method, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode hides the system bars; they reappear briefly on a swipe and then
        // hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The ads SDK and the consent helper are initialized before the controller below is
        // configured.
        MobileAds.initialize(this);
        ConsentHelper.initialize();

        // Placeholder for the game-over world score line until sign-in state or a loaded score
        // replaces it.
        worldScoreText = "...";
        getString(R.string.loading);
        // The controller gets its three ad unit ids before setup, which receives this activity in
        // both arguments.
        adController = new AdController();
        adController.setPrimaryUnitId("b1vTbcyWocy0bI/ZnZf3nZC2mZG4lgz0nZz3oZb3nJbZlgG/mZG=");
        adController.setSecondaryUnitId("b1vTbcyWocy0bI/ZnZf3nZC2mZG4lgz0nZz3oZK2mZK3mJj3mZC=");
        adController.setTertiaryUnitId("b1vTbcyWocy0bI/ZnZf3nZC2mZG4lgz0nZz3oZn2nZnZnZvYmZr=");
        adController.setup(this, this);

        AdView banner = adController.getBannerView();

        RelativeLayout layout = new RelativeLayout(this);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useCompass = false;
        // The game view is added first and the banner after it, so the banner draws above the
        // game, top and centred.
        layout.addView(initializeForView(new MainGame(this, getPackageName()), config));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(banner, params);
        setContentView(layout);

        signInFailed = false;
        // Restores the outbox that onPause writes with Outbox.saveLocal.
        outbox = Outbox.loadLocal(this);
        // Preferences file in mode 0, Android's private mode, that holds the auto sign-in flag.
        prefs = getSharedPreferences("braindroid", 0);
        if (signIn == null) {
            // clientMode is CLIENT_GAMES unless it is changed before onCreate.
            signIn = new SignInHelper(this, clientMode);
            signIn.setDebug(false);
        }
        // Defaults to true when no value has been saved.
        autoSignIn = prefs.getBoolean("autosignin", true);
        signIn.setAutoSignIn(autoSignIn);
        signIn.setListener(this);

        // Zero lets the first uploadScore call pass the 10 s throttle and show the upload toast.
        lastUploadTime = 0;

        ConsentHelper.request(this, consentListener);
        RatePrompt.showRateDialogIfNeeded(this);
    }

    @Override
    public void setGameListener(GameEventListener listener) {
        gameListener = listener;
    }

    @Override
    public void showLeaderboard() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When signed in without a failure, this opens the leaderboard with RC_RESOLVE
                    // and sets awaitingResult, so onStart won't auto sign in on return. Otherwise
                    // it sets the pending flag and starts sign-in, and onSignInSucceeded opens the
                    // board afterwards.
                    if (signIn.isSignedIn() && !signInFailed) {
                        showLeaderboardWhenSignedIn = false;
                        awaitingResult = true;
                        GoogleApiClient client = signIn.getApiClient();
                        String leaderboardId = getString(R.string.leaderboard_score);
                        EffectHelper.prepare();
                        // EffectHelper.prepare runs before leaving for the Play Games screen;
                        // onStart and onActivityResult call refresh on return.
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client, leaderboardId, LEADERBOARD_TIME_SPAN, LEADERBOARD_COLLECTION), RC_RESOLVE);
                    } else {
                        showLeaderboardWhenSignedIn = true;
                        signIn.beginUserSignIn();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void confirmNewGame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNewGameConfirm();
            }
        });
    }

    @Override
    public void onSignInFailed() {
        // Drops pending requests so that a later sign-in doesn't open a leaderboard or
        // achievements screen.
        showLeaderboardWhenSignedIn = false;
        showAchievementsWhenSignedIn = false;
    }

    @Override
    public void hideBanner() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adController != null) {
                        adController.setBannerVisible(false);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void showBanner() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The banner stays hidden while updateAdSpace has disabled ads.
                    if (adController != null && adsEnabled) {
                        adController.setBannerVisible(true);
                    }
                    // Each time the banner is shown, consent is requested again if ConsentHelper
                    // reports that it is needed.
                    if (ConsentHelper.shouldRequest()) {
                        ConsentHelper.request(MainActivity.this, consentListener);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onGameOver(final int score, final int bestScore, final int rank, final boolean canWatch) {
        try {
            // All game-over work, including the ad wait and the dialog, runs in GameOverTask on
            // the UI thread.
            runOnUiThread(new GameOverTask(this, score, bestScore, rank, canWatch));
        } catch (Exception e) {
        }
    }

    /**
     * Wires only the known buttons that the dialog's layout contains, so the same method serves
     * both the settings and game-over layouts; missing ids are skipped.
     */
    final void bindDialogButtons(final Dialog dialog) {
        if (dialog.findViewById(R.id.button_new) != null) {
            dialog.findViewById(R.id.button_new).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the restart; gameListener must be a GameScreen, or
                    // the cast throws.
                    dialog.dismiss();
                    ((GameScreen) gameListener).restartGame();
                }
            });
        }

        if (dialog.findViewById(R.id.button_rate) != null) {
            dialog.findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateApp();
                }
            });
        }

        if (dialog.findViewById(R.id.button_share) != null) {
            dialog.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A value of 0 or less picks the text without a score. For example, 0 shares
                    // share_content, while 42 shares share_content_with_score followed by 42, each
                    // with the store link.
                    int score = lastScore;
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        String withScore = getString(R.string.share_content_with_score)
                                + score + ".\nhttp://play.google.com/store/apps/details?id=" + getPackageName();
                        String text = score <= 0
                                ? getString(R.string.share_content)
                                + ".\nhttp://play.google.com/store/apps/details?id=" + getPackageName() : withScore;
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
                    } catch (Exception e) {
                    }
                }
            });
        }

        if (dialog.findViewById(R.id.button_more) != null) {
            dialog.findViewById(R.id.button_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first: OpenMoreAppsListener handles yes, and the no
                    // button does nothing.
                    Context context = MainActivity.this;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.more));
                    builder.setMessage(context.getString(R.string.moreinfo));
                    builder.setPositiveButton(context.getString(R.string.more_ok), new OpenMoreAppsListener(context));
                    builder.setNegativeButton(context.getString(R.string.more_deny), new NoOpClickListener());
                    DialogShower.show(builder.create());
                }
            });
        }

        if (dialog.findViewById(R.id.button_watch_video) != null) {
            dialog.findViewById(R.id.button_watch_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adController != null) {
                        // The reward itself arrives later through onRewarded.
                        adController.showRewardedVideo();
                    }
                }
            });
        }

        if (dialog.findViewById(R.id.over_world_score) != null) {
            dialog.findViewById(R.id.over_world_score).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the world score starts sign-in when not signed in, or after a
                    // reconnect failure.
                    if (!signIn.isSignedIn() || signInFailed) {
                        signIn.beginUserSignIn();
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showSettings(final boolean sound) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built and wired once; the sound checkbox listener is attached only here, so
                    // later shows only update the checked state.
                    if (settingsDialog == null) {
                        settingsDialog = new Dialog(MainActivity.this);
                        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        settingsDialog.setContentView(R.layout.dialog_settings);

                        bindDialogButtons(settingsDialog);

                        if (settingsDialog.findViewById(R.id.setting_sound_checkbox) != null) {
                            final CheckBox cb = (CheckBox) settingsDialog.findViewById(R.id.setting_sound_checkbox);
                            cb.setOnCheckedChangeListener(new CheckBoxListener(MainActivity.this, cb));
                        }
                    }
                    // A dialog that is already showing is dismissed so that DialogShower shows it
                    // again with the new sound state.
                    if (settingsDialog.isShowing()) {
                        settingsDialog.dismiss();
                    }

                    settingsDialog.setCancelable(true);
                    settingsDialog.setCanceledOnTouchOutside(true);
                    ((CheckBox) settingsDialog.findViewById(R.id.setting_sound_checkbox)).setChecked(sound);
                    DialogShower.show(settingsDialog);
                    // The consent checkbox is refreshed after the dialog is shown.
                    setupConsentCheckbox(settingsDialog);
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void setResuming(final boolean isCountdown, final int count) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // True shows or updates the countdown dialog; false closes it if it exists.
                    if (isCountdown) {
                        showResumeProgress(count);
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void updateAdSpace(final float space) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A negative space disables ads; zero and above keep them on.
                adsEnabled = (space >= 0);

                // Stays 0 without a controller, so no height is sent to the game.
                int bannerHeight = 0;
                if (adController != null) {
                    bannerHeight = adController.bannerHeightFor(space);
                }

                // This only hides the banner; it becomes visible again only on the next showBanner
                // call with ads enabled.
                if (adController != null && !adsEnabled) {
                    adController.setBannerVisible(false);
                }
                // A positive height from the controller is forwarded to the game screen.
                if (bannerHeight > 0) {
                    ((GameScreen) gameListener).setBannerHeight(bannerHeight);
                }
            }
        });
    }

    /**
     * Creates the progress dialog once and rewrites its text on each call. For example, count 3
     * gives "3 " followed by the resuming_remove_ball text, and count 0 gives resuming_msg.
     */
    void showResumeProgress(int count) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.Theme_MyDialog);
        }
        progressDialog.setTitle(getString(R.string.resuming));
        if (count <= 0) {
            progressDialog.setMessage(getString(R.string.resuming_msg));
        } else {
            progressDialog.setMessage("" + count + " " + getString(R.string.resuming_remove_ball));
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Semi-transparent black background with alpha 200 of 255.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        // Repeated countdown calls only change the message of the dialog that is already showing.
        if (!progressDialog.isShowing()) {
            DialogShower.show(progressDialog);
        }
    }

    /**
     * Yes goes to NewGameListener and no goes to DialogCancelListener; both receive this activity.
     */
    void showNewGameConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogShower.show(builder
                .setTitle(R.string.new_game_title)
                .setMessage(R.string.game_not_finish)
                .setPositiveButton(R.string.confirm_yes, new NewGameListener(this))
                .setNegativeButton(R.string.confirm_no, new DialogCancelListener(this))
                .create());
    }

    /**
     * Fills in and shows the game-over dialog, then queues the score. GameOverCallback calls it
     * once the ad controller is done.
     */
    @SuppressWarnings("deprecation")
    void showGameOver(int score, int bestScore, int rank, boolean canWatch) {
        lastScore = bestScore;
        canWatchVideo = canWatch;
        // The first call builds the dialog and wires its buttons, the blinking video button and
        // key handling; later calls reuse it.
        if (gameOverDialog == null) {
            gameOverDialog = new Dialog(this);
            gameOverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gameOverDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            gameOverDialog.setContentView(R.layout.dialog_game_over);

            bindDialogButtons(gameOverDialog);

            if (gameOverDialog.findViewById(R.id.button_watch_video) != null) {
                final Button btnVideo = (Button) gameOverDialog.findViewById(R.id.button_watch_video);
                final AnimationDrawable frameAnimation = new AnimationDrawable();
                final Handler mHandler = new Handler();
                // The background alternates between red and teal every 400 ms in a loop;
                // AnimationStarter is posted 100 ms later.
                frameAnimation.addFrame(new ColorDrawable(Color.RED), 400);
                frameAnimation.addFrame(new ColorDrawable(Color.rgb(47, 126, 127)), 400);
                frameAnimation.setOneShot(false);
                btnVideo.setBackground(frameAnimation);
                mHandler.postDelayed(new AnimationStarter(this, frameAnimation), 100);
            }

            gameOverDialog.setOnKeyListener(new BackKeyListener(this));
        }
        if (gameOverDialog.isShowing()) {
            gameOverDialog.dismiss();
        }

        // Not cancelable, so Back and outside taps don't close it; its buttons, a reward and
        // BackKeyListener handle closing.
        gameOverDialog.setCancelable(false);
        gameOverDialog.setCanceledOnTouchOutside(false);
        ((TextView) gameOverDialog.findViewById(R.id.over_score)).setText("" + score);
        ((TextView) gameOverDialog.findViewById(R.id.over_best_score)).setText("" + bestScore);
        // Without sign-in the world score line shows not_sign_in; otherwise it keeps the last
        // loaded score or the placeholder.
        if (!signIn.isSignedIn()) {
            worldScoreText = getString(R.string.not_sign_in);
        }

        ((TextView) gameOverDialog.findViewById(R.id.over_world_score)).setText(worldScoreText);
        // The watch button shows only when the game allowed a video and a rewarded ad is already
        // loaded; onRewardedVideoAdLoaded can reveal it later.
        if (!canWatch || !adController.isRewardedLoaded()) {
            gameOverDialog.findViewById(R.id.button_watch_video).setVisibility(View.GONE);
        } else {
            gameOverDialog.findViewById(R.id.button_watch_video).setVisibility(View.VISIBLE);
        }

        // Closes settings so the two dialogs don't stack.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }

        DialogShower.show(gameOverDialog);

        // Zero scores are never queued. The leaderboard is updated only when the score beats
        // bestScoreSent: 50 then 40 in one session queues only 50, and onPause resets the guard to
        // 0. Achievements are updated on every positive score.
        if (score > 0 && outbox != null) {
            if (score > bestScoreSent) {
                bestScoreSent = score;
                outbox.updateLeaderboards(score);
            }
            outbox.updateArchievements(score);
            // uploadScore still applies its sign-in and 10 s throttle checks.
            uploadScore();
        }
    }

    /**
     * True while a Play Games screen started with RC_RESOLVE is open. onStart then starts the
     * helper with auto sign-in off, and onActivityResult clears the flag.
     */
    private boolean awaitingResult = false;

    /**
     * Passed to SignInHelper in onCreate.
     */
    protected int clientMode = CLIENT_GAMES;

    /**
     * Set when a leaderboard is requested before sign-in; onSignInSucceeded opens the board and
     * onSignInFailed drops the request.
     */
    boolean showLeaderboardWhenSignedIn = false;
    /**
     * When set, onSignInSucceeded opens achievements, but only if no leaderboard is pending.
     */
    private boolean showAchievementsWhenSignedIn = false;

    /**
     * Request code for the leaderboard and achievements screens, matched in onActivityResult.
     */
    final static int RC_RESOLVE = 5000;
    final static int CLIENT_GAMES = 0x01;

    // result code that makes the sign-in helper reconnect
    final static int RESPONSE_RECONNECT_REQUIRED = 10001;

    /**
     * Time span and collection used by every leaderboard intent and score load here;
     * loadWorldScore stores a result only for this time span.
     */
    final static int LEADERBOARD_TIME_SPAN = 1;
    final static int LEADERBOARD_COLLECTION = 0;

    /**
     * Highest score queued to the leaderboard this session; reset in onPause.
     */
    int bestScoreSent = 0;

    /**
     * Text of the game-over world score line, which onCreate sets to "...".
     */
    String worldScoreText = "0";
    /**
     * Last world best loaded; onSignInSucceeded restores worldScoreText from it.
     */
    String defaultWorldScore = "...";

    /**
     * Loads the top maxResults scores asynchronously and reads the first entry. The callback
     * updates the text only for the main leaderboard at LEADERBOARD_TIME_SPAN, and it tells the
     * outbox whenever a world best arrives.
     */
    private void loadWorldScore(final int boardId, final int timeSpan, final int maxResults) {
        GoogleApiClient client = signIn.getApiClient();
        String leaderboardId = getString(boardId);
        EffectHelper.prepare();
        Games.Leaderboards.loadTopScores(client, leaderboardId, timeSpan, LEADERBOARD_COLLECTION, maxResults).setResultCallback(
                new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        Leaderboards.LoadScoresResult r = (Leaderboards.LoadScoresResult) result;
                        // An OK status with no scores leaves the text unchanged.
                        if (r != null && r.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK &&
                                r.getScores().getCount() > 0) {
                            String displayScore = r.getScores().get(0).getDisplayScore();
                            if (boardId == R.string.leaderboard_score && timeSpan == LEADERBOARD_TIME_SPAN) {
                                worldScoreText = displayScore;
                                defaultWorldScore = displayScore;
                                if (gameListener != null) {
                                    ((GameScreen) gameListener).setScoreLabel(worldScoreText);
                                }
                            }
                            if (outbox != null) {
                                outbox.bestWorldReceived();
                            }
                        }
                        // The result is released whenever it is present, success or not, to free
                        // its score buffer.
                        if (r != null) {
                            r.release();
                        }
                    }
                });
    }

    public void requestWorldScore() {
        // After a reconnect failure no request is made, and the line shows not_sign_in.
        if (signInFailed) {
            worldScoreText = getString(R.string.not_sign_in);
            return;
        }

        if (signIn.isSignedIn()) {
            // The outbox decides whether a request is due; a single top score is enough for the
            // world best.
            if (outbox != null && outbox.allowRequesWorldScore()) {
                loadWorldScore(R.string.leaderboard_score, LEADERBOARD_TIME_SPAN, 1);
            }
        } else {
            worldScoreText = getString(R.string.not_sign_in);
        }
    }

    /**
     * Tries the Play Store app link first. If starting it throws, for example when nothing handles
     * market URIs, it falls back to the web page.
     */
    void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + getPackageName()));
            startActivity(rateIntent);
        } catch (Exception e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + getPackageName()));
            startActivity(rateIntent);
        }
    }

    /**
     * Submits the outbox score only when signed in, with no failure, and at least 10 s after the
     * last upload. For example, calls 4 s apart return early on the second, while a call 12 s
     * later proceeds.
     */
    final void uploadScore() {
        if (!signIn.isSignedIn()) {
            return;
        }

        if (signInFailed) {
            return;
        }

        if (outbox == null) {
            return;
        }
        long current = System.currentTimeMillis();
        if (current - lastUploadTime < 10000) {
            return;
        }
        // Only the first upload since onCreate shows the toast.
        if (lastUploadTime == 0) {
            Toast.makeText(this, getString(R.string.upload_info), Toast.LENGTH_SHORT).show();
        }
        lastUploadTime = System.currentTimeMillis();

        // The score is set to -1 after submission, so it isn't sent again until the outbox holds a
        // positive score.
        if (outbox.score > 0) {
            Games.Leaderboards.submitScore(signIn.getApiClient(), getString(R.string.leaderboard_score), outbox.score);
            outbox.score = -1;
        }
    }

    /**
     * Looks for the consent checkbox in the activity's views first, then in the given dialog, and
     * returns quietly if neither has it.
     */
    void setupConsentCheckbox(Dialog d) {

        View checkbox = findViewById(R.id.checkbox_euconsent_setting);
        if (checkbox == null) {
            if (d != null) {
                checkbox = d.findViewById(R.id.checkbox_euconsent_setting);
            }
            if (checkbox == null) {
                return;
            }
        }
        final CheckBox cb = (CheckBox)checkbox;
        // Hidden and disabled when consent handling is off or the status is unknown; otherwise
        // shown checked, with text for personalized or non-personalized ads.
        if (ConsentHelper.disabled || ConsentHelper.getStatus() == ConsentStatus.UNKNOWN) {
            cb.setEnabled(false);
            cb.setVisibility(View.GONE);
        } else {
            if (ConsentHelper.getStatus() == ConsentStatus.PERSONALIZED) {
                cb.setEnabled(true);
                cb.setChecked(true);
                cb.setVisibility(View.VISIBLE);
                cb.setText(R.string.euconsent_see_relevant_ads);
            } else {
                cb.setEnabled(true);
                cb.setChecked(true);
                cb.setVisibility(View.VISIBLE);
                cb.setText(R.string.euconsent_see_less_relevant_ads);
            }
            // Each call replaces the listener. It is set after setChecked(true), and the previous
            // listener reacts only to unchecking, so a refresh never opens the prompt.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking opens a non-cancelable prompt; checking it again does nothing.
                    if (!isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                MainActivity.this);
                        builder.setTitle("Consent to Use Data");
                        builder.setNegativeButton(
                                "Revoke and exit app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Revokes consent, refreshes the checkbox, then closes the
                                        // activity.
                                        ConsentHelper.revoke(getContext());
                                        setupConsentCheckbox(settingsDialog);
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        builder.setPositiveButton(
                                "Change consent",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Revokes consent, refreshes the checkbox and requests
                                        // consent again so the user can choose anew.
                                        ConsentHelper.revoke(getContext());
                                        setupConsentCheckbox(settingsDialog);
                                        ConsentHelper.request(MainActivity.this, consentListener);
                                        dialog.dismiss();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (signIn != null) {
            // On return from a Play Games screen, auto sign-in is turned off only for this start
            // and then restored, so the start doesn't trigger auto sign-in.
            if (awaitingResult) {
                boolean autoSignInBefore = signIn.isAutoSignIn();
                signIn.setAutoSignIn(false);
                signIn.start(this);
                signIn.setAutoSignIn(autoSignInBefore);
            } else {
                signIn.start(this);
            }
        }
        EffectHelper.refresh();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Type and amount come from the ad and are passed to the game unchanged.
        String type = rewardItem.getType();
        int amount = rewardItem.getAmount();

        EffectHelper.refresh();
        if (gameListener != null) {
            ((GameScreen) gameListener).onRewarded(type, amount);
        }

        // Closing the game-over dialog and clearing canWatchVideo stops the watch button from
        // returning when the next ad loads.
        if (gameOverDialog != null && gameOverDialog.isShowing()) {
            gameOverDialog.dismiss();
        }
        canWatchVideo = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        EffectHelper.refresh();
        if (adController != null) {
            // A new rewarded ad is requested after each close, and the watch button on a showing
            // dialog is hidden.
            adController.reloadRewarded(true);
        }
        if (gameOverDialog != null && gameOverDialog.isShowing()) {
            if (gameOverDialog.findViewById(R.id.button_watch_video) != null) {
                gameOverDialog.findViewById(R.id.button_watch_video).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        EffectHelper.refresh();
        // Reveals the watch button only when the showing game-over dialog allowed a video.
        if (canWatchVideo && gameOverDialog != null && gameOverDialog.isShowing()) {
            if (gameOverDialog.findViewById(R.id.button_watch_video) != null) {
                gameOverDialog.findViewById(R.id.button_watch_video).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        if (adController != null) {
            adController.resume(this);
        }
        super.onResume();
        if (adController != null) {
            adController.afterResume();
        }
    }

    @Override
    protected void onPause() {
        if (adController != null) {
            adController.pause(this);
        }
        if (signIn != null) {
            // XOR is true only when the flag differs from the value loaded in onCreate, so an
            // unchanged setting isn't written.
            if (signIn.isAutoSignIn() ^ autoSignIn) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("autosignin", signIn.isAutoSignIn());
                ed.commit();
            }
        }

        if (outbox != null) {
            Outbox.saveLocal(outbox, this);
        }
        // Resets the session guard, so the next game over queues any positive score to the
        // leaderboard.
        bestScoreSent = 0;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adController != null) {
            adController.destroy(this);
        }
        // Set to null so that the UI-thread runnables which check it skip ad work after destroy.
        adController = null;

        if (signIn != null) {
            signIn.release();
        }
        signIn = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (signIn != null) {
            signIn.stop();
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        // pass on the activity result to the helper for handling
        signIn.onActivityResult(request, response);

        EffectHelper.refresh();

        // A reconnect-required response marks sign-in as failed and resets the helper; any other
        // response starts the helper again.
        if (request == RC_RESOLVE) {
            awaitingResult = false;
            if (response == RESPONSE_RECONNECT_REQUIRED) {
                signInFailed = true;
                signIn.stop();
                signIn.reset();
            } else {
                // try again
                signIn.start(this);
            }
        }

        // Runs for every request code after the branch above; RESULT_CANCELED and
        // RESPONSE_RECONNECT_REQUIRED differ, so one result never both sets and clears the flag.
        if (response == RESULT_CANCELED) {
            // a cancelled result clears the failure flag
            signInFailed = false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSignInSucceeded() {
        // Restores the last loaded world best, or "..." if none has loaded yet.
        worldScoreText = defaultWorldScore;
        if (gameOverDialog != null && gameOverDialog.isShowing() && gameOverDialog.findViewById(R.id.over_world_score) != null) {
            ((TextView) gameOverDialog.findViewById(R.id.over_world_score)).setText(worldScoreText);
        }
        signInFailed = false;
        // Pending outbox data triggers an upload, which is still subject to the 10 s throttle.
        if (outbox != null && !outbox.isEmpty()) {
            uploadScore();
        }

        // A leaderboard queued by showLeaderboard takes priority over achievements, and both flags
        // are cleared afterwards.
        if (showLeaderboardWhenSignedIn) {
            GoogleApiClient client = signIn.getApiClient();
            String leaderboardId = getString(R.string.leaderboard_score);
            EffectHelper.prepare();
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client,
                    leaderboardId, LEADERBOARD_TIME_SPAN, LEADERBOARD_COLLECTION), RC_RESOLVE);
            awaitingResult = true;
        } else if (showAchievementsWhenSignedIn) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(signIn.getApiClient()),
                    RC_RESOLVE);
            awaitingResult = true;
        }

        showLeaderboardWhenSignedIn = false;
        showAchievementsWhenSignedIn = false;

        // The world best is reloaded on every sign-in, without the outbox check that
        // requestWorldScore applies.
        loadWorldScore(R.string.leaderboard_score, LEADERBOARD_TIME_SPAN, 1);
    }

    @Override
    public void confirmExit() {
        // ExitDialogTask builds or reuses exitDialog on the UI thread.
        runOnUiThread(new ExitDialogTask(this));
    }
}
