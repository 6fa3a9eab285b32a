/*
 * A sealed parent lets a when expression cover both the Int and the String cases without an else
 * branch.
 */
package com.ralletor.goodmorning.model.widget

sealed class WidgetModalItemType(){
    data class IntValue(val value : Int) : WidgetModalItemType()
    data class StringValue(val value : String) : WidgetModalItemType()
}
