package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

/**
 * Shows the current streak count. Below it is an optional row of weekly water dots and
 * week-achievement markers.
 */
class StreakGlanceWidget : BaseGlanceWidget() {

    override val sizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val repo = rememberGlanceDataRepository()
            val colorType = rememberWidgetColorType()
            // Null until the repository emits, so the count reads 0 until then and the achievement
            // row stays empty.
            val info by repo.info.collectAsState(null)

            GlanceTheme(colors = WidgetGlanceTheme.getThemeForColor(colorType)) {
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                ) {
                    WidgetContent(repo, colorType, showLongRecentText = false) {
                        Column(
                            modifier = GlanceModifier.fillMaxSize().padding(bottom = 8.dp)
                        ) {
                            Row(
                                modifier = GlanceModifier.fillMaxSize(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                            ) {
                                Image(
                                    provider = ImageProvider(R.drawable.ic_widget),
                                    contentDescription = null,
                                    modifier = GlanceModifier.size(32.dp)
                                )
                                Spacer(modifier = GlanceModifier.width(8.dp))
                                // The count falls back to 0 when info or currentStreak is null.
                                Text(
                                    text = "${info?.currentStreak ?: 0}",
                                    style = TextStyle(
                                        color = WidgetGlanceTheme.primaryText(colorType),
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 32.sp
                                    )
                                )
                                Text(
                                    text = "d",
                                    style = TextStyle(
                                        color = WidgetGlanceTheme.secondaryText(colorType),
                                        fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    ),
                                    modifier = GlanceModifier.padding(start = 4.dp, bottom = 4.dp)
                                )
                            }

                            Row(
                                modifier = GlanceModifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.Horizontal.CenterHorizontally,
                            ) {
                                // With both flags off, the whole row stays empty, achievement
                                // markers included. The streak-marks flag only acts through this
                                // check: if it is on, achievements show even while water marks are
                                // off.
                                if (!repo.isWidgetWaterMarksEnabled() && !repo.isWidgetStreakMarksEnabled())
                                    return@Row

                                // Each mark is an 8dp dot with a 4dp corner radius, which makes a
                                // full circle. Set marks use the positive color and unset ones use
                                // line. When appWidgetTheme is null, the dot gets no background at
                                // all.
                                if (repo.isWidgetWaterMarksEnabled()) repo.weeklyWaterMarks.forEach {
                                    val dotColor = if (it.isSet) WidgetGlanceTheme.appWidgetTheme?.positive
                                    else WidgetGlanceTheme.appWidgetTheme?.line
                                    Box(
                                        modifier = GlanceModifier
                                            .padding(horizontal = 2.dp)
                                            .size(8.dp)
                                            .cornerRadius(4.dp)
                                            .then(
                                                if (dotColor != null) GlanceModifier.background(dotColor)
                                                else GlanceModifier
                                            ),
                                    ) {}
                                }

                                // Markers appear only when info has a weekAchievement with
                                // isInside set. Each Boolean from toList becomes one 24dp set or
                                // unset image, after any water dots in the same row.
                                info?.weekAchievement?.let { achievement ->
                                    if (!achievement.isInside) return@let
                                    achievement.toList().forEach {
                                        Image(
                                            provider = ImageProvider(
                                                if (it) R.drawable.streak_achievement_set_cycle
                                                else R.drawable.streak_achievement_unset_cycle
                                            ),
                                            contentDescription = null,
                                            modifier = GlanceModifier
                                                .size(24.dp)
                                                .fillMaxHeight()
                                                .padding(1.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
