package com.ralletor.goodmorning;

/**
 * Nothing is declared here; everything comes from MainActivity.
 */
public final class MainActivitySunset extends MainActivity {
}
