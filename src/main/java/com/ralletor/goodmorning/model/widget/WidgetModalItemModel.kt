/*
 * Pairs a name with a value that holds either an integer or a string.
 */
package com.ralletor.goodmorning.model.widget

data class WidgetModalItemModel(val name : String,val value : WidgetModalItemType)
