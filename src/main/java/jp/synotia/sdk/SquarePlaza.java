/*
 * Loads paged plaza lists and offers static helpers for the other plaza server calls. As a
 * SquareLoadListBase, callAPI builds a list request from the target, list type, offset and base
 * date, and parseJSON turns each page into SquarePlazaInfo objects. Each parsed page advances the
 * offset and stores the server's last access date, and reloadSetting resets both so the next call
 * starts at the first page. Every static helper posts a SquareNetworkTask to SquareThread's
 * handler, either with an onNetworkResult that parses the reply or, when no data comes back, one
 * built by createSendTask. On a JSON error the parsers log, call fail with code 1 and return null.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquarePlaza extends SquareLoadListBase<SquarePlazaInfo>{
	
	/**
	 * These values index LIST_TYPE_VALUES, so they must stay in the same order as those strings;
	 * LIST_TYPE_COUNT equals the array length and sizes the array in plazaListCount.
	 */
	public static final int LIST_TYPE_OPEN = 0;
	public static final int LIST_TYPE_WAIT = 1;
	public static final int LIST_TYPE_INVITE = 2;
	public static final int LIST_TYPE_CLOSE = 3;
	public static final int LIST_TYPE_COUNT = 4;
	
	private static final String[] LIST_TYPE_VALUES = {
		"open", "wait", "invite", "close"	
	};
	
	/**
	 * TARGET_EVERYONE becomes pickup=true in callAPI; any other value, TARGET_ME included, sends
	 * pickup=false.
	 */
	public static final int TARGET_EVERYONE = 0;
	public static final int TARGET_ME = 1;
	
	private int mTarget = TARGET_EVERYONE;
	private int mListType = LIST_TYPE_OPEN;
	/**
	 * Count of items received so far in this paging run, sent as the offset of the next request.
	 */
	private int mOffset = 0;
	/**
	 * Date taken from the last page's last_access_date and sent with the next request; null before
	 * the first page.
	 */
	private Date mBaseDate = null;
	
	@Override
	protected void reloadSetting(boolean isReload) {
		// Without a reload, offset and date are kept so the next call continues where the last
		// page ended.
		if(isReload) {
			mOffset = 0;
			mBaseDate = null;
		}
	}
	
	public void setTarget(int target) {
		mTarget = target;
	}
	
	public void setListType(int listType) {
		mListType = listType;
	}
	
	@Override
	public HttpURLConnection callAPI(SquareNetwork network) 
			throws IOException, SquareException {
		
		boolean pickup = (mTarget == TARGET_EVERYONE);
		// mListType must be 0 to 3; setListType does not check it, so any other value throws
		// ArrayIndexOutOfBoundsException here.
		String type = LIST_TYPE_VALUES[mListType];
		return network.hirobaList(pickup, type, getUpdateItems(),
				mOffset, mBaseDate);
	}

	@Override
	protected ArrayList<SquarePlazaInfo> parseJSON(String contentString)
			throws JSONException, ParseException {
		
		JSONObject result = new JSONObject(contentString);
		// A missing key or an unparsable date throws JSONException or ParseException out of this
		// method before any item is read.
		mBaseDate = SquareUtil.stringToDate(result.getString("last_access_date"));
		JSONArray dataArray = result.getJSONArray("data_list");
		ArrayList<SquarePlazaInfo> infoList = new ArrayList<SquarePlazaInfo>();
		
		for(int i = 0; i < dataArray.length(); i++) {
			JSONObject data = dataArray.getJSONObject(i);
			SquarePlazaInfo info = SquarePlazaInfo.createFromJSON(data);
			infoList.add(info);
		}
		// An empty page marks the end: pages of 20, 20 and 0 items give offsets 20, 40 and 40, and
		// the last one clears the has-next flag.
		setHasNextItemOnServer(dataArray.length() != 0);
		
		mOffset += dataArray.length();
		
		return infoList;
	}
	
	/**
	 * Rules and features come from one request; a FilterInfo is returned only if both arrays
	 * parse, otherwise null after fail.
	 */
	public static void getFilterListFromServer(Context context, OnFinishedListener<FilterInfo> listener) {
		SquareThread.getHandler().post(
		        new SquareNetworkTask<FilterInfo>(context, "plaza get filter list", listener) {
					@Override
					public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
							SquareException {
						return network.hirobaFilterList();
					}
					
					@Override
					public FilterInfo onNetworkResult(String contentString) {
						FilterInfo result = null;
						try {
							result = new FilterInfo();
							JSONObject jsonResult = new JSONObject(contentString);
							result.mRuleInfoList = SquarePlazaRuleInfo.createFromJSON(
									jsonResult.getJSONArray("rule_list"));
							result.mFeatures = SquareFeatureInfo.createFromJSON(
									jsonResult.getJSONArray("feature_list"));
						} catch (JSONException e) {
							SquareLog.e(false, e.getMessage(), e);
							fail(1, e.getMessage());
							result = null;
						}
						return result;
					}
		});
	}
	
	/**
	 * The detail, register and member helpers below follow one pattern: the captured argument goes
	 * into the API call and the whole reply object is parsed into the result type.
	 */
	public static void getPlazaDetail(Context context, final String plazaId, OnFinishedListener<SquarePlazaDetail> listener) {
		SquareThread.getHandler().post(
		        new SquareNetworkTask<SquarePlazaDetail>(context, "get plaza detail", listener) {
					@Override
					public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
							SquareException {
						return network.hirobaDetail(plazaId);
					}
					
					@Override
					public SquarePlazaDetail onNetworkResult(String contentString) {
						SquarePlazaDetail result = null;
						try {
							JSONObject jsonResult = new JSONObject(contentString);
							result = SquarePlazaDetail.createFromJSON(jsonResult);
						} catch (JSONException e) {
							SquareLog.e(false, e.getMessage(), e);
							fail(1, e.getMessage());
						}
						return result;
					}
		});
	}
	
	public static void registerPlaza(Context context, final SquarePlazaInputData data, final OnFinishedListener<SquarePlazaInfo> listener) {
		SquareThread.getHandler().post(
		        new SquareNetworkTask<SquarePlazaInfo>(context, "register plaza", listener) {
					@Override
					public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
							SquareException {
						return network.hirobaRegister(data);
					}
					
					@Override
					public SquarePlazaInfo onNetworkResult(String contentString) {
						SquarePlazaInfo result = null;
						try {
							JSONObject jsonResult = new JSONObject(contentString);
							result = SquarePlazaInfo.createFromJSON(jsonResult);
						} catch (JSONException e) {
							SquareLog.e(false, e.getMessage(), e);
							fail(1, e.getMessage());
						}
						return result;
					}
		});
	}
	
	public static void getPlazaMemberInfoFromServer(Context context, final String id,
			OnFinishedListener<SquarePlazaMemberInfo> listener) {
		SquareThread.getHandler().post(
			new SquareNetworkTask<SquarePlazaMemberInfo>(context, "get plaza member", listener) {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
					SquareException {
				return network.hirobaPlayerList(id);
			}
			
			@Override
			public SquarePlazaMemberInfo onNetworkResult(String contentString) {
				SquarePlazaMemberInfo result = null;
				try {
					JSONObject jsonResult = new JSONObject(contentString);
					result = SquarePlazaMemberInfo.createFromJSON(jsonResult);
				} catch (JSONException e) {
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
				}
				return result;
			}
		});
	}	

	/**
	 * Send-only helpers use createSendTask, which takes just the API call and the listener,
	 * because their result type is Void and there is nothing to parse.
	 */
	public static void inviteFriendsToPlaza(Context context, final String plazaId,
			final List<String> groupIdList, final List<String> friendIdList,
			final OnFinishedListener<Void> listener) {
		
		SquareNetworkTask<Void> task = SquareNetworkTask.createSendTask(context,
				"hiroba invite", new SquareNetwork.APICallHelper() {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network)
					throws IOException, SquareException {
				return network.hirobaInvite(plazaId, groupIdList, friendIdList);
			}
		}, listener);

		SquareThread.getHandler().post(task);
	}

	public static void requestToAddPlaza(Context context, final String plazaId,
			final OnFinishedListener<Void> listener) {
		SquareNetworkTask<Void> task = SquareNetworkTask.createSendTask(context,
				"hiroba request", new SquareNetwork.APICallHelper() {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network)
					throws IOException, SquareException {
				return network.hirobaRequest(plazaId);
			}
		}, listener);

		SquareThread.getHandler().post(task);
	}

	public static void approveRequest(Context context, final String plazaId,
			final String squareId, final OnFinishedListener<Void> listener) {
		// Wraps the single id in a one-element fixed-size list and delegates to the list overload.
		approveRequest(context, plazaId, Arrays.asList(squareId), listener);
	}

	public static void approveRequest(Context context, final String plazaId,
			final List<String> squareIdList, final OnFinishedListener<Void> listener) {
		SquareNetworkTask<Void> task = SquareNetworkTask.createSendTask(context,
				"hiroba approve", new SquareNetwork.APICallHelper() {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network)
					throws IOException, SquareException {
				return network.hirobaApproval(plazaId, squareIdList);
			}
		}, listener);

		SquareThread.getHandler().post(task);
	}

	public static void deletePlaza(Context context, final String plazaId,
			final OnFinishedListener<Void> listener) {
		SquareNetworkTask<Void> task = SquareNetworkTask.createSendTask(context,
				"delete hiroba", new SquareNetwork.APICallHelper() {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
					SquareException {
				return network.hirobaDelete(plazaId);
			}
		}, listener);

		SquareThread.getHandler().post(task);
	}

	/**
	 * Returns the posted task so the caller keeps a reference to it; getLastInputData and
	 * quickJoin do the same.
	 */
	public static SquareTask<?> plazaListCount(Context context, final Date baseDate,
			OnFinishedListener<int[]> listener) {
		SquareNetworkTask<?> task = new SquareNetworkTask<int[]>(context, "get hiroba count", listener) {

			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
					SquareException {
				return network.hirobaListCount(baseDate);
			}

			@Override
			public int[] onNetworkResult(String contentString) {

				int[] countArray = null;
				try {
					// The array starts at zeros, so a status missing from the reply counts as 0,
					// an unknown status is ignored and a repeated one keeps its last count; e.g. a
					// reply with only open=3 and close=1 gives [3, 0, 0, 1].
					countArray = new int[LIST_TYPE_COUNT];
					JSONArray array = new JSONArray(contentString);
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String type = object.getString("status");
						int count = object.getInt("hiroba_count");
						if ("open".equals(type)) {
							countArray[LIST_TYPE_OPEN] = count;
						} else if ("wait".equals(type)) {
							countArray[LIST_TYPE_WAIT] = count;
						} else if ("invite".equals(type)) {
							countArray[LIST_TYPE_INVITE] = count;
						} else if ("close".equals(type)) {
							countArray[LIST_TYPE_CLOSE] = count;
						}
					}
				} catch (JSONException e) {
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
					countArray = null;
				}

				return countArray;
			}
		};
		
		SquareThread.getHandler().post(task);
		return task;
	}
	
	/**
	 * A separate code set from the LIST_TYPE values: plaza status has three values and user status
	 * four, each with a COUNT equal to that number.
	 */
	public static final int PLAZA_STATUS_OPEN = 0;
	public static final int PLAZA_STATUS_WAIT = 1;
	public static final int PLAZA_STATUS_CLOSE = 2;
	public static final int PLAZA_STATUS_COUNT = 3;
	
	public static final int USER_STATUS_JOIN = 0;
	public static final int USER_STATUS_INVITE = 1;
	public static final int USER_STATUS_APPROVAL = 2;
	public static final int USER_STATUS_NOT_JOIN = 3;
	public static final int USER_STATUS_COUNT = 4;
	
	public static SquareTask<?> getLastInputData(Context context, OnFinishedListener<JSONObject> listener) {
		SquareNetworkTask<?> task = new SquareNetworkTask<JSONObject>(context, "get hiroba last input", listener) {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
					SquareException {
				return network.hirobaLastInputData();
			}
			
			@Override
			public JSONObject onNetworkResult(String contentString) {
				JSONObject res = null;
				try {
					// 配列で返ってきた場合は入力データなしとして扱う
					if(contentString.charAt(0) != '[') {
						res = new JSONObject(contentString);
					}
				} catch (JSONException e) {
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
				}
				return res;
			}
		};
		SquareThread.getHandler().post(task);
		return task;
	}
	
	public static SquareTask<?> quickJoin(Context context, final String iconId, 
			final double latitude, final double longitude, 
			OnFinishedListener<SquarePlazaQuickPlayInfo> listener) {
		SquareTask<?> task = new SquareNetworkTask<SquarePlazaQuickPlayInfo>(context, 
				"quick join", listener) {
			
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
					SquareException {
				// Icon id, latitude and longitude are passed to the quick-join call unchanged, and
				// the reply object is parsed as SquarePlazaQuickPlayInfo.
				return network.hirobaQuickJoin(iconId, latitude, longitude);
			}
			
			@Override
			public SquarePlazaQuickPlayInfo onNetworkResult(String contentString) {
				SquarePlazaQuickPlayInfo info = null;
				try {
					JSONObject result = new JSONObject(contentString);
					info = SquarePlazaQuickPlayInfo.createFromJSON(result);
				} catch (JSONException e) {
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
				}
				return info;
			}
			
		};
		SquareThread.getHandler().post(task);
		return task;
	}
	
	/**
	 * Plain holder with public fields, filled by getFilterListFromServer.
	 */
	public static class FilterInfo {
		public ArrayList<SquarePlazaRuleInfo> mRuleInfoList;
		public ArrayList<SquareFeatureInfo> mFeatures;
	}
}
