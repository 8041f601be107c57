/*
 * Runs the last step of plaza creation, where the user edits the plaza name, the player range, the
 * time limit, approval and bulletin-board use for the rule picked earlier. The rule is looked up
 * from the rule id in the shared input data, and it supplies the spinner entries and the allowed
 * ranges. Listeners on the min and max spinners keep min at or below max. The submit button writes
 * the values into the input data and calls back(), which hands the data to the previous step. When
 * the target is TYPE_ALL, the max and approval rows are hidden, and max is stored as 0.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

public class SquarePlazaCreateDetailFragment extends SquarePlazaCreateFragmentBase {
    public static final String RESULT_INPUT_DATA = "inputData";
    
    /**
     * The space filter runs first, then input is capped at 12 characters. The filter is applied
     * once the view exists.
     */
    private static final InputFilter[] PLAZA_NAME_FILTER = {
        SquareUtil.INVALID_SPACE_FILTER,
        new InputFilter.LengthFilter(12),
    };
    
    private EditText mPlazaNameView = null;
    private Spinner mMinNumView = null;
    private Spinner mMaxNumView = null;
    private Spinner mTimeLimitView = null;
    private ToggleButton mApprovalCheck = null;
    private ToggleButton mBbsCheck = null;
    private View mMaxRow = null;
    private View mApprovalRow = null;
    private Button mSubmitButton = null;
    
    /**
     * This is kept in step with the time-limit spinner by its listener. Submit reads the spinner
     * position directly instead of this field.
     */
    private int mCurrentTimelimit = 0;
    /**
     * These hold player counts, not spinner indexes. The spinner listeners and resetMemberCount
     * set them.
     */
    private int mMin = 0;
    private int mMax = 0;
    
    public static SquarePlazaCreateDetailFragment createFragment(Bundle current) {
        SquarePlazaCreateDetailFragment fragment = new SquarePlazaCreateDetailFragment();
        fragment.setParams(current);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_create_plaza_detail, container, false);
        
        mPlazaNameView = (EditText)v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailNameEditView);
        mMinNumView = (Spinner)v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailMinPersonEditView);
        mMaxNumView = (Spinner)v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailMaxPersonEditView);
        mTimeLimitView = (Spinner)v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailTimelimitEditView);
        mApprovalCheck = (ToggleButton)v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailApprovalCheck);
        mBbsCheck = (ToggleButton)v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailBbsCheck);
        mMaxRow = v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailMaxRow);
        mApprovalRow = v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailApprovalRow);
        mSubmitButton = (Button)v.findViewById(R.id.jp_synotia_sdk_createPlazaDetailSubmitButton);
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The caret move is posted so it runs after the focus change has been handled, which
        // leaves the caret at the end of the existing name.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == mPlazaNameView && hasFocus) {
                    mPlazaNameView.post(new Runnable() {
                        @Override
                        public void run() {
                            mPlazaNameView.setSelection(mPlazaNameView.getText().length());
                        }
                    });
                }
            }
        };
        
        mPlazaNameView.setFilters(PLAZA_NAME_FILTER);
        mPlazaNameView.setOnFocusChangeListener(onFocusChangeListener);
        
        // An open plaza has no max or approval choice, so those rows are removed from the layout
        // entirely.
        if (isOpen()) {
            mMaxRow.setVisibility(View.GONE);
            mApprovalRow.setVisibility(View.GONE);
        }
        
        setDefaultValues();
        
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SquarePlazaInputData data = inputData();
                SquarePlazaRuleInfo info = findRuleInfo(data.getRuleId());
                // If the name is blank after trimming, the name already in the input data is kept.
                // For example, this is the feature name stored by the feature step.
                String name = SquareUtil.trim(mPlazaNameView.getText()).toString();
                if (name.isEmpty()) {
                    name = inputData().getName();
                }
                int min = mMin;
                int max = isOpen() ? 0 : mMax;
                int timelimit = 0;
                // The spinner position indexes the rule's time-limit array directly, so the
                // adapter order must match getTimeLimits().
                int timeLimitPos = mTimeLimitView.getSelectedItemPosition();
                boolean isApproval = false;
                boolean usesBbs = false;
                
                // With no selection (position -1), nothing is written and the screen stays open.
                if (timeLimitPos >= 0) {
                    timelimit = info.getTimeLimits()[timeLimitPos];
                    // Approval is forced off for open plazas even if the hidden toggle was checked
                    // earlier.
                    isApproval = isOpen() ? false : mApprovalCheck.isChecked();
                    usesBbs = mBbsCheck.isChecked();
                    
                    data.setName(name);
                    data.setMinPlayers(min);
                    data.setMaxPlayers(max);
                    data.setTimelimit(timelimit);
                    data.setUsesBbs(usesBbs);
                    data.setIsApproval(isApproval);
                    
                    // back() runs only after every field is written, so the previous step receives
                    // the updated object.
                    back();
                }
            }
        });
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // This hides the soft keyboard using the fragment view's window token, so it does not stay
        // over the next screen.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    
    private void setDefaultValues() {
        SquarePlazaRuleInfo info = findRuleInfo(inputData().getRuleId());
        ArrayAdapter<String> timeLimitAdapter = new ArrayAdapter<String>(
            getActivity(),
            R.layout.jp_synotia_sdk_spinneritem_plaza_short,
            info.getFormattedTimeLimits(getActivity().getResources()));
        timeLimitAdapter.setDropDownViewResource(R.layout.jp_synotia_sdk_spinneritem_dropdown);
        
        mTimeLimitView.setVisibility(View.VISIBLE);
        mTimeLimitView.setAdapter(timeLimitAdapter);
        
        // タイムリミット
        int timelimit = inputData().getTimelimit();
        // A time limit of 0 means none has been chosen yet, so the rule's default is shown
        // instead.
        if (timelimit == 0) {
            timelimit = info.getDefaultTimeLimit();
        }
        
        mCurrentTimelimit = timelimit;
        
        setTimelimit(info, mCurrentTimelimit);
        
        // 最大人数
        if (!isOpen() && mMaxNumView.getAdapter() == null) {
            SquarePlazaPlayerCountAdapter adapter = new SquarePlazaPlayerCountAdapter(
                getActivity(), info.getPlayerCountInfoArray());
            
            mMaxNumView.setAdapter(adapter);
            mMaxNumView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                    mMax = info.getPlayerCountInfoArray()[position].mPlayers;
                    
                    // 最小値＞最大値なら最小値を最大値と同じ値にする
                    if (mMax < mMin) {
                        mMin = mMax;
                        mMinNumView.setSelection(info.getPlayerCountIndex(mMin));
                    }
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        
        // 最小人数
        if (mMinNumView.getAdapter() == null) {
            SquarePlazaPlayerCountAdapter adapter = new SquarePlazaPlayerCountAdapter(
                getActivity(), info.getPlayerCountInfoArray());
            
            mMinNumView.setAdapter(adapter);
            mMinNumView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                    mMin = info.getPlayerCountInfoArray()[position].mPlayers;
                    // Example: with max 3, picking a min of 5 raises max to 5 and moves the max
                    // spinner. For open plazas max is ignored.
                    if (!isOpen() && mMax < mMin) {
                        mMax = mMin;
                        mMaxNumView.setSelection(info.getPlayerCountIndex(mMax));
                    }
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        
        // This runs after both adapters are set, so the index selections it makes land on real
        // entries.
        resetMemberCount(info);
        
        mPlazaNameView.setText(inputData().getName());
        mApprovalCheck.setChecked(inputData().isApproval());
        mBbsCheck.setChecked(inputData().usesBbs());
        
        // This listener is attached after setTimelimit has made the initial selection.
        mTimeLimitView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                mCurrentTimelimit = info.getTimeLimits()[position];
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    /**
     * This selects the first entry equal to the given limit. A limit of 0, or one not in the
     * rule's list, leaves the selection unchanged.
     */
    private void setTimelimit(SquarePlazaRuleInfo info, int timelimit) {
        if (timelimit == 0) {
            return;
        }
        
        int[] timelimets = info.getTimeLimits();
        for (int i = 0; i < timelimets.length; i++) {
            if (timelimets[i] == timelimit) {
                mTimeLimitView.setSelection(i);
                break;
            }
        }
    }
    
    /**
     * Stored counts outside the rule range are replaced. For example, with a rule range of 2–6, a
     * stored min of 0 becomes 2, and a stored max of 8 becomes the rule's default max. Open plazas
     * always take the rule max.
     */
    private void resetMemberCount(SquarePlazaRuleInfo info) {
        int currentMin = inputData().getMinPlayers();
        int currentMax = inputData().getMaxPlayers();
        int ruleMin = info.getMinPlayers();
        int ruleMax = info.getMaxPlayers();
        
        if (currentMin < ruleMin || ruleMax < currentMin) {
            currentMin = ruleMin;
        }
        
        if (!isOpen() && (currentMax < ruleMin || ruleMax < currentMax)) {
            currentMax = info.getDefaultMaxPlayers();
        }
        
        mMin = currentMin;
        mMax = isOpen() ? ruleMax : currentMax;
        mMinNumView.setSelection(info.getPlayerCountIndex(mMin));
        mMaxNumView.setSelection(info.getPlayerCountIndex(mMax));
    }
    
    /**
     * Open means the target is TYPE_ALL, as opposed to a friends-only target.
     */
    private boolean isOpen() {
        return inputData().getTarget() == SquarePlazaInputData.TYPE_ALL;
    }
    
    @Override
    protected int getCaptionId() {
        return R.string.jp_synotia_sdk_square_plaza_caption_detail;
    }
}
