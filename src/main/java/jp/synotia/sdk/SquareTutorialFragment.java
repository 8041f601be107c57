/*
 * Shows a paged tutorial with a login button and reports back to the caller when the user finishes
 * it. onCreateView only finds the pager, the login button and the dot row. onActivityCreated runs
 * after it and does the setup: it applies the textured background, builds a SquareTutorialAdapter
 * from the image list, and creates one indicator dot per page that follows the pager. The
 * adapter's start button ends the tutorial through sendResult with RESULT_START, and its next
 * button moves forward one page. The login button fetches a login URL and opens it in an external
 * browser.
 */
package jp.synotia.sdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * <pre>
 * ◆チュートリアル
 * 
 * ・チュートリアルを表示する
 * ・ログインボタンを表示する
 * </pre>
 */
public class SquareTutorialFragment extends SquareFragmentBase {

    /**
     * チュートリアルを終了して、アプリ画面へ遷移する
     */
    static final int RESULT_START = 2;
    /**
     * One pager page per image, shown in this order. The array's length of four also sets how many
     * indicator dots createIndicators makes.
     */
    private static final int[] TUTORIAL_IMAGES = { R.drawable.noahpass_party_tutorial_img1,
            R.drawable.noahpass_party_tutorial_img2, R.drawable.noahpass_party_tutorial_img3,
            R.drawable.noahpass_party_tutorial_img4 };

    private ViewPager mPager;
    private Button mLoginButton;
    private LinearLayout mIndicatorLayout;
    /**
     * Stays null until onActivityCreated fills it, and turnOnIndicator walks it, so
     * turnOnIndicator must not run before createIndicators has returned.
     */
    private ToggleButton[] mIndicators = null;

    /**
     * These overrides and the three below give the base class fixed values for this screen: no
     * menu, the plaza scene, nothing on the header's left side, an empty title string and a title
     * resource id of 0.
     */
    @Override
    public int getMenuType() {
        return MENU_TYPE_INVISIBLE;
    }

    @Override
    public int getScene() {
        return SquareManager.SCENE_PLAZA;
    }

    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_NOTHING;
    }

    /** @hide */
    @Override
    public String getTitleString() {
        return "";
    }

    /** @hide */
    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_tutorial, container, false);
        mPager = (ViewPager) v.findViewById(R.id.jp_synotia_sdk_tutorialPager);
        mLoginButton = (Button) v.findViewById(R.id.jp_synotia_sdk_tutorialLoginButton);
        mIndicatorLayout = (LinearLayout) v.findViewById(R.id.jp_synotia_sdk_tutorialIndicatorLayout);
        return v;
    }

    /**
     * The suppression covers setBackgroundDrawable, the older form of setting a view background.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A corner radius of 5, passed through BitmapUtil.dipToPixel with the resource display
        // metrics.
        float radius = BitmapUtil.dipToPixel(getResources().getDisplayMetrics(), 5);
        Drawable bg = SquareUtil.createRoundRectTextureDrawable(getResources(),
                R.drawable.noahpass_party_tutorial_pattern, new float[] { 0, 0, 0, 0, radius, radius, radius, radius });
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the view.
        getView().setBackgroundDrawable(bg);

        SquareTutorialAdapter adapter = new SquareTutorialAdapter(getActivity(), TUTORIAL_IMAGES);
        // Finishing the tutorial is not handled here; it is handed to the caller through
        // sendResult.
        adapter.setOnClickStartButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(RESULT_START);
            }
        });
        adapter.setOnClickNextButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward one page but stops at the last one. With four pages, index 3 fails
                // 3 < 3, so the next button on the last page does nothing.
                int index = mPager.getCurrentItem();
                int count = mPager.getAdapter().getCount();
                if (index < count - 1) {
                    mPager.setCurrentItem(index + 1);
                }
            }
        });

        mPager.setAdapter(adapter);
        // The dots are built after setAdapter so their count matches the pages. Dot 0 is lit by
        // hand because the page-change listener is only registered afterwards.
        mIndicators = createIndicators(adapter.getCount());
        turnOnIndicator(0);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps exactly one dot checked, whether the page changed by a swipe or by the
                // next button's setCurrentItem.
                turnOnIndicator(position);
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The block flag stops a second tap from starting another URL request while one is
                // running. Only the error branch below unblocks the button, so after a successful
                // request it stays blocked.
                if (!isBlockButton()) {
                    blockButton(true);
                    SquareExternalLogin.getLoginUrl(getActivity(), false, new OnFinishedListener<String>() {
                        @Override
                        public void onFinished(int responseCode, String url, String message) {
                            switch (responseCode) {
                            // Response code 0 means success, and url holds the login address that
                            // is opened in the external browser.
                            case 0:
                                SquareUtil.openExternalBrowser(SquareTutorialFragment.this, url);
                                break;
                            default:
                                // If the fragment has already left its activity, both the dialog
                                // and the unblocking are skipped.
                                if (getActivity() == null) {
                                    break;
                                }
                                SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(),
                                        responseCode, message);
                                blockButton(false);
                                break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * インジケータを作成する
     * 
     * @param size インジケータの数
     * @return インジケータ
     */
    private ToggleButton[] createIndicators(int size) {
        // Each dot is a ToggleButton with no text, so its look comes only from its background
        // drawable. Disabling it keeps taps from toggling it, so only turnOnIndicator changes its
        // state.
        ToggleButton[] indicators = new ToggleButton[size];
        DisplayMetrics metrics = new DisplayMetrics();
        // These metrics come from the window's default display, while the background radius above
        // uses the resource display metrics.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Dots are square, with 20 converted by BitmapUtil.dipToPixel used for both width and
        // height.
        int dotSize = BitmapUtil.dipToPixel(metrics, 20);

        for (int i = 0; i < size; ++i) {
            ToggleButton button = new ToggleButton(getActivity());
            button.setBackgroundResource(R.drawable.noahpass_party_common_pagedot_x);
            button.setText(null);
            button.setTextOn(null);
            button.setTextOff(null);
            button.setEnabled(false);
            // Dots are added after any children the layout already has.
            mIndicatorLayout.addView(button, new LinearLayout.LayoutParams(dotSize, dotSize));
            indicators[i] = button;
        }
        return indicators;
    }

    /**
     * Checks the dot at pos and unchecks all the others. A pos outside 0..length-1 leaves every
     * dot unchecked.
     */
    private void turnOnIndicator(int pos) {
        for (int i = 0; i < mIndicators.length; ++i) {
            mIndicators[i].setChecked(pos == i);
        }
    }

    /**
     * 呼び出し元Fragment，Activityに結果を返す
     * 
     * @param result 結果コード
     */
    private void sendResult(int result) {
        // The result carries only its code; this intent has no extras.
        Intent i = new Intent();

        // When there is neither a target fragment nor an activity, nothing is delivered.
        Fragment target = getTargetFragment();
        // With a target fragment, its onActivityResult is called directly and synchronously with
        // the target request code.
        if (target != null) {
            // Fragmentから表示された場合
            target.onActivityResult(getTargetRequestCode(), result, i);
        }
        else if (getActivity() != null) {
            // Fragment単体で表示された場合
            PendingIntent pi = getActivity().createPendingResult(getTargetRequestCode(), i,
                    PendingIntent.FLAG_ONE_SHOT);
            // send(result) makes the activity's onActivityResult receive the target request code
            // together with this result code. FLAG_ONE_SHOT lets the intent fire once, and if
            // sending throws the error is only logged.
            try {
                pi.send(result);
            }
            catch (Exception e) {
                SquareLog.e(false, e.getMessage(), e);
            }
        }
    }

}
