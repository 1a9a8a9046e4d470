/*
 * Shows a dialog only when the Activity behind its context is neither finishing nor destroyed.
 */
package common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Shows dialogs only while their activity can still show them.
 */
public class DialogShower {

    public static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void show(Dialog dialog) {
        Context context = dialog.getContext();
        // Peels off ContextWrapper layers until an Activity turns up or no wrapper is left.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // With no Activity found there is nothing to check, so the dialog is shown.
        if (!(context instanceof Activity) || canShow((Activity) context)) {
            dialog.show();
        }
    }
}
