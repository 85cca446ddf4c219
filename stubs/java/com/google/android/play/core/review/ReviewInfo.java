/*
 * STAND-IN (stubs/): replaces the in-app review of Play Core 1.x (not served here). This machine
 * has no store, so no review is ever available: requestReviewFlow completes unsuccessfully.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {
    private ReviewInfo() {
    }
}
