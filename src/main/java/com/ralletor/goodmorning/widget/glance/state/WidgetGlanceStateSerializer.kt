/*
 * Stores each widget's WidgetGlanceState for DataStore as JSON text, and falls back to a fresh
 * default state whenever the stored bytes cannot be decoded.
 */
package com.ralletor.goodmorning.widget.glance.state

import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.json.Json

object WidgetGlanceStateSerializer : Serializer<WidgetGlanceState> {
    override val defaultValue: WidgetGlanceState = WidgetGlanceState()

    override suspend fun readFrom(input: InputStream): WidgetGlanceState {
        return try {
            Json.Default.decodeFromString(WidgetGlanceState.serializer(), input.readBytes().decodeToString())
        } catch (e: Exception) {
            defaultValue
        }
    }

    override suspend fun writeTo(t: WidgetGlanceState, output: OutputStream) {
        output.write(Json.Default.encodeToString(WidgetGlanceState.serializer(), t).encodeToByteArray())
    }
}
