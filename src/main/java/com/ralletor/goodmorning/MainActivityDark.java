package com.ralletor.goodmorning;

/**
 * A MainActivity variant with no overrides; only $stable is declared.
 */
public final class MainActivityDark extends MainActivity {
  public static final int $stable = 8;
}
