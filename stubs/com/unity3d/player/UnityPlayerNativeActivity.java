// Stand-in for the Unity engine's UnityPlayerNativeActivity, which no registry serves: a plain
// activity that makes itself Unity's current activity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unity's onCreate also builds its player view.
		UnityPlayer.currentActivity = this;
	}
}
