/*
 * Stand-in for Unity's native player activity (com.unity3d.player.UnityPlayerNativeActivity),
 * which is not rebuilt here: a UnityPlayerActivity.
 */
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
