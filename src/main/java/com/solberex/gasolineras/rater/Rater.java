/*
 * Counts app launches in the default SharedPreferences and, once there have been at least three
 * launches and three days have passed since the first recorded one, asks the user to rate the app.
 * There are two paths that share the same counter and first-launch keys. In the first,
 * inicializarInAppRater asynchronously requests a Play review flow into the static fields, and
 * app_launched_InAppRater later launches it only if that request has already succeeded. In the
 * second, app_launched shows a custom DialogoRate, resets the counter and stops prompting once the
 * user answers yes or no.
 */
package com.solberex.gasolineras.rater;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.solberex.gasolineras.R;
import com.solberex.gasolineras.dialogo.DialogoRate;

public class Rater {


    private static final int DAYS_UNTIL_PROMPT = 3;//Min number of days
    private static final int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches


    /**
     * Shared between inicializarInAppRater and app_launched_InAppRater; reviewInfo stays null
     * until a requestReviewFlow task completes successfully.
     */
    private static ReviewManager manager;
    private static ReviewInfo reviewInfo;

    public static void inicializarInAppRater(final Context mContext) {
        try {
            // Increment launch counter
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // An absent key reads as 0, so the very first call stores 1.
            long launch_count = prefs.getLong(mContext.getString(R.string.pref_rater_key), 0);
            launch_count += 1;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putLong(mContext.getString(R.string.pref_rater_key), launch_count);
            editor.apply();

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong(mContext.getString(R.string.pref_rater_primera_ejec_key), 0);
            // Zero means no first-launch date was ever stored, so the current time is recorded
            // once and kept from then on.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(mContext.getString(R.string.pref_rater_primera_ejec_key), date_firstLaunch);
                editor.apply();
            }

            //Wait at least n days before opening
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // The L suffix keeps the product in long: 3*24*60*60*1000 = 259,200,000 ms, so
                // with the first launch at time T the prompt becomes eligible from T + 259,200,000
                // onward.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {

                    // Only prepares the review; nothing is shown here, and reviewInfo is filled
                    // later by the listener, possibly after this method has returned.
                    manager = ReviewManagerFactory.create(mContext);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(Task<ReviewInfo> task) {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                reviewInfo = task.getResult();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Rating errors are ignored
        }
    }

    /**
     * Does nothing unless a previous inicializarInAppRater call reached the request and its task
     * has already succeeded; calling it too early is silently a no-op.
     */
    public static void app_launched_InAppRater(Activity mActivity) {
        try {
            if (manager != null && reviewInfo != null) {
                Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                    }
                });
            }
        } catch (Exception e) {
            // Rating errors are ignored
        }
    }


    /**
     * Uses the same counter and first-launch keys as inicializarInAppRater, but it also honours
     * the do-not-show flag and resets the counter when it prompts.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // This flag is written only by the dialog's dismiss listener, when the user picks yes or
        // no; once set, launches are no longer counted.
        if (prefs.getBoolean(mContext.getString(R.string.pref_rater_no_mostrar_key), false)) {
            return;
        }

        // Increment launch counter
        long launch_count = prefs.getLong(mContext.getString(R.string.pref_rater_key), 0);
        launch_count += 1;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putLong(mContext.getString(R.string.pref_rater_key), launch_count);
        editor.apply();

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(mContext.getString(R.string.pref_rater_primera_ejec_key), 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(mContext.getString(R.string.pref_rater_primera_ejec_key), date_firstLaunch);
            editor.apply();
        }

        //Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                // Resetting the counter means that three more launches are needed before the next
                // prompt, while the first-launch date is kept, so the day condition stays met from
                // then on.
                editor.putLong(mContext.getString(R.string.pref_rater_key), 0);
                editor.apply();

                showRateDialog(mContext, editor);
            }
        }
    }


    /**
     * The editor passed in is the one from app_launched; it is reused to persist the do-not-show
     * flag when the dialog closes.
     */
    private static void showRateDialog(final Context mContext, final SharedPreferences.Editor sharedPreferencesEditor) {
        final DialogoRate dialogoRater = new DialogoRate(mContext);
        dialogoRater.setText(mContext.getString(R.string.rate_titlo,
                mContext.getString(R.string.app_name)),
                mContext.getString(R.string.rate_texto,
                        mContext.getString(R.string.app_name)));
        dialogoRater.setOptionsText(mContext.getString(R.string.rate_si),
                mContext.getString(R.string.rate_no),
                mContext.getString(R.string.rate_despues));

        //Resolve if the user selects yes(1) or no(2); otherwise nothing is stored
        dialogoRater.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Only actions 1 and 2 store anything; any other value, such as choosing later,
                // leaves the preferences untouched, so the dialog can appear again after three
                // more launches.
                if (dialogoRater.getAccion() == 1) { //Rate
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No app on the device opens the store link
                    }

                    //Update and dont show more
                    sharedPreferencesEditor.putBoolean(mContext.getString(R.string.pref_rater_no_mostrar_key), true);
                    sharedPreferencesEditor.apply();
                } else if (dialogoRater.getAccion() == 2) { //No
                    //Update and dont show more
                    sharedPreferencesEditor.putBoolean(mContext.getString(R.string.pref_rater_no_mostrar_key), true);
                    sharedPreferencesEditor.apply();
                }
            }
        });

        dialogoRater.show();
    }
}
