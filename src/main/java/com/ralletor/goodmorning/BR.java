/*
 * Holds the single binding resource id, _all, whose value is 0.
 */
package com.ralletor.goodmorning;

public class BR {
  public static final int _all = 0;
}
