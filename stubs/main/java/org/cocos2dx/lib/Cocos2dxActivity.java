package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity, which is not served by any registry: a plain
 * Activity. The real one starts the native game and its GL view.
 */
public class Cocos2dxActivity extends Activity {
}
