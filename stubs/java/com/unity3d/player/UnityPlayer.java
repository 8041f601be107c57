// Stand-in for the Unity engine's player view: UnitySendMessage hands each message to the game's side,
// which reads the list below.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout
{
	public static Activity currentActivity;
	/** Every message sent so far, as "object.method(message)". */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public UnityPlayer(Activity activity)
	{
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String object, String method, String message)
	{
		String line = object + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}

	public void resume()
	{
	}
}
