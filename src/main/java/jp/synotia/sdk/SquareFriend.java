/*
 * Loads a server-side friend list page by page and wraps one-shot friend actions as network tasks.
 * Callers pick the list with the setters. reloadSetting, callAPI and parseJSON override
 * SquareLoadListBase and share the paging state in mOffset, mBaseDate and mIsReload. callAPI
 * chooses the endpoint and sends the current offset and base date. parseJSON turns the returned
 * JSON array into SquareFriendInfo objects, advances the offset and records whether another page
 * exists. Each static helper builds a SquareNetworkTask, hands it the listener and posts it to
 * SquareThread's handler.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquareFriend extends SquareLoadListBase<SquareFriendInfo> {

	static public final int MODE_VISIBLE_ONLY = 0;
    static public final int MODE_ALL = 1;
    static public final int MODE_INVISIBLE_ONLY = 2;

    static public final int LISTTYPE_FRIEND = 0;
    static public final int LISTTYPE_PLAZA = 1;
    static public final int LISTTYPE_GROUP = 2;
    static public final int LISTTYPE_PLAZA_UNAPPROVED = 3;
    static public final int LISTTYPE_APPLICANT = 4;

    /**
     * Sent only by the plain friend-list request. That request also serves unknown list types and
     * a plaza list that has no plaza id.
     */
    private volatile int mMode = MODE_VISIBLE_ONLY;

    /**
     * Number of items received so far, sent as the paging offset. For example, after pages of 20
     * and 15 items the next request asks from 35.
     */
    private int mOffset = 0;
    // mOffsetとセットで使う
    private Date mBaseDate = null;

    /**
     * Keeps the reload flag so that parseJSON can stamp mBaseDate with the time of the response.
     */
    private boolean mIsReload = false;

    /**
     * These are volatile, so values written by the setters are seen by whichever thread later runs
     * callAPI.
     */
    private volatile int mLoadFriendType = LISTTYPE_FRIEND;
    private volatile String mPlazaId = null;
    private volatile String mGroupId = null;


	public SquareFriend() {
	}

	public void setMode(final int mode) {
		mMode = mode;
	}
    public void setLoadListType(final int type) {
        mLoadFriendType = type;
    }
    public void setPlazaId(final String id) {
        mPlazaId = id;
    }
    public void setGroupId(final String id) {
        mGroupId = id;
    }

    @Override
    protected void reloadSetting(boolean isReload) {
        // A reload restarts at offset 0 with no base date. parseJSON then sets the base date, and
        // later pages send it along with the offset.
        if (isReload) {
            mOffset = 0;
            mBaseDate = null;
        }
        mIsReload = isReload;
    }

	@Override
	public HttpURLConnection callAPI(final SquareNetwork network)
			throws IOException, SquareException {
        HttpURLConnection connection = null;
        switch (mLoadFriendType) {
        // A plaza list without a plaza id falls through into the default case and loads the plain
        // friend list with mMode. Any unrecognised type does the same.
        case LISTTYPE_PLAZA:
            if (mPlazaId != null) {
                connection = network.friendListForPlaza(mPlazaId, getUpdateItems(), mOffset, mBaseDate);
                break;
            }
        default:
        case LISTTYPE_FRIEND:
            connection = network.friendList(mMode, getUpdateItems(), mOffset, mBaseDate);
            break;
        case LISTTYPE_GROUP:
            connection = network.friendListForGroup(mGroupId, getUpdateItems(), mOffset, mBaseDate);
            break;
        case LISTTYPE_PLAZA_UNAPPROVED:
            // This list takes no paging arguments, so parseJSON reports no next page for it.
            connection = network.hirobaUnapprovedMembers(mPlazaId);
            break;
        case LISTTYPE_APPLICANT:
            connection = network.approvalList(getUpdateItems(), mOffset, mBaseDate);
            break;
        }
        return connection;
	}

	@Override
	protected ArrayList<SquareFriendInfo> parseJSON(final String jsonString) throws JSONException, ParseException {
		JSONArray json = new JSONArray(jsonString);
		ArrayList<SquareFriendInfo> infoList = new ArrayList<SquareFriendInfo>();
		// A non-object element, or an item missing square_id or nickname, throws and fails the
		// whole page.
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonItem = json.getJSONObject(i);
			SquareFriendInfo info = SquareFriendInfo.createFriendInfoFromJSON(jsonItem);
			infoList.add(info);
		}
		
		// Only a reload sets the base date, to the moment this page was parsed. The following
		// pages are requested with that date.
		if (mIsReload) {
            mBaseDate = new Date();
		}
		// An empty page marks the end of the list; the unapproved list has no further pages.
		setHasNextItemOnServer(json.length() != 0 && mLoadFriendType != LISTTYPE_PLAZA_UNAPPROVED);
		// An empty page leaves the offset unchanged and, through the line above, ends paging.
		mOffset += json.length();

		return infoList;
	}

	/**
	 * Sends a friend request to the given user id. Like the other helpers, it returns as soon as
	 * the task is posted, and the listener is handed to that task.
	 */
	public static void requestFriend(final Context context,
            final String friendId, final OnFinishedListener<Void> listener) {

        SquareTask<?> task = SquareNetworkTask.createSendTask(
                        context, "request friend", new SquareNetwork.APICallHelper() {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network)
                    throws IOException, SquareException {

                return network.friendRequest(friendId);
            }
        }, listener);
        SquareThread.getHandler().post(task);
    }

	public static void searchFriend(final Context context,
            final String friendId, final OnFinishedListener<SearchResult> listener) {
        

		SquareTask<?> task = new SquareNetworkTask<SquareFriend.SearchResult>(
                    context, "search friend", listener) {
            
            @Override
            public HttpURLConnection callAPI(SquareNetwork network)
                    throws IOException, SquareException {

                return network.friendSearch(friendId);
            }
            
            @Override
            public SearchResult onNetworkResult(String contentString) {
                SearchResult result = null;

                //  見つからないと[]を返すので、[]が来たら、エラーにする。
                if (contentString.trim().charAt(0) == '[') {
                    fail(SquareManager.STATUS_NOTFOUND, "not found");
                } else {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(contentString);
                        // optString with a null fallback means a missing field gives null in
                        // SearchResult rather than an error.
                        String id = json.optString("square_id", null);
                        String name = json.optString("nickname", null);
                        String icon = json.optString("icon", null);
                        result = new SearchResult(id, name, icon);
                    } catch (JSONException e) {
                        SquareLog.e(false, e.getMessage(), e);
                        // A malformed object is logged and failed with status 1.
                        fail(1, e.getMessage());
                    }
                }
                
                // Null on both failure paths; a SearchResult comes back only when the object
                // parsed.
                return result;
            }
        };
        SquareThread.getHandler().post(task);
    }

    public static void replyFriendRequest(final Context context,
            final String friendId, final boolean isAccept, final OnFinishedListener<Void> listener) {

        SquareTask<?> task = SquareNetworkTask.createSendTask(
                        context, "reply friend", new SquareNetwork.APICallHelper() {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network)
                    throws IOException, SquareException {

                // isAccept selects the approval endpoint, otherwise the deny endpoint; both take
                // the same friend id.
                return isAccept ? network.friendApproval(friendId) : network.friendDeny(friendId);
            }
        }, listener);
        SquareThread.getHandler().post(task);
    }

    /**
     * Applies one status string to every id in friendList in a single request. The wrappers below
     * pass "hide", "show" and "block".
     */
    public static void friendSetting(final Context context,
            final List<String> friendList, final String status, final OnFinishedListener<Void> listener) {

        SquareTask<?> task = SquareNetworkTask.createSendTask(
                        context, "friend setting", new SquareNetwork.APICallHelper() {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network)
                    throws IOException, SquareException {

                return network.friendSetting(friendList, status);
            }
        }, listener);
        SquareThread.getHandler().post(task);
    }

    /**
     * Sends a game invite to the user with squareId.
     */
    public static void inviteApp(final Context context,
            final String squareId, final OnFinishedListener<Void> listener) {

        SquareTask<?> task = SquareNetworkTask.createSendTask(
                        context, "invite app", new SquareNetwork.APICallHelper() {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network)
                    throws IOException, SquareException {

                return network.gameInvite(squareId);
            }
        }, listener);
        SquareThread.getHandler().post(task);
    }

    //  friendSettingのラッパーたち
    public static void setInvisible(final Context context,
            final List<String> friendList, final OnFinishedListener<Void> listener) {

        friendSetting(context, friendList, "hide", listener);
    }

    public static void setVisible(final Context context,
            final List<String> friendList, final OnFinishedListener<Void> listener) {

        friendSetting(context, friendList, "show", listener);
    }

    public static void addBlockList(final Context context,
            final List<String> friendList, final OnFinishedListener<Void> listener) {

        friendSetting(context, friendList, "block", listener);
    }

    /**
     * Unlike the other helpers, it returns the task it posted, so the caller keeps a reference to
     * it.
     */
    public static SquareTask<?> addDirectly(final Context context,
            final String userId, final String verifyCode, final OnFinishedListener<Void> listener) {

        SquareTask<?> task = SquareNetworkTask.createSendTask(
                        context, "add friend directy", new SquareNetwork.APICallHelper() {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network)
                    throws IOException, SquareException {

                return network.addFriendDirectly(userId, verifyCode);
            }
        }, listener);
        SquareThread.getHandler().post(task);
        return task;
    }

	/**
	 * Result of searchFriend. Its fields are package-private, and each one is null when the
	 * matching key is missing from the reply.
	 */
	static public class SearchResult {
        String mSquareId;
        String mName;
        String mIconUrl;
        
        public SearchResult(String squareId, String name, String iconUrl) {
            mSquareId = squareId;
            mName = name;
            mIconUrl = iconUrl;
        }
    }

}
