/*
 * Names of app features, one constant per feature or screen.
 */
package com.velbetec.analytics;

public enum FeatureName {
    Settings,
    Feedback,
    Share,
    Help,
    Sentences,
    SentenceAssessment,
    ClickedBuy,
    ClickedBanner,
    UserProgressScreen
}
