package com.telvevo.pingpong1;

/**
 * Declares no members, so all behaviour comes from UnityPlayerNativeActivity.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
