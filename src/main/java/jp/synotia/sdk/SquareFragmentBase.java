/*
 * Base for the SDK's screen fragments. On attach it requires the hosting activity to be a
 * SquareFragmentListener and keeps it, then reports itself to that listener once the activity is
 * created. Until detach clears the reference, it forwards button blocking to the listener.
 * Subclasses supply the scene, title resource, menu type and header mode.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

abstract class SquareFragmentBase extends Fragment implements SquareFragmentInterface {

	private SquareFragmentListener mListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(!(activity instanceof SquareFragmentListener)) {
            // Hosting this fragment in any other activity fails at attach time.
            throw new ClassCastException("Activity is not SquareFragmentListener");
        }
        mListener = (SquareFragmentListener) activity;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mListener != null) {
			mListener.onFragmentChanged(this);
		}
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Unblocks before the reference is dropped, because once mListener is null blockButton
        // does nothing.
        blockButton(false);
        mListener = null;
    }

    @Override
    public SquareFragmentListener getListener() {
        return mListener;
    }

	@Override
	public Fragment fragment() {
		return this;
	}

    @Override
    public String getTitleString() {
        return null;
    }

    @Override
    public void blockButton(boolean isBlock) {
        if (mListener != null) {
            mListener.requestBlockButton(isBlock);
        }
    }

    @Override
    public boolean isBlockButton() {
        // With no listener attached, buttons count as blocked.
        return mListener == null ? true : mListener.isBlockButton();
    }

	@Override
	public int getResourceType() {
		// The resource type comes from whatever scene the subclass reports.
		return SquareResource.getResourceTypeFromScene(getScene());
	}

}
