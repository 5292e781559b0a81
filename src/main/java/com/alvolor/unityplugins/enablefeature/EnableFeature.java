/*
 * Keeps per-feature on/off flags as booleans in UserDefaults, keyed by feature name. A missing key
 * reads as enabled, so a feature stays on until disableFeature stores false for it.
 */
package com.alvolor.unityplugins.enablefeature;

import com.alvolor.unityplugins.utils.UserDefaults;

public class EnableFeature {

  public static boolean isFeatureEnabled(String featureName) {
    // The default of true makes an unknown or never-set name, such as a typo, count as enabled.
    return UserDefaults.getBoolean(featureName, true);
  }

  public static boolean isAdjustEnabled() {
    return isFeatureEnabled("adjust");
  }

  public static boolean isAppseeEnabled() {
    return isFeatureEnabled("appsee");
  }

  public static boolean isLocalyticsEnabled() {
    return isFeatureEnabled("localytics");
  }

  public static boolean isRecordingEnabled() {
    return isFeatureEnabled("recordscreen");
  }

  public static boolean isTenjinEnabled() {
    return isFeatureEnabled("tenjin");
  }

  public static void enableFeature(String featureName) {
    UserDefaults.setBoolean(featureName, true);
  }

  /**
   * This stores an explicit false, which is the only way isFeatureEnabled returns false.
   */
  public static void disableFeature(String featureName) {
    UserDefaults.setBoolean(featureName, false);
  }
}
