package com.ralletor.goodmorning;

/**
 * All behaviour comes from MainActivity; this class adds only $stable.
 */
public final class MainActivityMono extends MainActivity {
  public static final int $stable = 8;
}
