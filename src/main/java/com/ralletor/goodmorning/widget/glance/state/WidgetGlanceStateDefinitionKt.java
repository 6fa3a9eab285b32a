/*
 * Builds a DataStore file path inside a "datastore" folder under the application's files
 * directory.
 */
package com.ralletor.goodmorning.widget.glance.state;

import android.content.Context;

import java.io.File;

public final class WidgetGlanceStateDefinitionKt {
    static final File dataStoreFile(Context context, String fileName) {
        // The file is only named here, not created.
        File file = new File(context.getApplicationContext().getFilesDir(), "datastore/" + fileName);
        return file;
    }
}
