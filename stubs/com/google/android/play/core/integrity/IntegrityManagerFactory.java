/*
 * Stand-in for Google Play's integrity API (com.google.android.play:integrity), whose client only talks to
 * the Play Store and Google's servers, which can't be had here. See StandardIntegrityManager.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
  private IntegrityManagerFactory() { }

  public static StandardIntegrityManager createStandard(Context context) {
    return new StandardIntegrityManager(context.getPackageName());
  }
}
