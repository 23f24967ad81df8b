/*
 * Asks for storage write access before the game starts. onCreate checks the permission: when it is
 * already granted, AppActivity starts at once; otherwise the system dialog opens and
 * onRequestPermissionsResult continues from there. Both a grant and a denial lead to
 * startMainActivity.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Start screen that opens AppActivity and finishes itself once the WRITE_EXTERNAL_STORAGE request is answered.
 */
public class PermissionActivity extends Activity
{
    /**
     * Matches the result to the request made in requestAppPermissions. Results with any other code
     * are ignored, and the screen then stays open.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.i("cocos2d", "PermissionActivity PermissionActivity \n" );
        requestAppPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case PERMISSION_REQUEST_CODE:

                boolean ok = true;
                // An interrupted request delivers empty arrays, so the loop does not run, ok stays
                // true, and the success branch starts the game.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ok = false;
                        break;
                    }
                }

                // On denial a toast warns and the game starts all the same; the permission is
                // not requested again.
                if (!ok) {
                    Toast.makeText(this, "Can't some permission, trident may not work!",
                            Toast.LENGTH_LONG).show();
                    startMainActivity();
                } else {
                    Log.i("cocos2d", "onRequestPermissionsResult success \n" );
                    startMainActivity();
                }

                break;
        }
    }

    private void requestAppPermissions() {
        Log.i("cocos2d", "requestAppPermission \n" );
        // Checked on every creation of this screen, so a permission granted on an earlier run
        // skips the dialog entirely.
        int ok = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ok != PackageManager.PERMISSION_GRANTED) {
            Log.i("cocos2d", "requestAppPermission going \n" );
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }else{
            Log.i("cocos2d", "requestAppPermission success \n" );
            startMainActivity();
        }
    }

    private void startMainActivity(){
        Log.i("cocos2d", "StartMainActivit \n" );
        Intent intent = new Intent(this, AppActivity.class);
        this.startActivity(intent);
        // finish removes this screen from the back stack, so pressing Back in the game does not
        // return here.
        this.finish();
    }

}
