/*
 * Stand-in for the Unity engine's player activity: a plain Activity. The engine's view and native
 * code are not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
