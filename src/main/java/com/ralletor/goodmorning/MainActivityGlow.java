package com.ralletor.goodmorning;

/**
 * Another MainActivity subclass whose only member is $stable.
 */
public final class MainActivityGlow extends MainActivity {
  public static final int $stable = 8;
}
