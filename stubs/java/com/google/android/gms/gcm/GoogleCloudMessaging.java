// Stand-in for Google Play services' cloud messaging client: registration ids are made for this app and sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private final Context mContext;

	private GoogleCloudMessaging(Context context)
	{
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		return UUID.nameUUIDFromBytes((mContext.getPackageName() + ":" + String.join(",", senderIds)).getBytes()).toString();
	}

	public void unregister() throws IOException
	{
	}
}
