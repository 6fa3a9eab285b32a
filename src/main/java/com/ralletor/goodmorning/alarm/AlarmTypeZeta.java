package com.ralletor.goodmorning.alarm;

/**
 * Empty abstract class with no members; it cannot be instantiated.
 */
public abstract class AlarmTypeZeta {
}
