/*
 * The engine's activity under the name UnityPlayerActivity extends.
 */
package com.galdavik.dungeonstriker;

public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerActivity {
}
