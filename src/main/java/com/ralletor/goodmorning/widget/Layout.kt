/*
 * Maps a streak count, or a colour and an opacity, to drawable resources. Each mapping comes in
 * two forms: one writes into RemoteViews by view id, and the others set an ImageView, LinearLayout
 * or RelativeLayout directly. The class holds no state, so its methods can be called in any order.
 * The paired methods repeat identical thresholds and resources, so the same numbers give the same
 * drawable in both forms; any change to a range or resource must be copied into every twin to keep
 * them in step.
 */
package com.ralletor.goodmorning.widget

import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.RemoteViews
import com.ralletor.goodmorning.R

class Layout {
    /**
     * Picks one of eleven stage images using half-open ranges [low, high). The ranges meet without
     * overlapping, so exactly one branch runs for any Int. Counts below 2, including zero and
     * negatives, get the seed image, and 200 or more gets the forest image. For example, 14 sets
     * the sprout image and 15 the stem image.
     */
    fun setStreakWidgetDrawableImage(
        views: RemoteViews,
        streakNumber: Int,
    ) {
        // Each test is a separate if, not else-if, so the result stays correct only while the
        // ranges stay disjoint; otherwise a later match overwrites an earlier one.
        if (streakNumber < 2) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_seed)
        }
        if (2 <= streakNumber && streakNumber < 4) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_sprouting_seed)
        }
        if (4 <= streakNumber && streakNumber < 8) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_small_sprout)
        }
        if (8 <= streakNumber && streakNumber < 15) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_sprout)
        }
        if (15 <= streakNumber && streakNumber < 22) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_stem)
        }
        if (22 <= streakNumber && streakNumber < 29) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_branch)
        }
        if (29 <= streakNumber && streakNumber < 51) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_plant)
        }
        if (51 <= streakNumber && streakNumber < 81) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_tree)
        }
        if (81 <= streakNumber && streakNumber < 121) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_flower)
        }
        if (121 <= streakNumber && streakNumber < 200) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_fruit)
        }
        if (200 <= streakNumber) {
            views.setImageViewResource(R.id.widget_streak_image, R.drawable.widget_level_forest)
        }
    }
    /**
     * Uses the same ranges and images as setStreakWidgetDrawableImage, applied straight to an
     * ImageView. For example, a count of 50 shows the plant image and 51 the tree image.
     */
    fun setStreakWidgetPreviewDrawableImage(
        views: ImageView,
        streakNumber: Int,
    ) {
        if (streakNumber < 2) {
            views.setImageResource(R.drawable.widget_level_seed)
        }
        if (2 <= streakNumber && streakNumber < 4) {
            views.setImageResource(R.drawable.widget_level_sprouting_seed)
        }
        if (4 <= streakNumber && streakNumber < 8) {
            views.setImageResource(R.drawable.widget_level_small_sprout)
        }
        if (8 <= streakNumber && streakNumber < 15) {
            views.setImageResource(R.drawable.widget_level_sprout)
        }
        if (15 <= streakNumber && streakNumber < 22) {
            views.setImageResource(R.drawable.widget_level_stem)
        }
        if (22 <= streakNumber && streakNumber < 29) {
            views.setImageResource(R.drawable.widget_level_branch)
        }
        if (29 <= streakNumber && streakNumber < 51) {
            views.setImageResource(R.drawable.widget_level_plant)
        }
        if (51 <= streakNumber && streakNumber < 81) {
            views.setImageResource(R.drawable.widget_level_tree)
        }
        if (81 <= streakNumber && streakNumber < 121) {
            views.setImageResource(R.drawable.widget_level_flower)
        }
        if (121 <= streakNumber && streakNumber < 200) {
            views.setImageResource(R.drawable.widget_level_fruit)
        }
        if (200 <= streakNumber) {
            views.setImageResource(R.drawable.widget_level_forest)
        }
    }

    /**
     * Only an exact Color.BLACK selects the black set; every other value gets the white set.
     * Opacity is bucketed as follows: exactly 255 gives the plain drawable, 171 to 254 the _75
     * one, 81 to 170 _50, 1 to 80 _25, and 0 or below _0. Values above 255 fall into _75, because
     * only 255 matches the first test. For example, 128 gives _50.
     */
    fun setWidgetBackgroundDrawable(
        views: RemoteViews,
        selectedColor: Int,
        opacity: Int,
        layoutId: Int,
    ) {
        if (selectedColor == Color.BLACK) {
            if (opacity == 255) {
                // setInt makes the RemoteViews call setBackgroundResource on the view with id
                // layoutId; nothing changes on screen until these RemoteViews are applied to the
                // widget.
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_black)
            } else if (opacity > 170) {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_black_75)
            } else if (opacity > 80) {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_black_50)
            } else if (opacity > 0) {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_black_25)
            } else {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_black_0)
            }
        } else {
            if (opacity == 255) {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_white)
            } else if (opacity > 170) {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_white_75)
            } else if (opacity > 80) {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_white_50)
            } else if (opacity > 0) {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_white_25)
            } else {
                views.setInt(layoutId, "setBackgroundResource", R.drawable.widget_button_white_0)
            }
        }
    }
    /**
     * Uses the same colour test and opacity buckets as setWidgetBackgroundDrawable, but sets the
     * background on the LinearLayout itself, so no layout id is needed. For example, black at
     * opacity 171 shows widget_button_black_75.
     */
    fun setWidgetPreviewBackgroundDrawable(
        views: LinearLayout,
        selectedColor: Int,
        opacity: Int,
    ) {
        if (selectedColor == Color.BLACK) {
            if (opacity == 255) {
                views.setBackgroundResource(R.drawable.widget_button_black)
            } else if (opacity > 170) {
                views.setBackgroundResource(R.drawable.widget_button_black_75)
            } else if (opacity > 80) {
                views.setBackgroundResource(R.drawable.widget_button_black_50)
            } else if (opacity > 0) {
                views.setBackgroundResource(R.drawable.widget_button_black_25)
            } else {
                views.setBackgroundResource(R.drawable.widget_button_black_0)
            }
        } else {
            if (opacity == 255) {
                views.setBackgroundResource(R.drawable.widget_button_white)
            } else if (opacity > 170) {
                views.setBackgroundResource(R.drawable.widget_button_white_75)
            } else if (opacity > 80) {
                views.setBackgroundResource(R.drawable.widget_button_white_50)
            } else if (opacity > 0) {
                views.setBackgroundResource(R.drawable.widget_button_white_25)
            } else {
                views.setBackgroundResource(R.drawable.widget_button_white_0)
            }
        }
    }
    /**
     * Identical to the LinearLayout version except that it takes a RelativeLayout. All three
     * background methods repeat the thresholds 255, 170, 80 and 0, so they must change together.
     */
    fun setWidgetRelativePreviewBackgroundDrawable(
        views: RelativeLayout,
        selectedColor: Int,
        opacity: Int,
    ) {
        if (selectedColor == Color.BLACK) {
            if (opacity == 255) {
                views.setBackgroundResource(R.drawable.widget_button_black)
            } else if (opacity > 170) {
                views.setBackgroundResource(R.drawable.widget_button_black_75)
            } else if (opacity > 80) {
                views.setBackgroundResource(R.drawable.widget_button_black_50)
            } else if (opacity > 0) {
                views.setBackgroundResource(R.drawable.widget_button_black_25)
            } else {
                views.setBackgroundResource(R.drawable.widget_button_black_0)
            }
        } else {
            if (opacity == 255) {
                views.setBackgroundResource(R.drawable.widget_button_white)
            } else if (opacity > 170) {
                views.setBackgroundResource(R.drawable.widget_button_white_75)
            } else if (opacity > 80) {
                views.setBackgroundResource(R.drawable.widget_button_white_50)
            } else if (opacity > 0) {
                views.setBackgroundResource(R.drawable.widget_button_white_25)
            } else {
                views.setBackgroundResource(R.drawable.widget_button_white_0)
            }
        }
    }
}
