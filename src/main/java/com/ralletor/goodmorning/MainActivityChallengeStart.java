package com.ralletor.goodmorning;

/**
 * Inherits everything from MainActivity and adds nothing.
 */
public final class MainActivityChallengeStart extends MainActivity {
}
