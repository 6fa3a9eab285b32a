/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.ralletor.goodmorning;

public class DataBindingTriggerClass {
}
