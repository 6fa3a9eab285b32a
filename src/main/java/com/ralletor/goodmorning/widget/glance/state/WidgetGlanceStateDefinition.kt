/*
 * Gives Glance one DataStore per widget file key, created on first request and cached in a
 * concurrent map so later requests for that key share one instance. The backing file is the key
 * prefixed with wgs_ in the app's DataStore directory.
 */
package com.ralletor.goodmorning.widget.glance.state

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import androidx.glance.state.GlanceStateDefinition
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object WidgetGlanceStateDefinition : GlanceStateDefinition<WidgetGlanceState> {
   private val cache: ConcurrentHashMap<String, DataStore<WidgetGlanceState>> = ConcurrentHashMap()

   override suspend fun getDataStore(
      context: Context,
      fileKey: String,
   ): DataStore<WidgetGlanceState> = cache.computeIfAbsent(fileKey) { key: String ->
      DataStoreFactory.create(
         serializer = WidgetGlanceStateSerializer,
         corruptionHandler = null,
         produceFile = { context.applicationContext.dataStoreFile("wgs_$key") },
      )
   }

   override fun getLocation(
      context: Context,
      fileKey: String,
   ): File {
      // Must build the same name as produceFile so Glance resolves the file the store writes to.
      return context.applicationContext.dataStoreFile("wgs_$fileKey")
   }

   fun remove(fileKey: String) {
      cache.remove(fileKey)
   }
}
