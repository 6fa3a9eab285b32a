package com.ralletor.goodmorning;

/**
 * Only $stable is declared here; the rest comes from MainActivity.
 */
public final class MainActivitySunset extends MainActivity {
  public static final int $stable = 8;
}
