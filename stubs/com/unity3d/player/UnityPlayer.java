// Stand-in for the Unity engine's UnityPlayer, which no registry serves: only the members that this
// plug-in calls. Each message to the game is logged under the tag "Unity" as gameObject.method(message).
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	
	public static Activity currentActivity;
	
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Logs only; Unity delivers it to the object.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
