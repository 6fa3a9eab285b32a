package com.ralletor.goodmorning;

/**
 * Inherits everything from MainActivity and adds only the $stable constant.
 */
public final class MainActivityChallengeStart extends MainActivity {
  public static final int $stable = 8;
}
