/*
 * Keeps the ad-consent status in static fields backed by a preferences file. request reloads the
 * stored status and reports it to the listener. While that status is UNKNOWN, it instead shows a
 * non-cancelable dialog whose buttons store PERSONALIZED or NON_PERSONALIZED and then report it.
 * The asking flag keeps a second dialog from opening, and store clears it when a choice is
 * written. revoke stores UNKNOWN so the next request asks again.
 */
package core.app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.branora.brainball.android.R;
import com.google.ads.consent.ConsentStatus;

import common.ui.DialogShower;

/**
 * The user's consent to personalized ads, kept in preferences. While it is unknown, request asks
 * for it.
 */
public class ConsentHelper {

    public interface ConsentListener {
        void onConsentUpdated(ConsentStatus status);
    }

    private static final String PREFS = "consent";
    private static final String KEY = "status";

    /** When set, consent is neither asked nor shown in the settings. */
    public static boolean disabled = false;

    private static ConsentStatus status = ConsentStatus.UNKNOWN;
    private static boolean asking = false;

    /** Forgets what an earlier activity knew; request reads the stored status again. */
    public static void initialize() {
        status = ConsentStatus.UNKNOWN;
        asking = false;
    }

    public static ConsentStatus getStatus() {
        return status;
    }

    public static boolean shouldRequest() {
        return !disabled && !asking && status == ConsentStatus.UNKNOWN;
    }

    /** Reports the stored status, or asks for it first while it is unknown. */
    public static void request(final Activity activity, final ConsentListener listener) {
        // Returns without calling the listener, so a caller gets no answer while consent is
        // disabled or while a dialog is open.
        if (disabled || asking) {
            return;
        }
        // With nothing stored, the default is UNKNOWN's name, so valueOf yields UNKNOWN.
        status = ConsentStatus.valueOf(activity.getSharedPreferences(PREFS, 0)
                .getString(KEY, ConsentStatus.UNKNOWN.name()));
        if (status != ConsentStatus.UNKNOWN) {
            listener.onConsentUpdated(status);
            return;
        }
        // Set before the dialog shows, so shouldRequest stays false until a button is pressed.
        asking = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Consent to Use Data")
                .setCancelable(false)
                .setPositiveButton(R.string.euconsent_see_relevant_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        store(activity, ConsentStatus.PERSONALIZED);
                        // store has just set status, so the listener receives the chosen value.
                        listener.onConsentUpdated(status);
                    }
                })
                .setNegativeButton(R.string.euconsent_see_less_relevant_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        store(activity, ConsentStatus.NON_PERSONALIZED);
                        listener.onConsentUpdated(status);
                    }
                })
                .create();
        DialogShower.show(dialog);
    }

    public static void revoke(Context context) {
        store(context, ConsentStatus.UNKNOWN);
    }

    private static void store(Context context, ConsentStatus newStatus) {
        status = newStatus;
        asking = false;
        // commit writes synchronously, before the listener is told.
        context.getSharedPreferences(PREFS, 0).edit().putString(KEY, newStatus.name()).commit();
    }
}
