/*
 * Relays calls from Unity scripts to the NoahParty SDK and reports each outcome back through
 * UnitySendMessage to the Unity object named "NoahParty". Each report carries a method name and a
 * string that is either a decimal result code or a JSON text. Setup, sign-in, sign-out, profile
 * and notice-count requests are posted to the current Unity activity's UI thread; the other calls
 * reach the SDK on the caller's thread. The instance registers itself as the sign-in listener and,
 * when a party screen opens, as the play listener, so onSignin and onPlay forward those events.
 */
package jp.co.calvotor.noah.unity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import jp.synotia.sdk.NoahParty;
import jp.synotia.sdk.NoahPartyUserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class NoahPartyPlugin implements NoahParty.OnSigninListener, NoahParty.OnPlayListener
{

    /**
     * Reading from a parcel ignores its contents and builds a new instance. Nothing is lost,
     * because writeToParcel writes nothing and the class has no instance fields.
     */
    public static final Parcelable.Creator<NoahPartyPlugin> CREATOR = new Parcelable.Creator<NoahPartyPlugin>()
    {
        @Override
        public NoahPartyPlugin createFromParcel(final Parcel in)
        {
            return new NoahPartyPlugin();
        }

        @Override
        public NoahPartyPlugin[] newArray(final int size)
        {
            return new NoahPartyPlugin[size];
        }
    };

    /**
     * Target of every message sent back to Unity. A Unity object with exactly this name must exist
     * in the scene for the callbacks to arrive.
     */
    private static final String NoahPartyObjectName = "NoahParty";
    private static final String TAG = "NoahPartyPlugin";

    public NoahPartyPlugin() {}

    /**
     * The arguments are captured and setup runs later on the UI thread. When this is called from
     * another thread, it returns before the SDK is set up.
     */
    public void setup(final String clientID, final String clientSecret, final String gameID)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NoahParty.setup(UnityPlayer.currentActivity, clientID, clientSecret, gameID);
            }
        });
    }

    public void setDebugMode(final boolean mode)
    {
        NoahParty.setDebugMode(mode);
    }

    public void signin()
    {
        // Captured because inside the Runnable "this" names the Runnable, not the plugin that must
        // receive onSignin.
        final NoahPartyPlugin plugin = this;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NoahParty.signin(plugin);
            }
        });
    }

    public void signout()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NoahParty.signout();
            }
        });
    }

    public boolean isReady()
    {
        return NoahParty.isReady();
    }

    /**
     * Calls the SDK on the caller's thread. The result code arrives as a decimal string on
     * OnAgree, so code 0 reaches Unity as "0".
     */
    public void agreeToTerms()
    {
        NoahParty.agreeToTerms(new NoahParty.OnRetriveDataListener<Void>() {

            @Override
            public void onRetrieve(int code, Void result) {
                UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnAgree", ""+code);
            }
        });
    }

    public void setGUID(final String guid) { NoahParty.setGUID(guid); }

    public void setGameUserName(final String gameUserName) {
        NoahParty.setGameUserName(gameUserName);
    }
    /**
     * Same pattern as agreeToTerms, but the code is reported to OnNickname.
     */
    public void setPartyNickname(final String nickname)
    {
        NoahParty.setPartyNickName(nickname, new NoahParty.OnRetriveDataListener<Void>() {
            @Override
            public void onRetrieve(int code, Void result) {
                UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnNickname", ""+code);
            }
        });
    }

    /**
     * Opens a NoahParty screen of the given type. A non-null option must be the text of a JSON
     * object, whose entries become string extras. A null option uses the overload without a
     * Bundle. This runs on the caller's thread and throws JSONException if option does not parse.
     */
    public void createNoahPartyIntent(int type, final String option) throws JSONException
    {
        Intent i;
        if(option != null){
            JSONObject opt = new JSONObject(option);
            Bundle bundle = new Bundle();
            Iterator<String> iterator = opt.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getString turns non-string values into text, so {"page": 2} becomes the extra
                // "page" = "2".
                bundle.putString(key, opt.getString(key));
            }
            i = NoahParty.createNoahPartyIntent(type, bundle);
        }else{
            i = NoahParty.createNoahPartyIntent(type);
        }
        // If the SDK gives no intent, nothing is started and the play listener is left as it was.
        if(i != null){
            // The listener is registered before the screen starts, so a play chosen there is
            // delivered to onPlay.
            NoahParty.setOnPlayListener(this);
            UnityPlayer.currentActivity.startActivity(i);
        }
    }

    /**
     * Posts a profile request. The answer goes to OnRetrieve as the profile's JSON with a
     * response_code field added, so Unity gets data and status in one string.
     */
    public void retrieveProfile()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NoahParty.retrieveProfile(new NoahParty.OnRetriveDataListener<NoahPartyUserProfile>() {
                    @Override
                    public void onRetrieve(int code, NoahPartyUserProfile prof) {
                        Log.d(TAG, "code = " + code);
                        JSONObject obj = prof.toJSON();
                        try {
                            obj.put("response_code", code);
                        } catch (JSONException e) {
                            // If the code cannot be added, the object is still sent, just without
                            // response_code.
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnRetrieve", obj.toString());
                    }
                });
            }
        });
    }

    /**
     * Sends the count as JSON to OnRetrieveNoticeCount; count 3 with code 0 gives
     * {"count":3,"response_code":0}.
     */
    public void retrieveNoticeCount()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NoahParty.retrieveNoticeCount(new NoahParty.OnRetriveDataListener<Integer>() {
                    @Override
                    public void onRetrieve(int code, Integer result) {
                        Log.d(TAG, "method: retrieveNoticeCount\nresult: "+ result);
                        JSONObject obj = new JSONObject();
                        try {
                            // put with a null value removes the key, so a null result yields only
                            // response_code.
                            obj.put("count", result);
                            obj.put("response_code", code);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnRetrieveNoticeCount", obj.toString());
                    }
                });
            }
        });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes nothing; CREATOR rebuilds an equivalent instance from an empty parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    @Override
    public void onSignin(int code) {
        // The sign-in result from the SDK is forwarded to OnSignin as a decimal string.
        UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnSignin", ""+code);
    }

    @Override
    public void onPlay(String noahPartyID, String hirobaID, String ruleID) {
        // The three IDs of the chosen play are packed under noahparty_id, hiroba_id and rule_id
        // and sent to OnPlay as one JSON text.
        JSONObject obj = new JSONObject();
        try {
            obj.put("noahparty_id", noahPartyID);
            obj.put("hiroba_id", hirobaID);
            obj.put("rule_id", ruleID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnPlay", obj.toString());
    }

    public void webAccountLogin(){
        // The result code is not examined; the intent the SDK supplies is started from the current
        // Unity activity.
        NoahParty.createWebAccountLoginIntent(new NoahParty.OnCreateIntentListener() {
            @Override
            public void onCreateIntent(int code, Intent intent) {
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });
    }

    public void webAccountRegister(){
        // Same flow as webAccountLogin, using the registration intent.
        NoahParty.createWebAccountRegisterIntent(new NoahParty.OnCreateIntentListener() {
            @Override
            public void onCreateIntent(int code, Intent intent) {
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });
    }
}
