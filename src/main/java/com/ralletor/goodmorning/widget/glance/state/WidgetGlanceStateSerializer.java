package com.ralletor.goodmorning.widget.glance.state;

import kotlinx.serialization.json.Json;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.datastore.core.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

public final class WidgetGlanceStateSerializer implements Serializer<WidgetGlanceState> {
    public static final WidgetGlanceStateSerializer INSTANCE = new WidgetGlanceStateSerializer();
    /**
     * One shared instance is returned for every default read.
     */
    private static final WidgetGlanceState defaultValue = new WidgetGlanceState();
    public static final int $stable = 8;

    private WidgetGlanceStateSerializer() {
    }

    @Override
    public WidgetGlanceState getDefaultValue() {
        return defaultValue;
    }

    /**
     * Any read or parse failure, including an empty or corrupt file, yields the default state.
     * Reads never fail the store this way.
     */
    @Override
    public Object readFrom(InputStream input, Continuation<? super WidgetGlanceState> $completion) {
        try {
            Json json = Json.Default;
            WidgetGlanceState widgetGlanceState = (WidgetGlanceState) json.decodeFromString(WidgetGlanceState.Companion.serializer(), StringsKt.decodeToString(ByteStreamsKt.readBytes(input)));
            return widgetGlanceState;
        } catch (Exception e) {
            return getDefaultValue();
        }
    }

    /**
     * Writes the state as UTF-8 JSON with the default Json settings. readFrom decodes with the
     * same settings, so the two must change together.
     */
    @Override
    public Object writeTo(WidgetGlanceState t, OutputStream output, Continuation<? super Unit> $completion) throws IOException {
        output.write(StringsKt.encodeToByteArray(Json.Default.encodeToString(WidgetGlanceState.Companion.serializer(), t)));
        return Unit.INSTANCE;
    }
}
