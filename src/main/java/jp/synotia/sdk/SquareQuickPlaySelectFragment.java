/*
 * Shows a grid of quick-play buttons and joins a quick-play plaza using the pressed button's icon
 * id and the device location. A location request starts as soon as the activity exists, and a
 * press stores the icon id. If no location is held, the press shows a progress dialog and asks
 * again; otherwise quickJoin sends the request and, on success, pushes the waiting fragment.
 * mLocationStatus links the location callbacks, the click handler and the lifecycle methods, and
 * mIsPaused decides whether a failure dialog is shown at once or held back until onResume.
 */
package jp.synotia.sdk;

import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/*
 * Fragment for quick play.
 */
public class SquareQuickPlaySelectFragment extends SquareFragmentBase {

	/**
	 * The order of these ids fixes each button's tag in onActivityCreated: the first id gets "1"
	 * and the ninth gets "9".
	 */
	private static final int[] BUTTON_IDS = { R.id.jp_synotia_sdk_quickPlaySelectButton1,
			R.id.jp_synotia_sdk_quickPlaySelectButton2,
			R.id.jp_synotia_sdk_quickPlaySelectButton3,
			R.id.jp_synotia_sdk_quickPlaySelectButton4,
			R.id.jp_synotia_sdk_quickPlaySelectButton5,
			R.id.jp_synotia_sdk_quickPlaySelectButton6,
			R.id.jp_synotia_sdk_quickPlaySelectButton7,
			R.id.jp_synotia_sdk_quickPlaySelectButton8,
			R.id.jp_synotia_sdk_quickPlaySelectButton9,
	};

	// button views for quick play
	ImageButton[] mIconButtons = new ImageButton[BUTTON_IDS.length];

	// latitude and longitude
	private double mLatitude = Double.NaN;
	private double mLongitude = Double.NaN;

	// location status values
	private static final int LOCATION_STATUS_NONE = 0;
	private static final int LOCATION_STATUS_GETTING = 1;
	private static final int LOCATION_STATUS_GOT = 2;
	private static final int LOCATION_STATUS_GETTING_FAIL_ONPAUSE = 3;
	/**
	 * Set to GETTING only when a request is accepted and to GOT when a location arrives.
	 * failedToGetLocation sets it to NONE or GETTING_FAIL_ONPAUSE.
	 */
	private int mLocationStatus = LOCATION_STATUS_NONE; // initially no location

	/**
	 * Icon id of the press still waiting to join. It is cleared once quickJoin sends a request, so
	 * a later location callback with no new press does not join again.
	 */
	private String mSelectedIconId = null;

