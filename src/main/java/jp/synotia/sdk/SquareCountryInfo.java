/*
 * Holds a country's dialing code and name, with display text built once from a format resource.
 */
package jp.synotia.sdk;

import android.content.Context;

class SquareCountryInfo
{
    private String mCode;
    private String mName;
    private String mUIText;

    public SquareCountryInfo(Context context, String code, String name)
    {
        mCode = code;
        mName = name;
        // toString returns this text, so list widgets that render items through toString show it.
        mUIText = context.getResources().getString(R.string.jp_synotia_sdk_square_format_tel_country_code,
                name, code);
    }

    public String getCode()
    {
        return mCode;
    }

    public String getName()
    {
        return mName;
    }

    public String toString()
    {
        return mUIText;
    }

}
