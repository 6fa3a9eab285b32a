package com.ralletor.goodmorning;

/**
 * A MainActivity subclass that adds no behaviour.
 */
public final class MainActivityChallengeCompleted extends MainActivity {
}
