/*
 * Shows the plazas tied to the current user, with four toggle buttons switching between the open,
 * waiting, invited and closed lists. The selected button's index is held in mActiveButton and
 * saved across recreation. That index goes straight to the adapter as its list type and to the
 * base class through getListType, so the BUTTON_* values must equal the matching
 * SquarePlaza.LIST_TYPE_* values. Picking a different button, or calling changeListType once the
 * fragment is added, calls cancelToLoad and then loadPlazaList(true). updateAdapter creates the
 * adapter on the first data and afterwards only updates its list type and redraws.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class SquarePlazaForMeFragment extends SquarePlazaListFragmentBase {
	
	private static final int BUTTON_NUM = 4;
	
	private static final int BUTTON_OPEN = 0;
	private static final int BUTTON_WAITING = 1;
	private static final int BUTTON_INVITE = 2;
	private static final int BUTTON_CLOSED = 3;
	
	private static final String KEY_ACTIVE_BUTTON = "activeButton";

	private ToggleButton[] mButtons = new ToggleButton[BUTTON_NUM];

	/**
	 * -1 means no button has been chosen yet. changeListType can set the index before the view
	 * exists, and onActivityCreated then keeps that choice.
	 */
	private int mActiveButton = -1;
	
	private SquareTask<?> mCountTask = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_plaza_for_me, container, false);
		
		// Each button's tag is its index in mButtons; setButtonActive reads the tag back to set
		// mActiveButton.
		mButtons[0] = (ToggleButton) v.findViewById(R.id.jp_synotia_sdk_plazaForMeOpenButton);
		mButtons[0].setTag(BUTTON_OPEN);
		mButtons[1] = (ToggleButton) v.findViewById(R.id.jp_synotia_sdk_plazaForMeWaitingButton);
		mButtons[1].setTag(BUTTON_WAITING);
		mButtons[2] = (ToggleButton) v.findViewById(R.id.jp_synotia_sdk_plazaForMeInviteButton);
		mButtons[2].setTag(BUTTON_INVITE);
		mButtons[3] = (ToggleButton) v.findViewById(R.id.jp_synotia_sdk_plazaForMeClosedButton);
		mButtons[3].setTag(BUTTON_CLOSED);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A value already set by an earlier changeListType call wins over the saved state and the
		// open-list default.
		if (mActiveButton < 0) {
			if (savedInstanceState != null) {
				mActiveButton = savedInstanceState.getInt(KEY_ACTIVE_BUTTON);
			}
			else {
				mActiveButton = BUTTON_OPEN;
			}
		}
		setButtonActive(mButtons[mActiveButton]);
		
		final View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is read before setButtonActive, which overwrites mActiveButton. A
				// ToggleButton flips its own state on click, so setButtonActive re-checks the
				// pressed button even when it was already active, and no reload happens in that
				// case.
				boolean sameButton = (mButtons[mActiveButton] == v);
				setButtonActive((ToggleButton) v);

				if (!sameButton) {
					cancelToLoad();
					loadPlazaList(true);
				}
			}
		};
		for (ToggleButton button : mButtons) {
			button.setOnClickListener(buttonClickListener);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mCountTask != null) {
			mCountTask.cancel();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_ACTIVE_BUTTON, mActiveButton);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-applies the checked states from mActiveButton when the fragment comes back.
		setButtonActive(mButtons[mActiveButton]);
	}
	
	
	public void changeListType(int buttonType) {
		mActiveButton =  buttonType;
		// Before the fragment is added, only the index is stored; onActivityCreated applies it
		// later.
		if (isAdded()) { // すでにFragmentが追加されている場合
			cancelToLoad();
			setButtonActive(mButtons[buttonType]);
			loadPlazaList(true);
		}
	}
	
	private void setButtonActive(ToggleButton button) {
		// Unchecks all four buttons and then checks one, so exactly one button shows as selected.
		for (ToggleButton b : mButtons) {
			b.setChecked(false);
		}
		button.setChecked(true);
		mActiveButton = (Integer) button.getTag();
	}
	
	@Override
	protected void updateAdapter(ArrayList<SquarePlazaInfo> plazaList) {
        SquarePlazaForMeAdapter plazaAdapter = (SquarePlazaForMeAdapter) getListAdapter();
        if (plazaAdapter == null) {
            plazaAdapter = new SquarePlazaForMeAdapter(getActivity(), plazaList);
            plazaAdapter.setFragment(this);
            plazaAdapter.setListType(mActiveButton);
            setListAdapter(plazaAdapter);
        } else {
        	// plazaList is not passed on here; the adapter keeps its current items and only
        	// switches the row layout before redrawing.
        	plazaAdapter.setListType(mActiveButton);
        	plazaAdapter.notifyDataSetChanged();
        }
	}
	
	@Override
	protected int getTarget() {
		return SquarePlaza.TARGET_ME;
	}
	
	@Override
	protected int getListType() {
		return mActiveButton;
	}
	
	@Override
	public int getTitleResourceId() {
		return R.string.jp_synotia_sdk_square_title_plaza_me;
	}
	
}
