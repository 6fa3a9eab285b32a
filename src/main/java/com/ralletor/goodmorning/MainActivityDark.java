package com.ralletor.goodmorning;

/**
 * A MainActivity variant with no overrides.
 */
public final class MainActivityDark extends MainActivity {
}
