package com.ralletor.goodmorning;

/**
 * Another MainActivity subclass with no members of its own.
 */
public final class MainActivityGlow extends MainActivity {
}
