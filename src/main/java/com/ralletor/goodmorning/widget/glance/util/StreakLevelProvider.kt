/*
 * Maps a streak length in days to the widget's growth-stage drawable. The thresholds are checked
 * from smallest upward, so each branch only sees counts above the bound before it.
 */
package com.ralletor.goodmorning.widget.glance.util

import com.ralletor.goodmorning.R

fun getStreakLevelDrawable(streakDay: Int): Int {
    // Zero, one and negative counts all show the seed.
    if (streakDay < 2) {
        return R.drawable.widget_level_seed
    }
    if (streakDay <= 3) {
        return R.drawable.widget_level_sprouting_seed
    }
    if (streakDay <= 7) {
        return R.drawable.widget_level_small_sprout
    }
    if (streakDay <= 14) {
        return R.drawable.widget_level_sprout
    }
    if (streakDay <= 21) {
        return R.drawable.widget_level_stem
    }
    if (streakDay <= 28) {
        return R.drawable.widget_level_branch
    }
    if (streakDay <= 50) {
        return R.drawable.widget_level_plant
    }
    if (streakDay <= 80) {
        return R.drawable.widget_level_tree
    }
    if (streakDay <= 120) {
        return R.drawable.widget_level_flower
    }
    // Days 121 through 199 pass this check and get fruit: 150 shows fruit, while 200 shows forest.
    if (streakDay > 199) {
        return R.drawable.widget_level_forest
    }
    return R.drawable.widget_level_fruit
}
