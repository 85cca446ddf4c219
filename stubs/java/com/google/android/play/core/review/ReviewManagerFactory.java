/*
 * STAND-IN (stubs/): replaces the in-app review of Play Core 1.x (not served here). This machine
 * has no store, so no review is ever available: requestReviewFlow completes unsuccessfully.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Task.fallo(new IllegalStateException("No store is available to review the app"));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Task.exito(null);
            }
        };
    }
}
