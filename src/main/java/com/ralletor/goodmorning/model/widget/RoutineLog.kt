/*
 * Pairs a date string with a map from routine keys to integers.
 */
package com.ralletor.goodmorning.model.widget

data class RoutineLog(
    val date: String,
    val routines: Map<String, Int>
)
