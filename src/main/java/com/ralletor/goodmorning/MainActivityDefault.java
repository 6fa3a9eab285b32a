package com.ralletor.goodmorning;

/**
 * Adds nothing to MainActivity except the $stable constant.
 */
public final class MainActivityDefault extends MainActivity {
  public static final int $stable = 8;
}
