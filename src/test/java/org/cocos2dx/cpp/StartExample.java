/*
 * Follows the app's own start-up chain under Robolectric. It builds and resumes the launcher
 * activity, answers a permission request by granting it, and then moves on to the next explicitly
 * started activity until one starts none. The chain is printed as it goes, ending with the
 * activity left in front.
 */
package org.cocos2dx.cpp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android does: the manifest's launcher activity, the user
 * granting the storage permission, and whichever activity it opens. Kept out of the test run:
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = null;
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            front = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // A non-null last request means the activity asked for a permission; the grant is set
            // on the application before the result is delivered, so a recheck of the permission
            // also finds it granted.
            if (shadowOf(front).getLastRequestedPermission() != null) {
                System.out.println("The user grants " + WRITE_EXTERNAL_STORAGE);
                shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
                front.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            // Intents without a component are skipped; the outer loop ends when the activity has
            // started nothing explicit.
            do {
                intent = shadowOf(front).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
        System.out.println("In front: " + front.getClass().getName() + (front.isFinishing() ? " (finishing)" : ""));
    }
}
