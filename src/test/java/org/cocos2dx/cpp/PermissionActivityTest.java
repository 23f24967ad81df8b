/*
 * Robolectric tests for PermissionActivity. When the storage permission is already granted, it is
 * expected to open AppActivity and finish at once. Otherwise it requests that permission, and
 * every answer to the request, whether denied, granted or empty, must also open the game and
 * finish, with a toast only on denial.
 */
package org.cocos2dx.cpp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE};

    /**
     * Skips started intents that have no component and expects the first explicit one to target
     * AppActivity; if none is found, started is null and the test fails there.
     */
    private static void assertOpensGame(PermissionActivity activity) {
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionOpensGameAndFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertOpensGame(Robolectric.buildActivity(PermissionActivity.class).setup().get());
    }

    @Test
    public void answersToTheRequest() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Can't some permission, trident may not work!", ShadowToast.getTextOfLatestToast());
        assertOpensGame(activity);

        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        granted.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpensGame(granted);

        PermissionActivity interrupted = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Empty arrays are what Android delivers when the permission request is interrupted.
        interrupted.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertOpensGame(interrupted);
    }
}
