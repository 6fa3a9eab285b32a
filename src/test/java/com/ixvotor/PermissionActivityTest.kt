/*
 * Robolectric tests of PermissionActivity's notification-permission flow. Each test sets an empty
 * callback and builds the activity through setup(). It then checks which permission the activity
 * requests, which flags it leaves in the ixvotor shared preferences, and whether it finishes.
 */
package com.ixvotor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Declared with a getter, so the preferences are fetched again on each access rather than held
     * from construction.
     */
    private val vendor get() = app.getSharedPreferences("ixvotor", Context.MODE_PRIVATE)

    private fun start(): PermissionActivity {
        // Set before setup() so the activity already has a callback when it is created; the empty
        // object overrides nothing.
        PermissionActivity.callback = object : i_2.l_2 {}
        return Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
    }

    @Test
    fun asksForNotificationsAndContinuesTheVendorFlowOnGrant() {
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(419, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertTrue(vendor.getBoolean("permission_asked", false))
        assertFalse(activity.isFinishing)

        // Hands the same request code and permission array back as a granted result, as the system
        // does after the dialog.
        activity.onRequestPermissionsResult(419, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(vendor.getBoolean("notifications_allowed", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDenialOrAnEarlierGrantEndsTheScreenWithoutTheVendorFlow() {
        val denied = start()
        // A denial finishes the screen without writing notifications_allowed at all, not even as
        // false.
        denied.onRequestPermissionsResult(419, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)
        assertFalse(vendor.contains("notifications_allowed"))

        // Once the permission is already held, a fresh start requests nothing and finishes at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = start()
        assertNull("not asked again", shadowOf(granted).lastRequestedPermission)
        assertTrue(granted.isFinishing)
    }
}
