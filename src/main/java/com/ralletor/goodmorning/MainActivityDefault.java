package com.ralletor.goodmorning;

/**
 * Adds nothing to MainActivity.
 */
public final class MainActivityDefault extends MainActivity {
}
