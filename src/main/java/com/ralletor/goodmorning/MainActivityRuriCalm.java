package com.ralletor.goodmorning;

/**
 * A MainActivity subclass with no overrides.
 */
public final class MainActivityRuriCalm extends MainActivity {
}
