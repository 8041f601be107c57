/*
 * Runs the first create-plaza step: it shows up to five buttons, each tied to the feature whose id
 * is its index plus one. If the rule or feature list is not in the arguments yet, both are fetched
 * from the server and stored before the buttons are set up. A click stores the feature's id and
 * name in the input data, then opens the rule-type step with these same arguments.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

public class SquarePlazaCreateSelectFeatureFragment extends SquarePlazaCreateFragmentBase {
    private static final int[] FEATURE_BUTTON_IDS = {
        R.id.jp_synotia_sdk_createPlazaSelectFeatureButton1,
        R.id.jp_synotia_sdk_createPlazaSelectFeatureButton2,
        R.id.jp_synotia_sdk_createPlazaSelectFeatureButton3,
        R.id.jp_synotia_sdk_createPlazaSelectFeatureButton4,
        R.id.jp_synotia_sdk_createPlazaSelectFeatureButton5
    };
    
    /**
     * These buttons are filled in onCreateView in the same order as FEATURE_BUTTON_IDS.
     */
    private Button[] mFeatureButtons = new Button[FEATURE_BUTTON_IDS.length];
    
    public static SquarePlazaCreateSelectFeatureFragment createFragment() {
        return createFragment(null);
    }
    
    public static SquarePlazaCreateSelectFeatureFragment createFragment(Bundle current) {
        SquarePlazaCreateSelectFeatureFragment fragment = new SquarePlazaCreateSelectFeatureFragment();
        fragment.setParams(current);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_create_plaza_select_feature, container, false);
        
        for (int i = 0; i < FEATURE_BUTTON_IDS.length; i++) {
            mFeatureButtons[i] = (Button)v.findViewById(FEATURE_BUTTON_IDS[i]);
        }
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The server is asked when either list is missing, and the reply sets both.
        if (ruleInfoList() == null || featureList() == null) {
            // 詳細情報なし
            SquarePlaza.getFilterListFromServer(getActivity(), new OnFinishedListener<SquarePlaza.FilterInfo>() {
                @Override
                public void onFinished(int status, SquarePlaza.FilterInfo info, String errorMessage) {
                    // The reply is ignored if the fragment is no longer attached. A status of 0 is
                    // success, and any other status shows the network error dialog.
                    if (getActivity() != null) {
                        if (status == 0) {
                            setFilterInfo(info);
                            setupButtons();
                        } else {
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), status, errorMessage);
                        }
                    }
                }
            });
            
        } else {
            setupButtons();
        }
    }
    
    private void setupButtons() {
        final ArrayList<SquareFeatureInfo> featureList = featureList();
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was set to the feature in setupButtons, so only visible buttons carry a
                // listener and a tag.
                SquareFeatureInfo feature = (SquareFeatureInfo)v.getTag();
                
                inputData().setFeatureId(feature.getId());
                inputData().setName(feature.getName());
                
                SquarePlazaCreateSelectRuleTypeFragment fragment =
                        SquarePlazaCreateSelectRuleTypeFragment.createFragment(getArguments());
                openFragment(fragment);
            }
        };
        
        for (int i = 0; i < mFeatureButtons.length; i++) {
            // Button index 0 shows feature id 1, index 4 shows feature id 5, and so on.
            int featureId = i + 1;
            SquareFeatureInfo info = findFromFeatureId(featureList, featureId);
            if (info != null) {
                mFeatureButtons[i].setVisibility(View.VISIBLE);
                mFeatureButtons[i].setText(info.getName());
                mFeatureButtons[i].setTag(info);
                mFeatureButtons[i].setOnClickListener(onClickListener);
            } else {
                // INVISIBLE keeps the empty slot's space, so the remaining buttons keep their
                // positions.
                mFeatureButtons[i].setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * This is a linear search that returns the first feature with a matching id, or null.
     */
    private SquareFeatureInfo findFromFeatureId(ArrayList<SquareFeatureInfo> featureList, int featureId) {
        for (int i = 0; i < featureList.size(); i++) {
            SquareFeatureInfo info = featureList.get(i);
            if (info.getId() == featureId) {
                return info;
            }
        }
        
        return null;
    }
    
    @Override
    protected int getCaptionId() {
        return R.string.jp_synotia_sdk_square_plaza_caption_feature;
    }
}
