/*
 * Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which is not
 * rebuilt here: an Activity that holds the player its subclass installs.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
}
