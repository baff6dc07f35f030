/*
 * An empty activity class that only extends UnityPlayerNativeActivity.
 */
package com.galdavik.dungeonstriker;

public class UnityPlayerActivity extends UnityPlayerNativeActivity{
}
