package com.ralletor.goodmorning;

/**
 * A MainActivity subclass that adds no behaviour and only declares $stable.
 */
public final class MainActivityChallengeCompleted extends MainActivity {
  public static final int $stable = 8;
}
