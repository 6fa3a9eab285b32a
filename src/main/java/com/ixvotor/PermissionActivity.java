/*
 * Activity that requests the notification permission on Android 13 and later, then closes itself.
 * When the permission is missing, it calls c_2.h and raises the request, and on a grant it passes
 * the static callback to i_2.u. Otherwise it finishes at once.
 */
package com.ixvotor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class PermissionActivity extends Activity {
    static i_2.l_2 callback;

    private void requestPermissionIfNeeded() {
        Context application = getApplicationContext();
        int targetSdkVersion = application.getApplicationInfo().targetSdkVersion;

        // The runtime permission exists only from API 33, and it applies only when the target SDK
        // is also 33 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            if (!(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
                c_2.h(application, true);
                // 419 is the request code that onRequestPermissionsResult matches.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 419);
                return;
            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestPermissionIfNeeded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 419) {
            // An empty grantResults, as when the request is cancelled, counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                i_2.u(getApplicationContext(), callback);
            }
        }

        finish();
        // Passing 0 and 0 suppresses the closing animation.
        overridePendingTransition(0, 0);
    }
}
