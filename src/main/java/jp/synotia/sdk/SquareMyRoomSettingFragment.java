/*
 * Screen for which played games appear in the room. On activity creation it fetches the settings
 * and hands their entry list to the adapter, whose taps change the entries in place. onPause sends
 * the current list to the server with no listener, so changes are saved whenever the screen pauses
 * after a successful load.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SquareMyRoomSettingFragment extends SquareListFragmentBase {
    private SquareTask<?> mTask = null;
    private SquareMyRoomSetting mSetting = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_synotia_sdk_fragment_setting_myroom, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTask = SquareMyRoomSetting.getFromServer(getActivity(), new OnFinishedListener<SquareMyRoomSetting>() {
            @Override
            public void onFinished(int errorCode, SquareMyRoomSetting result, String errorMessage) {
                switch (errorCode) {
                case 0: {
                    // Kept so onPause can send the same entries that the adapter changes.
                    mSetting = result;
                    SquareMyRoomSettingAdapter adapter = new SquareMyRoomSettingAdapter(getActivity(), mSetting.getInfoList());
                    setListAdapter(adapter);
                    break;
                }
                default:
                    // On failure mSetting stays null, so onPause sends nothing.
                    SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                    break;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stops a settings load still pending when the view goes; a pause lets it finish.
        if (mTask != null) {
            mTask.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mSetting != null) {
            // Sends on every pause after a load, even if nothing was toggled. The null listener
            // means the outcome is not reported.
            mSetting.updateSetting(getActivity(), null);
        }
        super.onPause();
    }

    @Override
    public int getMenuType() {
        return MENU_TYPE_VISIBLE;
    }

    @Override
    public int getScene() {
        return SquareManager.SCENE_OTHER;
    }

    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.jp_synotia_sdk_square_title_playing_games;
    }
}
