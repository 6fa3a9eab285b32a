/*
 * Converts widget sizes to Dp, either from home-screen cells or as shares of the size Glance is
 * composing now.
 */
package com.ralletor.goodmorning.widget.glance.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.LocalSize

/**
 * Four cells give 4 * 70 - 30 = 250dp.
 */
fun widgetCellsToDp(cells: Int): Dp = (cells * 70 - 30).dp

@Composable
fun wwp(percent: Float): Dp = LocalSize.current.width * (percent / 100.0f)

@Composable
fun whp(percent: Float): Dp = LocalSize.current.height * (percent / 100.0f)

/**
 * Padding is taken off once before dividing: 300dp wide, 20dp padding and 4 columns give 70dp
 * each.
 */
@Composable
fun widgetColumnUnit(column: Int, padding: Dp = 0.dp): Dp = (LocalSize.current.width - padding) / column

@Composable
fun widgetRowUnit(row: Int, padding: Dp = 0.dp): Dp = (LocalSize.current.height - padding) / row
