/*
 * Base for list screens that talk to their hosting activity through SquareFragmentListener. The
 * listener is captured on attach, told about the fragment once its activity is created, and
 * dropped on detach. Button blocking goes through it.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

abstract class SquareListFragmentBase extends ListFragment implements
        SquareFragmentInterface {

    private SquareFragmentListener mListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement the listener interface; otherwise attaching fails with a
        // ClassCastException.
        if (!(activity instanceof SquareFragmentListener)) {
            throw new ClassCastException(
                    "Activity is not SquareFragmentListener");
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

        // Releases any block before the listener is cleared, because blockButton needs the
        // listener to reach the host.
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
        // Without a host, reports the button as blocked so clicks stay inert.
        if (mListener == null) {
            return true;
        }
        return mListener.isBlockButton();
    }

    @Override
    public int getResourceType() {
        return SquareResource.getResourceTypeFromScene(getScene());
    }
}
