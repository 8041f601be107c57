/*
 * Shows the public plaza list, with list loading left to SquarePlazaListFragmentBase and rows
 * drawn by SquarePlazaForEveryoneAdapter.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SquarePlazaForEveryoneFragment extends SquarePlazaListFragmentBase {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_synotia_sdk_fragment_plaza_for_everyone, container, false);
    }

    @Override
    protected void updateAdapter(ArrayList<SquarePlazaInfo> infoList) {
        // The first call wraps infoList in a new adapter; later calls only notify it, so the list
        // the first call passed must be the one that is updated.
        SquarePlazaForEveryoneAdapter adapter = (SquarePlazaForEveryoneAdapter) getListAdapter();
        if (adapter == null) {
            adapter = new SquarePlazaForEveryoneAdapter(getActivity(), infoList);
            setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getTarget() {
        return SquarePlaza.TARGET_EVERYONE;
    }
    
    @Override
    public int getTitleResourceId() {
        return R.string.jp_synotia_sdk_square_title_plaza_find;
    }
}
