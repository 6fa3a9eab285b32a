/*
 * Holds one tag as an id and a name, as carried in RoutineData.tagList.
 */
package com.ralletor.goodmorning.model.widget

data class WidgetTagItem(val id : String, val name:String)
