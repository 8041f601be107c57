// Stand-in for the vendor SDK's device id: a random id made once and kept in this app's preferences.
package jp.synotia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NoahID
{
	private final Context mContext;

	private NoahID(Context context)
	{
		mContext = context;
	}

	public static NoahID getInstance(Context context)
	{
		return new NoahID(context);
	}

	public String getUID(boolean flag)
	{
		SharedPreferences pref = mContext.getSharedPreferences("noah_id", Context.MODE_PRIVATE);
		String uid = pref.getString("uid", null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			pref.edit().putString("uid", uid).commit();
		}
		return uid;
	}
}
