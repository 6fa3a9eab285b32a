package com.ralletor.goodmorning;

/**
 * A MainActivity variant that declares $stable and nothing else.
 */
public final class MainActivityVitamins extends MainActivity {
  public static final int $stable = 8;
}
