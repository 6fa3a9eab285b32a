/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.ralletor.goodmorning;

public abstract class GoodmorningTypeBeta {
}
