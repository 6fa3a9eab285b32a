package com.ralletor.goodmorning;

/**
 * Inherits MainActivity unchanged apart from the $stable constant.
 */
public final class MainActivityRuriWink extends MainActivity {
  public static final int $stable = 8;
}
