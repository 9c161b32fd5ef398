// Stand-in for the Unity engine's player activity (the engine is not rebuilt here):
// a plain Activity, so that the plug-in's activity can be created and run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
