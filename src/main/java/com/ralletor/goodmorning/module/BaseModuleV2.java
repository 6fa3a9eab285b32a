/*
 * Empty abstract type; subclasses gain only this shared supertype, no behaviour.
 */
package com.ralletor.goodmorning.module;

public abstract class BaseModuleV2 {
}
