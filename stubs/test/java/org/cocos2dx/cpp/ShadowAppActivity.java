package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native game's side of AppActivity.Callback (the C++ code is not here): records
 * and prints each call, as "code arg arg...".
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void Callback(int code, String... args) {
        String call = code + " " + String.join(" ", args);
        System.out.println("native Callback " + call);
        calls.add(call);
    }
}
