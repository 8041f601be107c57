/*
 * Provides the shared base for the create-plaza wizard steps. The fragment arguments Bundle is the
 * store that carries the input data, rule list and feature list from step to step, and the getters
 * cache what they read from it. A step opens the next one through openFragment, which makes itself
 * the target. The next step's back() reports its input data to that target with RESULT_BACK and
 * pops the parent's child back stack. The receiving step then adopts the returned data. Subclasses
 * supply only the caption string.
 */
package jp.synotia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

abstract class SquarePlazaCreateFragmentBase extends SquareFragmentBase {
    protected static final String RESULT_INPUT_DATA = "inputData";
    
    protected static final int REQUEST_CODE_PLAZA_CREATE = 1;
    protected static final int RESULT_BACK = 1;
    
    protected static final String KEY_INPUT_DATA = "inputData";
    protected static final String KEY_RULE_LIST = "ruleInfoList";
    protected static final String KEY_FEATURE_LIST = "featureList";
    
    private SquarePlazaInputData mInputData = null;
    private ArrayList<SquarePlazaRuleInfo> mRuleInfoList = null;
    private ArrayList<SquareFeatureInfo> mFeatureList = null;
    
    /**
     * With no arguments yet, the given Bundle itself becomes the arguments, so steps created from
     * another step's arguments share one Bundle. Otherwise its entries are merged into the
     * existing arguments.
     */
    protected void setParams(Bundle current) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            if (current == null) {
                arguments = new Bundle();
            } else {
                arguments = current;
            }
            setArguments(arguments);
        } else {
            if (current != null) {
                arguments.putAll(current);
            }
        }
    }
    
    /**
     * This needs arguments to be set, which setParams guarantees. A newly created empty input data
     * is stored back into the arguments, so later reads and steps that share the Bundle see the
     * same object.
     */
    protected SquarePlazaInputData inputData() {
        if (mInputData != null) {
            return mInputData;
        }
        
        SquarePlazaInputData inputData =
                    getArguments().getParcelable(KEY_INPUT_DATA);
        
        if (inputData == null) {
            inputData = new SquarePlazaInputData();
            getArguments().putParcelable(KEY_INPUT_DATA, inputData);
        }
        
        mInputData = inputData;
        
        return mInputData;
    }
    
    /**
     * The result may be null when the arguments hold no rule list yet. A null result is not
     * cached, so the arguments are read again on the next call.
     */
    protected ArrayList<SquarePlazaRuleInfo> ruleInfoList() {
        if (mRuleInfoList != null) {
            return mRuleInfoList;
        }
        
        ArrayList<SquarePlazaRuleInfo> ruleInfoList = null;
        
        if (getArguments() != null) {
            ruleInfoList = getArguments().getParcelableArrayList(KEY_RULE_LIST);
        }
        
        mRuleInfoList = ruleInfoList;
        
        return mRuleInfoList;
    }
    
    /**
     * The target type is mapped to a flag bit, and each rule whose flag mask contains that bit is
     * kept. For example, a rule with both the ALL and FRIEND bits appears in both lists. Unknown
     * targets give null.
     */
    protected List<SquarePlazaRuleInfo> ruleInfoList(int target) {
        int targetFlag = 0;
        switch (target) {
        case SquarePlazaInputData.TYPE_ALL:
            targetFlag = SquarePlazaRuleInfo.TARGET_FLAG_ALL;
            break;
        case SquarePlazaInputData.TYPE_FRIEND:
            targetFlag = SquarePlazaRuleInfo.TARGET_FLAG_FRIEND;
            break;
        default:
            return null;
        }
        
        final int finalTargetFlag = targetFlag;
        
        return SquareUtil.findAll(ruleInfoList(), new SquareUtil.Predicate<SquarePlazaRuleInfo>() {
            @Override
            public boolean test(SquarePlazaRuleInfo value) {
                return (value.getTargetFlag() & finalTargetFlag) != 0;
            }
        });
    }
    
    /**
     * This returns the first rule whose id equals the given id. A null or empty id, or no match,
     * gives null.
     */
    public SquarePlazaRuleInfo findRuleInfo(String ruleId) {
        if (ruleId == null || ruleId.isEmpty()) {
            return null;
        }
        
        ArrayList<SquarePlazaRuleInfo> ruleInfoList = ruleInfoList();
        
        for (int i = 0; i < ruleInfoList.size(); i++) {
            SquarePlazaRuleInfo info = ruleInfoList.get(i);
            if (ruleId.equals(info.getId())) {
                return info;
            }
        }
        
        return null;
    }
    
    protected ArrayList<SquareFeatureInfo> featureList() {
        if (mFeatureList != null) {
            return mFeatureList;
        }
        
        ArrayList<SquareFeatureInfo> featureList = null;
        
        if (getArguments() != null) {
            featureList = getArguments().getParcelableArrayList(KEY_FEATURE_LIST);
        }
        
        mFeatureList = featureList;
        
        return mFeatureList;
    }
    
    /**
     * The lists are written into the arguments as well as the cache, so the next steps created
     * from these arguments do not fetch them again.
     */
    protected void setFilterInfo(SquarePlaza.FilterInfo info) {
        mRuleInfoList = info.mRuleInfoList;
        mFeatureList = info.mFeatures;
        
        if (getArguments() != null) {
            getArguments().putParcelableArrayList(KEY_RULE_LIST, mRuleInfoList);
            getArguments().putParcelableArrayList(KEY_FEATURE_LIST, mFeatureList);
        }
    }
    
    /**
     * The target is set before opening, so the new step's back() can report to this one. Nothing
     * opens unless the parent is SquarePlazaTopFragment.
     */
    protected void openFragment(SquarePlazaCreateFragmentBase fragment) {
        fragment.setTargetFragment(this, REQUEST_CODE_PLAZA_CREATE);
        Fragment parent = getParentFragment();
        if (parent instanceof SquarePlazaTopFragment) {
            SquarePlazaTopFragment plazaTop = (SquarePlazaTopFragment)parent;
            plazaTop.openChildFragment(fragment, true);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // ステップ表示
        TextView textView = (TextView)getView().findViewById(R.id.jp_synotia_sdk_createPlazaCaption);
        // The caption and back button are optional in a layout, so each is wired only if found.
        if (textView != null) {
            textView.setText(getCaptionId());
        }
        
        // 戻るボタン表示
        Button backButton = (Button)getView().findViewById(R.id.jp_synotia_sdk_createPlazaBackButton);
        if (backButton != null) {
            backButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case REQUEST_CODE_PLAZA_CREATE:
            if (resultCode == RESULT_BACK) {
                // 戻ってきた場合
                SquarePlazaInputData resultData =
                    data.getParcelableExtra(RESULT_INPUT_DATA);
                
                // An object that is the same as the current one is skipped. Otherwise the returned
                // data replaces both the cache and the stored argument.
                if (resultData != null && resultData != inputData()) {
                    getArguments().putParcelable(KEY_INPUT_DATA, resultData);
                    mInputData = resultData;
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Nothing happens while buttons are blocked. The target is told first, then the parent's child
     * back stack is popped, but only when it has an entry.
     */
    protected void back() {
        if (!isBlockButton()) {
            Fragment fragment = getTargetFragment();
            if (fragment != null) {
                Intent intent = new Intent();
                intent.putExtra(RESULT_INPUT_DATA, inputData());
                fragment.onActivityResult(getTargetRequestCode(), RESULT_BACK, intent);
            }
            
            Fragment parent = getParentFragment();
            if (parent != null) {
                FragmentManager fm = parent.getChildFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        }
    }
    
    @Override
    public int getMenuType() {
        return MENU_TYPE_VISIBLE;
    }
    
    @Override
    public int getScene() {
        return SquareManager.SCENE_PLAZA;
    }
    
    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_NOTICE;
    }
    
    @Override
    public int getTitleResourceId() {
        return R.string.jp_synotia_sdk_square_title_plaza_create;
    }
    
    /**
     * This is the string resource shown in the step caption view.
     */
    protected abstract int getCaptionId();
}
