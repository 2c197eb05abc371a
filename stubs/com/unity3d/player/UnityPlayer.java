/*
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage writes its three arguments to the
 * Android log under the tag "Unity" instead of handing them to a game object.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String aGameObject, String aMethod, String aMessage) {
		Log.i("Unity", aGameObject + " " + aMethod + " " + aMessage);
	}
}
