package com.ralletor.goodmorning;

/**
 * All behaviour comes from MainActivity; this class adds nothing.
 */
public final class MainActivityMono extends MainActivity {
}
