/*
 * Sends page views and events to Google Analytics through one shared static tracker that is
 * started lazily. The first trackPageView or trackEvent call starts it and tags the session with
 * version, device model and SDK level custom variables.
 */
package org.norlara.meridianprc.external;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.norlara.meridianprc.core.Utils;

public class AnalyticsManager {
  
  private static GoogleAnalyticsTracker sTracker = null;
  
  /**
   * Always returns true, so the calling condition goes on to send.
   */
  private static boolean start(Context context) {
    sTracker = GoogleAnalyticsTracker.getInstance();
    sTracker.start("UA-XXXXXXXX-X", 20, context);
    // Version
    // Custom variable slots 1 to 4, each with scope 1.
    sTracker.setCustomVar(1, "Version", Utils.getVersionName(context, AnalyticsManager.class), 1);
    sTracker.setCustomVar(2, "Prover", "PRC", 1);
    // Device model
    sTracker.setCustomVar(3, "Device Model", android.os.Build.MODEL, 1);
    // SDK level
    sTracker.setCustomVar(4, "SDK Level", android.os.Build.VERSION.SDK, 1);
    return true;
  }
  
  public static void trackPageView(Context context, String str) {
    // Starts the tracker only when no tracker exists yet; after that every call reuses sTracker.
    if (sTracker != null || start(context)) {
      sTracker.trackPageView(str);
    }
  }
  
  public static void trackEvent(Context context, String category, String action, String label, int amount) {
    if (sTracker != null || start(context)) {
      sTracker.trackEvent(category, action, label, amount);
    }
  }

}
