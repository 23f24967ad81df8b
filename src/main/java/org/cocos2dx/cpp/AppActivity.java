package org.cocos2dx.cpp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.List;

/**
 * The game activity and the bridge between the native game and the Java parts: the native code
 * calls its static methods, and results reach it through Callback.
 */
public class AppActivity extends Cocos2dxActivity {

    private static AppActivity app;

    BillingClientWrapper billingClientWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        billingClientWrapper = new BillingClientWrapper();
        billingClientWrapper.init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingClientWrapper.destroy();
    }

    public static void addSKU(String sku) {
        app.billingClientWrapper.addSKU(sku);
    }

    public static void purchase(String sku, String orderId) {
        app.billingClientWrapper.purchase(app, sku, orderId);
    }

    public static void consume(String purchaseToken) {
        app.billingClientWrapper.consume(purchaseToken);
    }

    /**
     * Hands a result to the native game: 100 with sku, purchaseToken, orderId; 101 with a failure name.
     */
    public static native void Callback(int code, String... args);

    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
