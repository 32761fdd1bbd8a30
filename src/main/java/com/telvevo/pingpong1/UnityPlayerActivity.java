/*
 * Exposes Unity's native player activity under this package, unchanged.
 */
package com.telvevo.pingpong1;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Declares no members, so all behavior comes from the superclass.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