	/**
	 * Non-null while a progress dialog is pushed, so that at most one is pushed and it is removed
	 * only once.
	 */
	private SquareProgressDialog mProgressDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_quick_play_select, container, false);

		// find views
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			mIconButtons[i] = (ImageButton) v.findViewById(BUTTON_IDS[i]);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The block stays on until a failure path or the join callback releases it; the
				// success path leaves it on while the waiting screen is pushed.
				if (!isBlockButton()) {
					blockButton(true);
					ImageButton button = (ImageButton) v;
					mSelectedIconId = (String) button.getTag();

					// While a request is still GETTING, quickJoin returns false and only the
					// dialog is shown; the pending location callback later calls quickJoin with
					// the stored id. When the status is GOT, the join is sent at once and no
					// dialog is shown.
					if (mLocationStatus == LOCATION_STATUS_NONE) { // get location first
						showProgressDialog();
						getLocation();
					} else if (!quickJoin()) {
						showProgressDialog();
					}
				}
			}
		};

		// set click listener
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			// These "1".."9" tags are the icon ids sent by quickJoin.
			mIconButtons[i].setTag(Integer.toString(i + 1));
			mIconButtons[i].setOnClickListener(clickListener);
		}
		// at next loop, scale button image and layout height
		getView().post(new Runnable() {

			@Override
			public void run() {
				// This runs from a post after layout, when getWidth returns the laid-out width.
				// Example: view width 300 and image width 150 give a rate of 2.0, so the image is
				// drawn at twice its size and a height of 120 becomes 240.
				for (ImageButton button : mIconButtons) {
					int viewWidth = button.getWidth(); // current view width
					int imageWidth = button.getDrawable().getBounds().width(); // original image size

					float rate = (float) viewWidth / imageWidth;
					Matrix matrix = new Matrix();
					matrix.postScale(rate, rate);
					button.setImageMatrix(matrix);
					// The height is scaled by the same rate as the image so the enlarged image
					// fits vertically.
					button.getLayoutParams().height = (int) (button.getHeight() * rate);
				}
				// update layout
				getView().requestLayout();
			}
		});

		// The request starts on entry so that a later press usually finds a location already held.
		getLocation();

	}

	/**
	 * Sends the join only when a location is held and a press is pending, and returns whether it
	 * did; the click handler shows a dialog only when this returns false. In the callback, a
	 * detached fragment only releases the buttons, an error shows the network dialog and releases
	 * them, and success removes the progress dialog and pushes the waiting screen with the result.
	 */
	private boolean quickJoin() {

		boolean willQuickJoin = false;

		if (mLocationStatus == LOCATION_STATUS_GOT && mSelectedIconId != null) {
			willQuickJoin = true;
			SquarePlaza.quickJoin(getActivity(), mSelectedIconId, mLatitude, mLongitude,
					new OnFinishedListener<SquarePlazaQuickPlayInfo>() {

						@Override
						public void onFinished(int errorCode, SquarePlazaQuickPlayInfo result, String errorMessage) {
							if(getListener() == null || getActivity() == null){	// fragment is removed or detached
								blockButton(false);
								return;
							}
							if (errorCode != 0) {
								SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
								blockButton(false);
							} else {
								dismissProgressDialog();
								// show waiting screen
								SquareQuickPlayWaitingFragment fragment = SquareQuickPlayWaitingFragment.create(result);
								getListener().requestPushFragment(fragment);
							}
						}
					});
			// Cleared right after sending so that a second location callback cannot send another
			// join for the same press.
			mSelectedIconId = null;
		}
		return willQuickJoin;
	}

	/**
	 * Gets the manager on the first call and reuses it later. Each call registers a new listener,
	 * and a missing manager or a rejected request goes straight to failedToGetLocation.
	 */
	private void getLocation() {
		if (mLocationManager == null) {
			SquareLocationManager manager = SquareLocationManager.getManager(getActivity());
			if (manager == null) {
				// no location manager available
				failedToGetLocation();
				return;
			}
			mLocationManager = manager;
		}

		SquareLocationManager.SquareLocationListener listener = new SquareLocationManager.SquareLocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				SquareLog.d(false, "Location Longitude: " + location.getLongitude());
				SquareLog.d(false, "Location Latitude : " + location.getLatitude());

				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				mLocationStatus = LOCATION_STATUS_GOT;

				dismissProgressDialog();
				// quickJoin does nothing unless a press is pending, so a location that arrives
				// before any press is only stored.
				quickJoin();	// try to join
			}

			@Override
			public void onProviderDisabled(String provider) {
				SquareLog.d(false, "Location: provider disabled");
				failedToGetLocation();
			}

			@Override
			public void onProviderEnabled(String provider) {
				SquareLog.d(false, "Location: provider enabled");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				switch (status) {
				case LocationProvider.AVAILABLE:
					SquareLog.v(false, "Location: AVAILABLE");
					break;

				case LocationProvider.OUT_OF_SERVICE:
					SquareLog.v(false, "Location: OUT_OF_SERVICE");
					// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both count as failure; AVAILABLE
					// is only logged.
					failedToGetLocation();
					break;

				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					SquareLog.v(false, "Location: TEMPORARILY_UNAVAILABLE");
					failedToGetLocation();
					break;

				default:
					break;
				}
			}

			@Override
			public void onTimeout() {
				SquareLog.v(false, "Location: timeout");
				failedToGetLocation();
			}
		};

		if (mLocationManager.requestLocation(listener)) {
			mLocationStatus = LOCATION_STATUS_GETTING;
		} else {
			// fail to request
			SquareLog.e(false, "Location: failed to get location");
			failedToGetLocation();
		}
	}

	private boolean mIsPaused = false;

	/**
	 * While paused, no dialog is shown; the GETTING_FAIL_ONPAUSE status makes onResume reset to
	 * NONE and show the dialog then. Otherwise the status drops to NONE so the next press asks for
	 * the location again.
	 */
	private void failedToGetLocation() {
		dismissProgressDialog();
		blockButton(false);
		if (mIsPaused) {
			mLocationStatus = LOCATION_STATUS_GETTING_FAIL_ONPAUSE;
		} else {
			mLocationStatus = LOCATION_STATUS_NONE;	// allow get location next 'quick play' button pressed
			showFailedLocationDialog();
		}
	}

	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_NOTHING;
	}

	@Override
	public int getMenuType() {
		return MENU_TYPE_INVISIBLE;
	}

	@Override
	public int getScene() {
		return SquareManager.SCENE_PLAZA;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.jp_synotia_sdk_square_title_quick_play;
	}

	private SquareLocationManager mLocationManager = null;

	private void showFailedLocationDialog() {
		if (getActivity() != null) {
			SquareAlertDialog dialog = SquareAlertDialog.createErrorDialog(getActivity(),
					R.string.jp_synotia_sdk_square_message_failed_to_get_location);
			getListener().requestPushDialog(dialog);
		}
	}

	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = SquareProgressDialog.createProgressDialog(R.string.jp_synotia_sdk_square_message_getting_location);
			getListener().requestPushDialog(mProgressDialog);
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			getListener().requestRemoveDialog(mProgressDialog);
			mProgressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before the switch so that a failure from a restarted request shows its dialog
		// right away.
		mIsPaused = false;
		switch (mLocationStatus) {
		case LOCATION_STATUS_NONE:
			// do nothing
			break;
		// onPause removed the progress dialog and the location request, so a request still marked
		// GETTING shows the dialog again and asks for the location again.
		case LOCATION_STATUS_GETTING:
			showProgressDialog();
			getLocation();
			break;
		case LOCATION_STATUS_GETTING_FAIL_ONPAUSE: // location failed before, but ignored
			mLocationStatus = LOCATION_STATUS_NONE;
			showFailedLocationDialog();
			break;
		case LOCATION_STATUS_GOT:
			// do nothing
			break;
		default:
			break;
		}
	}

	/**
	 * Stops location updates and removes the progress dialog but keeps mLocationStatus, so
	 * onResume can tell whether a request must be restarted.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mLocationManager != null) {
			mLocationManager.removeUpdate();
		}
		mIsPaused = true;
		dismissProgressDialog();
	}

}
