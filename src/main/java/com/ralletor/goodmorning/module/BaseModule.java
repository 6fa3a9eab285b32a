/*
 * Empty abstract base with no members; subclasses inherit only this supertype.
 */
package com.ralletor.goodmorning.module;

public abstract class BaseModule {
}
