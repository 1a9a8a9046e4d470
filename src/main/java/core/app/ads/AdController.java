package core.app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Owns the ad banner and the rewarded video. The unit ids are kept as given and handed to the ads
 * SDK; ads are requested non-personalized unless consent says otherwise.
 */
public class AdController {
    /** Height of a standard banner, in dp. */
    static final int BANNER_HEIGHT_DP = 50;

    /** What runs once the ad step before it has finished. */
    public abstract static class AdCallback {
        public abstract void onDone();
    }

    private String primaryUnitId;
    private String secondaryUnitId;
    private String tertiaryUnitId;
    private AdView banner;
    private RewardedVideoAd rewarded;
    private boolean nonPersonalized = true;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setPrimaryUnitId(String id) {
        primaryUnitId = id;
    }

    public void setSecondaryUnitId(String id) {
        secondaryUnitId = id;
    }

    public void setTertiaryUnitId(String id) {
        tertiaryUnitId = id;
    }

    /** Builds the banner from the primary unit and loads it, and the rewarded video from the secondary. */
    public void setup(Activity activity, RewardedVideoAdListener listener) {
        updateConsent();
        banner = new AdView(activity);
        banner.setAdUnitId(primaryUnitId);
        banner.setVisibility(View.GONE);
        banner.loadAd(request());
        rewarded = MobileAds.getRewardedVideoAdInstance(activity);
        rewarded.setRewardedVideoAdListener(listener);
        reloadRewarded(false);
    }

    public AdView getBannerView() {
        return banner;
    }

    public void setBannerVisible(boolean visible) {
        if (banner != null) {
            banner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isRewardedLoaded() {
        return rewarded != null && rewarded.isLoaded();
    }

    public void showRewardedVideo() {
        if (isRewardedLoaded()) {
            rewarded.show();
        }
    }

    /** Loads the next rewarded video; force loads it even when one is still loaded. */
    public void reloadRewarded(boolean force) {
        if (rewarded != null && (force || !rewarded.isLoaded())) {
            rewarded.loadAd(secondaryUnitId, request());
        }
    }

    /**
     * The banner height in pixels when the game has room for it (space, in dp, is 0 or more);
     * 0 when it has none.
     */
    public int bannerHeightFor(float space) {
        if (space < 0 || banner == null) {
            return 0;
        }
        return (int) (BANNER_HEIGHT_DP * banner.getResources().getDisplayMetrics().density);
    }

    /** Runs callback.onDone() on the UI thread after delayMillis. */
    public void runAfterAd(final AdCallback callback, long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onDone();
            }
        }, delayMillis);
    }

    /** Follows the consent status: later requests are personalized only with consent. */
    public void updateConsent() {
        nonPersonalized = ConsentHelper.getStatus() != ConsentStatus.PERSONALIZED;
        if (banner != null) {
            banner.loadAd(request());
        }
    }

    private AdRequest request() {
        return new AdRequest(nonPersonalized);
    }

    public void pause(Context context) {
        if (banner != null) banner.pause();
        if (rewarded != null) rewarded.pause(context);
    }

    public void resume(Context context) {
        if (banner != null) banner.resume();
        if (rewarded != null) rewarded.resume(context);
    }

    public void afterResume() {
        reloadRewarded(false);
    }

    public void destroy(Context context) {
        handler.removeCallbacksAndMessages(null);
        if (banner != null) banner.destroy();
        if (rewarded != null) rewarded.destroy(context);
    }
}
