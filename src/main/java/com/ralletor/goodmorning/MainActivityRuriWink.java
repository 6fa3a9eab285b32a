package com.ralletor.goodmorning;

/**
 * Inherits MainActivity unchanged.
 */
public final class MainActivityRuriWink extends MainActivity {
}
