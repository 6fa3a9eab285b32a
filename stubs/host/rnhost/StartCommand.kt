// The start command (README "Start"): does the host's part only. Robolectric stands for Android and
// starts MainApplication; this launches the enabled launcher activity with a deep link and a push
// payload, then calls the registered modules the way JS does and prints what comes back.
// Not a test: it asserts nothing. Run: mvn -q test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false
package rnhost

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.module.WatchModule
import com.ralletor.goodmorning.utils.PendingPushLink
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartCommand {
    @Test
    fun start() {
        val app: MainApplication = ApplicationProvider.getApplicationContext()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("routinery://page/analysis"))
            .putExtra("google.message_id", "start-1").putExtra("screen", "routine")
        @Suppress("UNCHECKED_CAST")
        val variant = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(variant, launch).setup().get()
        val js = app.reactHost.currentReactContext as RecordingReactContext

        println("== start")
        println("application: ${app.javaClass.name}")
        println("activity:    ${activity.javaClass.name} (current in React: ${js.currentActivity === activity}), data ${activity.intent.dataString}")
        js.packages.forEach { pkg ->
            val names = (pkg as? BaseReactPackage)?.getReactModuleInfoProvider()?.getReactModuleInfos()?.keys?.sorted()
            println("package:     ${pkg.javaClass.name}: ${names?.joinToString() ?: "-"}")
        }
        println("push stored: ${PendingPushLink.read(app)}")

        println("== watch")
        val delegate: Any = ReflectionHelpers.getField(activity, "wearableDelegate")
        repeat(100) { if (!ReflectionHelpers.getField<Boolean>(delegate, "isWearableClientInitialized")) Thread.sleep(20) }
        WatchModule(js).sendRoutineData(JavaOnlyMap.of("request", "routine",
            "routineList", JavaOnlyArray.of(JavaOnlyMap.of("id", "r1", "title", "Morning", "routines", JavaOnlyArray()))))
        println("WatchModule.sendRoutineData -> WearableDelegate data requests put: ${ReflectionHelpers.getField<Int>(delegate, "count")}" +
            " (Google Play services is absent here: the Data Layer answers nothing)")
    }
}
