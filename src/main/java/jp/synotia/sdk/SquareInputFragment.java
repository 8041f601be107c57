/*
 * Text-entry screen with four input modes. The type argument selects one strategy object. That
 * object supplies the title, header mode, optional notice and info texts, edit-box setup, a
 * validity check and the submit action. createFragment stores type, scene and initial text in the
 * arguments, and onActivityCreated wires the views, pre-fills the text and hands the box to the
 * strategy. Each edit re-runs the strategy's check to enable or disable the button. A click trims
 * the text, blocks the shared button and calls the strategy's action. The server-backed actions
 * release the block from their callbacks, either directly or through onActivityResult once an
 * error dialog reports back.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Registers itself as the edit box's TextWatcher so that onTextChanged keeps the button state
 * current.
 */
public class SquareInputFragment extends SquareFragmentBase implements
        TextWatcher {

    /**
     * Strategy for one input mode; inputType picks the implementation once from the type argument,
     * and all view setup and submission go through it.
     */
    private interface InputTypeInterface {
        // Activityの状態(レイアウトバリエーション)設定
        int getHeaderLeftMode();

        // TitleBarのTitle
        int getTitleResourceId();

        // テキスト入力アクション設定
        void initEditText(EditText editText);

        /**
         * String resource for the notice line, or 0 to hide that view.
         */
        int noticeTextId();

        /**
         * String resource for the info line, or 0 to hide that view.
         */
        int infoTextId();

        // 実際のアクション
        void action(String name);

        // テキスト有効判定
        boolean validate(CharSequence text);
    }

    /**
     * Request code handed to the network error dialog; the dialog's result comes back through
     * onActivityResult and releases the button.
     */
    private static final int REQUEST_CODE_DIALOG = 1;

    /**
     * Extra key under which the entered name is delivered to the target fragment or the pending
     * result.
     */
    public final static String RESULT_NAME = "name";

    private static final String KEY_TYPE = "type";
    private static final String KEY_SCENE = "scene";
    private static final String KEY_NAME = "name";
    /**
     * Values for the type argument; inputType maps each one to a single InputTypeInterface
     * implementation.
     */
    public static final int TYPE_USERNAME = 0;
    public static final int TYPE_GROUPNAME = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_USERNAME_INIT = 3;

    /**
     * Filters for both name modes: the space filter, then a 12-character cap that matches the 1 to
     * 12 range accepted by validate.
     */
    private static final InputFilter[] NAME_FILTER = new InputFilter[] {
            SquareUtil.INVALID_SPACE_FILTER, new InputFilter.LengthFilter(12) };

    /**
     * Comment filters: the first one caps line breaks, then a length filter caps the text at 64
     * characters.
     */
    private static final InputFilter[] COMMENT_FILTER = new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start,
                        int end, Spanned dest, int dstart, int dend) {
                    // Counts the line breaks that survive the edit, skipping the dest range dstart
                    // to dend that the insertion replaces.
                    int count = 0;
                    for (int i = 0; i < dest.length(); ++i) {
                        if (dstart <= i && i < dend) {
                            continue;
                        }
                        if (dest.charAt(i) == '\n') {
                            ++count;
                        }
                    }
                    // Walks the inserted text and cuts it just before the break that would bring
                    // the count to four. For example, with two breaks already kept and "a\nb\nc"
                    // typed, the second inserted break reaches 4, so only "a\nb" is inserted and
                    // the text keeps at most three breaks, that is four lines.
                    for (int i = start; i < end; ++i) {
                        if (source.charAt(i) == '\n') {
                            ++count;
                            if (count >= 4) {
                                // \nが3つめでカット
                                source = source.subSequence(start, i);
                                break;
                            }
                        }
                    }
                    // When no cut was needed, source is returned unchanged and the insertion stays
                    // as typed.
                    return source;
                }
            }, new InputFilter.LengthFilter(64) };

    /**
     * Chosen lazily by inputType and kept for the fragment's life; stays null for an unrecognized
     * type value.
     */
    private InputTypeInterface mInputType = null;
    private EditText mEditText;
    private Button mButton;
    private TextView mNotice;
    private TextView mInfo;

    /**
     * getScene and inputType read the arguments without a null check, so fragments of this class
     * need to be created here.
     */
    public static SquareInputFragment createFragment(int type, int scene,
            String defaultName) {
        SquareInputFragment fragment = new SquareInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NAME, defaultName);
        bundle.putInt(KEY_TYPE, type);
        bundle.putInt(KEY_SCENE, scene);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_synotia_sdk_fragment_input,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up here, after the layout is inflated; closeIME and the text
        // callbacks rely on these fields being set.
        mButton = (Button) getView().findViewById(
                R.id.jp_synotia_sdk_otherNameButton);
        mEditText = (EditText) getView().findViewById(
                R.id.jp_synotia_sdk_otherNameEditView);
        mNotice = (TextView) getView().findViewById(
                R.id.jp_synotia_sdk_otherNameNoticeView);
        mInfo = (TextView) getView().findViewById(
                R.id.jp_synotia_sdk_otherNameInfoView);

        Bundle argument = getArguments();
        if (null != argument) {
            // With arguments, styles the button for the scene, pre-fills the text and sets the
            // initial button state by hand.
            SquareResource.setButtonResource(mButton, getResourceType());
            mEditText.setText(argument.getString(KEY_NAME));
            enableCreateButtonIfNeeded();
        }

        // The strategy sets the hint, the filters, the key handling and, for comments, multi-line
        // input.
        inputType().initEditText(mEditText);

        // ボタンへの処理判定
        mEditText.setSelection(mEditText.getText().length());
        // The cursor is placed after the pre-filled text. On click the keyboard is closed first. A
        // blocked button, or text that trims to empty, does nothing. Otherwise the button is
        // blocked before the action runs, so a second tap cannot submit again.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeIME();
                if (!isBlockButton()) {
                    String name = SquareUtil.trim(mEditText.getText())
                            .toString();
                    if (name == null || name.length() == 0) {
                        return;
                    }
                    blockButton(true);
                    inputType().action(name);
                }
            }
        });

        // Attached after the pre-fill, so the initial setText does not go through onTextChanged.
        mEditText.addTextChangedListener(this);

        // A resource id of 0 hides the notice; the info line below follows the same rule.
        int noticeId = inputType().noticeTextId();
        if (noticeId == 0) {
            mNotice.setVisibility(View.GONE);
        } else {
            mNotice.setText(noticeId);
            mNotice.setVisibility(View.VISIBLE);
        }

        int infoId = inputType().infoTextId();
        if (infoId == 0) {
            mInfo.setVisibility(View.GONE);
        } else {
            mInfo.setText(infoId);
            mInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment leaves the foreground.
        closeIME();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the error dialog's result is handled; whatever the user chose there, the button is
        // unblocked so the entry can be retried.
        switch (requestCode) {
        case REQUEST_CODE_DIALOG:
            blockButton(false);
            break;
        default:
            break;
        }
    }

    private void closeIME() {
        // Hides the soft keyboard for the edit box's window; needs an attached activity and the
        // views already found.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * The strategy judges the trimmed text. For names, an empty box fails the length check and 12
     * characters pass, while 13 would fail.
     */
    private void enableCreateButtonIfNeeded() {
        CharSequence value = SquareUtil.trim(mEditText.getText());
        boolean isEnable = inputType().validate(value);
        mButton.setEnabled(isEnable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so the button tracks validity as the user types.
        enableCreateButtonIfNeeded();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public int getMenuType() {
        return MENU_TYPE_VISIBLE;
    }

    @Override
    public int getScene() {
        // Reads the scene stored by createFragment.
        return getArguments().getInt(KEY_SCENE);
    }

    @Override
    public int getHeaderLeftMode() {
        // Header mode and title come from the strategy, so they follow the type argument.
        return inputType().getHeaderLeftMode();
    }

    @Override
    public int getTitleResourceId() {
        return inputType().getTitleResourceId();
    }

    /**
     * Creates the strategy on first use from the type argument; later calls reuse it, and an
     * unrecognized type leaves it null.
     */
    private InputTypeInterface inputType() {
        if (mInputType == null) {
            switch (getArguments().getInt(KEY_TYPE)) {
            case TYPE_USERNAME:
                mInputType = new InputTypeUserName();
                break;
            case TYPE_GROUPNAME:
                mInputType = new InputTypeGroupName();
                break;
            case TYPE_USERNAME_INIT:
                mInputType = new InputTypeUserNameInit();
                break;
            case TYPE_COMMENT:
                mInputType = new InputTypeComment();
                break;
            }
        }
        return mInputType;
    }

    /**
     * User-name mode: back header, no notice or info, and a 12-character entry saved to the
     * server.
     */
    private class InputTypeUserName implements InputTypeInterface {
        @Override
        public int noticeTextId() {
            return 0;
        }

        @Override
        public int infoTextId() {
            return 0;
        }

        @Override
        public int getHeaderLeftMode() {
            return HEADERLEFT_TYPE_BACK;
        }

        @Override
        public int getTitleResourceId() {
            return R.string.jp_synotia_sdk_square_title_name;
        }

        @Override
        public void initEditText(EditText editText) {
            // EditTextの設定
            editText.setHint(R.string.jp_synotia_sdk_square_hint_input_name);
            editText.setFilters(NAME_FILTER);
            // Enter is consumed on key release, where it closes the keyboard; other keys and the
            // key-down event pass on to the edit box.
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // キーが離され、キーがEnterキーだった場合
                    if (event.getAction() == KeyEvent.ACTION_UP
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        closeIME();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void action(String name) {
            // Taken before the request; the callback sets the new nickname on it whether or not
            // the listener is still attached.
            final SquareUserProfile profile = getListener().getUserProfile();
            final SquareUserSetting setting = new SquareUserSetting();
            setting.setName(name);
            // Error code 0 means success; any other code goes to the network error dialog.
            setting.sendToServer(getActivity(), true, false,
                    new OnFinishedListener<Void>() {
                        @Override
                        public void onFinished(int errorCode, Void t,
                                String errorMessage) {
                            switch (errorCode) {
                            case 0:
                                // プロフィールセット
                                profile.setNickName(setting.getName());

                                // With a target fragment, the result is passed to it directly.
                                // Otherwise it goes to the activity through a one-shot pending
                                // result under the same request code.
                                if (getListener() != null) {
                                    Fragment fragment = getTargetFragment();
                                    Intent intent = new Intent();
                                    intent.putExtra(RESULT_NAME, name);
                                    if (fragment != null) {
                                        fragment.onActivityResult(
                                                getTargetRequestCode(),
                                                Activity.RESULT_OK, intent);
                                    } else {
                                        PendingIntent pi = getActivity()
                                                .createPendingResult(
                                                        getTargetRequestCode(),
                                                        intent,
                                                        PendingIntent.FLAG_ONE_SHOT);
                                        try {
                                            pi.send(Activity.RESULT_OK);
                                        } catch (Exception e) {
                                            SquareLog.e(false, e.getMessage(), e);
                                        }
                                    }
                                    // Closes this fragment; the first-run subclass overrides this
                                    // to stay open.
                                    requestToClose();
                                }
                                blockButton(false);
                                break;
                            default:
                                // If the error dialog is not shown, the button is released at
                                // once; otherwise onActivityResult releases it when the dialog
                                // returns.
                                if (!SquareAlertDialog
                                        .showNetworkErrorDialogForResult(
                                                getActivity(),
                                                getFragmentManager(),
                                                SquareInputFragment.this,
                                                REQUEST_CODE_DIALOG, errorCode,
                                                errorMessage)) {
                                    blockButton(false);
                                }
                                break;
                            }
                        }
                    });
        }

        @Override
        public boolean validate(CharSequence text) {
            // Accepts 1 to 12 characters, the same cap as the length filter.
            return (text.length() > 0) && (text.length() <= 12);
        }

        protected void requestToClose() {
            getListener().requestCloseFragment(SquareInputFragment.this);
        }
    }

    /**
     * First-run variant: shows the tutorial notice and info, uses the NOTHING header mode, and
     * stays open after a successful save while still delivering the result.
     */
    private class InputTypeUserNameInit extends InputTypeUserName {
        @Override
        public int noticeTextId() {
            return R.string.jp_synotia_sdk_square_message_tutorial_input_name_notice;
        }

        @Override
        public int infoTextId() {
            return R.string.jp_synotia_sdk_square_message_tutorial_input_name;
        }

        @Override
        public int getHeaderLeftMode() {
            return HEADERLEFT_TYPE_NOTHING;
        }

        /**
         * Left empty so that a successful save does not close the fragment.
         */
        @Override
        protected void requestToClose() {

        }
    }

    /**
     * Group-name mode: same entry rules as a user name, but no server call; the name is handed
     * straight back.
     */
    private class InputTypeGroupName implements InputTypeInterface {
        @Override
        public int noticeTextId() {
            return 0;
        }

        @Override
        public int infoTextId() {
            return 0;
        }

        @Override
        public int getHeaderLeftMode() {
            return HEADERLEFT_TYPE_BACK;
        }

        @Override
        public int getTitleResourceId() {
            return R.string.jp_synotia_sdk_square_title_group_name;
        }

        @Override
        public void initEditText(EditText editText) {
            editText.setHint(R.string.jp_synotia_sdk_square_hint_group_name);
            editText.setFilters(NAME_FILTER);
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // キーが離され、キーがEnterキーだった場合
                    if (event.getAction() == KeyEvent.ACTION_UP
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        closeIME();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void action(String name) {
            // A target fragment must be set, since it is used without a null check. The result
            // goes there under the target request code before this fragment closes.
            Fragment fragment = getTargetFragment();
            Intent intent = new Intent();
            intent.putExtra(SquareInputFragment.RESULT_NAME, name);
            fragment.onActivityResult(getTargetRequestCode(),
                    Activity.RESULT_OK, intent);

            getListener().requestCloseFragment(SquareInputFragment.this);
        }

        @Override
        public boolean validate(CharSequence text) {
            return (text.length() > 0) && (text.length() <= 12);
        }
    }

    /**
     * Comment mode: a four-line multi-line box of up to 64 characters, saved to the room info on
     * the server.
     */
    private class InputTypeComment implements InputTypeInterface {
        @Override
        public int noticeTextId() {
            return R.string.jp_synotia_sdk_square_message_notice_comment;
        }

        @Override
        public int infoTextId() {
            return 0;
        }

        @Override
        public int getHeaderLeftMode() {
            return HEADERLEFT_TYPE_BACK;
        }

        @Override
        public int getTitleResourceId() {
            return R.string.jp_synotia_sdk_square_title_comment;
        }

        @Override
        public void initEditText(final EditText editText) {
            // EditTextの設定
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Shows four lines and allows no more than four, matching the line-break filter.
            editText.setMaxLines(4);
            editText.setLines(4);
            editText.setHint(R.string.jp_synotia_sdk_square_hint_comment);
            editText.setFilters(COMMENT_FILTER);
            // 4行以上はキー入力無効
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Key-down Enter is swallowed once the box already shows more than three
                    // lines. getLineCount includes wrapped lines, so a long wrapped line also
                    // blocks new breaks.
                    boolean isLimited = event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER
                            && editText.getLineCount() > 3;
                    return isLimited;
                }
            });
        }

        @Override
        public void action(String name) {
            // Sends the trimmed box text, which is the same value the click handler passed as
            // name.
            SquareMyRoomInfo.updateComment(getActivity(), SquareUtil.trim(
                    mEditText.getText()).toString(),
                    new OnFinishedListener<Void>() {
                        @Override
                        public void onFinished(int errorCode, Void t,
                                String errorMessage) {
                            // Results that arrive while the fragment is not visible are ignored,
                            // including the button release.
                            if (isVisible()) {
                                switch (errorCode) {
                                case 0:
                                    if (getListener() != null) {
                                        getListener().requestCloseFragment(
                                                SquareInputFragment.this);
                                    }
                                    blockButton(false);
                                    break;
                                default:
                                    if (!SquareAlertDialog
                                            .showNetworkErrorDialogForResult(
                                                    getActivity(),
                                                    getFragmentManager(),
                                                    SquareInputFragment.this,
                                                    REQUEST_CODE_DIALOG,
                                                    errorCode, errorMessage)) {
                                        blockButton(false);
                                    }
                                    break;
                                }
                            }
                        }
                    });
        }

        /**
         * Enabled for 1 to 64 characters, the same cap as the comment length filter.
         */
        @Override
        public boolean validate(CharSequence text) {
            // 長さ制限のみ
            return (text.length() > 0) && (text.length() <= 64);
        }
    }
}
