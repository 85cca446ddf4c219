/*
 * STAND-IN (stubs/): replaces the in-app review of Play Core 1.x (not served here). This machine
 * has no store, so no review is ever available: requestReviewFlow completes unsuccessfully.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
