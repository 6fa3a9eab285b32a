package com.ralletor.goodmorning;

/**
 * A MainActivity variant that declares nothing of its own.
 */
public final class MainActivityVitamins extends MainActivity {
}
