package com.ralletor.goodmorning;

/**
 * A MainActivity subclass with no overrides and a single $stable field.
 */
public final class MainActivityRuriCalm extends MainActivity {
  public static final int $stable = 8;
}
