/*
 * A hierarchical state machine drives SquareActivity through its start-up flow: terms agreement,
 * then a tutorial with the welcome screen and name entry, then server data, then the active
 * screen. Each state is an anonymous StateBase held in a final field. Its hooks call the activity
 * to start work, and its handleEvent maps event IDs sent through sendEvent to transitions. The
 * activity's own flags are the shared state, so the RUNNING state and the onFinal hooks pick the
 * next step by checking what is already done. When the machine reaches its final state, the
 * listener set in the constructor finishes the activity.
 */
package jp.synotia.sdk;

/**
 * Square アクティビティの簡単なステートマシン実装
 */
class SquareActivityStates {
    /**
     * The owning activity. Every state queries its flags and preferences and calls it to show
     * fragments and start requests, so this must be set before the machine starts.
     */
    private SquareActivity mActivity;

    /**
     * The machine is built in the constructor with STATE_RUNNING as its initial state, and
     * sendEvent and start pass straight through to it.
     */
    private StateMachine mStateMachine = null;

    // Square Activity のイベント一覧
    static final int STATE_EVENT_ONSUCCESS = 0;
    /**
     * RUNNING turns ONPAUSE into SUSPEND, but SHOW_AGREEMENT_DIALOG, SHOW_WELCOME_MESSAGE and
     * INPUT_NAME consume it themselves and return true without changing state.
     */
    static final int STATE_EVENT_ONPAUSE = 1;
    static final int STATE_EVENT_ONRESUME = 2;
    static final int STATE_EVENT_ONERROR = 3;
    static final int STATE_EVENT_ONFAIL = 4;
    static final int STATE_EVENT_AGREEED = 5;
    static final int STATE_EVENT_NOTAGREEED = 6;
    static final int STATE_EVENT_ONFINISH = 7;
    static final int STATE_EVENT_SHOW_AGREEMENT_DIALOG = 8;
    static final int STATE_EVENT_SHOW_ERROR_DIALOG = 9;
    static final int STATE_EVENT_START = 11;
    static final int STATE_EVENT_LOGIN_FINISHED = 12;
    static final int STATE_EVENT_INPUT_NAME_FINISHED = 13;
    static final int STATE_EVENT_BACK = 14;

    /**
     * イベントアーギュメント用構造体
     */
    static class ErrorArgs {
        /**
         * These three values are carried by a SHOW_ERROR_DIALOG event and passed unchanged to
         * SquareAlertDialog.showErrorDialogForResult in ERROR_DIALOG.
         */
        int mCode = 0;
        int mResourceId = 0;
        String mMessage;

        /**
         * コンストラクタ
         *
         * @param code APIのエラーコード
         * @param resourceId 表示するエラーメッセージのリソースID
         * @param message 表示するエラーメッセージ
         */
        ErrorArgs(int code, int resourceId, String message) {
            mCode = code;
            mResourceId = resourceId;
            mMessage = message;
        }
    }

    /**
     * コンストラクタ
     *
     * @param activity このステートマシンを持つSquareActivityクラス
     */
    public SquareActivityStates(SquareActivity activity) {
        // Field initializers run before this body, so STATE_RUNNING and every other state object
        // already exist when the machine is created on the next line.
        mActivity = activity;
        mStateMachine = new StateMachine(STATE_RUNNING);
        // The activity is finished only from this callback, so a transitToFinal call is what ends
        // the screen.
        mStateMachine.setOnArrivedFinalStateListener(new StateMachine.OnArrivedFinalStateListener() {
            public void onArrivedFinalState(StateMachine state) {
                mActivity.finish();
            }
        });
    }

    /**
     * イベント送信
     *
     * @param eventId   イベントID
     * @param eventArg  イベントアーギュメント
     */
    public void sendEvent(int eventId, Object eventArg) {
        // The argument's type depends on the event: SquareTerms for SHOW_AGREEMENT_DIALOG,
        // ErrorArgs for SHOW_ERROR_DIALOG, and Boolean for BACK. A different type throws
        // ClassCastException, and a null SquareTerms or ErrorArgs throws NullPointerException when
        // it is dereferenced.
        mStateMachine.sendEvent(eventId, eventArg);
    }

    /**
     * ステートマシンの処理開始
     */
    public void start() {
        mStateMachine.start();
    }

    /**
     * Wraps StateMachine.State to add a name, which is used only in transition log lines.
     */
    private abstract class StateBase extends StateMachine.State {

        String mName = "";

        /**
         * A state with no parent. RUNNING, SUSPEND and ERROR_DIALOG are built this way, so they
         * are top-level siblings.
         */
        public StateBase(String name) {
            super();
            mName = name;
        }

        /**
         * A child state. The parent must be declared earlier in this class, because a field that
         * is not yet initialized would be passed as null.
         */
        public StateBase(StateBase parent, String name) {
            super(parent);
            mName = name;
        }

        /**
         * ステート遷移
         *
         * @param nextState  遷移先ステート
         */
        protected void transitTo(StateBase nextState) {
            // Logs the target's name before delegating, so the log shows each transition, such as
            // "transitTo: ACTIVE".
            SquareLog.d(false, "[STATE MACHINE] transitTo: " + nextState.mName);
            super.transitTo(nextState);
        }

        protected void transitToFinal() {
            SquareLog.d(false, "[STATE MACHINE] transitTo: FINAL");
            this.transitToFinalState();
        }
    }

    /**
     * The onInit hook picks the first step that is not yet done. For example, with the agreement
     * checked, the tutorial shown and server data missing, it goes to GET_SERVER_DATA.
     */
    private final StateBase STATE_RUNNING = new StateBase("RUNNING") {
        /**
         * 初期遷移先ステートを設定
         */
        public void onInit() {
            StateBase state;

            if (! mActivity.hasCheckedAgreement()) {
                state = STATE_AGREEMENT;
            } else if (! mActivity.isShownTutorial()) {
                state = STATE_TUTORIAL;
            } else if (! mActivity.hasGotServerData()) {
                state = STATE_GET_SERVER_DATA;
            } else {
                state = STATE_ACTIVE;
            }

            transitTo(state);
        }

        /**
         * イベント処理
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            // NOTAGREEED and ONFINISH both end the flow. ONERROR moves to the top-level
            // ERROR_DIALOG, and ONPAUSE moves to the top-level SUSPEND, leaving the whole RUNNING
            // subtree.
            switch (eventId) {
            case STATE_EVENT_NOTAGREEED:
            case STATE_EVENT_ONFINISH:
                transitToFinal();
                break;
            case STATE_EVENT_ONERROR:
                transitTo(STATE_ERROR_DIALOG);
                break;
            case STATE_EVENT_ONPAUSE:
                transitTo(STATE_SUSPEND);
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

    /**
     * Groups the agreement check and the agreement dialog. Its onFinal decides where the flow goes
     * once either child calls transitToFinal.
     */
    private final StateBase STATE_AGREEMENT = new StateBase(STATE_RUNNING, "AGREEMENT") {
        /**
         * チェック状態
         */
        public void onInit() {
            transitTo(STATE_CHECK_AGREEMENT);
        }

        /**
         * 遷移先ステートの決定
         */
        public void onFinal() {
            // The checks here run in a different order from RUNNING.onInit. If the tutorial was
            // shown and server data is present, the flow goes straight to ACTIVE without checking
            // whether a name is registered.
            StateBase state;

            if (! mActivity.isShownTutorial()) {
                state = STATE_TUTORIAL;
            } else if (mActivity.hasGotServerData()) {
                state = STATE_ACTIVE;
            } else {
                state = STATE_GET_SERVER_DATA;
            }

            transitTo(state);
        }

        /**
         * イベント無視
         */
        public boolean handleEvent(int eventId, Object eventArg) {
            // 下位ステートのイベントを処理しない
            return false;
        }
    };

    /**
     * On entry it starts the agreement check. The result comes back as AGREEED, which completes
     * the agreement, or NOTAGREEED, which opens the dialog state.
     */
    private final StateBase STATE_CHECK_AGREEMENT = new StateBase(STATE_AGREEMENT, "CHECK_AGREEMENT") {
        /**
         * 初期処理
         */
        public void onEntry() {
            mActivity.checkAgreement();
        }

        /**
         * イベント処理
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_AGREEED:
                transitToFinal();
                break;
            case STATE_EVENT_NOTAGREEED:
                transitTo(STATE_SHOW_AGREEMENT_DIALOG);
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

    private final StateBase STATE_SHOW_AGREEMENT_DIALOG = new StateBase(STATE_AGREEMENT, "SHOW_AGREEMENT_DIALOG") {
        // Keeps the dialog shown last so that onExit can dismiss it if it is still open.
        SquareAlertDialog mDialog = null;

        /**
         * 初期処理
         */
        public void onEntry() {
            // On every entry it clears the shown-register-tel preference before any dialog
            // appears.
            mActivity.requestPref().setShownRegisterTel(false);
        }

        /**
         * 終了処理
         */
        public void onExit() {
            if ((mDialog != null) && (! mDialog.isDismissed())) {
                mDialog.dismiss();
            }
        }

        /**
         * イベント処理
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_AGREEED:
                transitToFinal();
                break;
            case STATE_EVENT_SHOW_AGREEMENT_DIALOG:
                {
                    // 利用規約表示
                    SquareTerms terms = (SquareTerms) eventArg;
                    // Turns each literal two-character backslash-n sequence in the terms text into
                    // a real newline, so "A\nB" as stored prints on two lines.
                    String message = terms.getTermsText().replace("\\n", "\n");
                    SquareAlertDialog dlg = SquareAlertDialog.createAlertDialog(SquareAlertDialog.TYPE_CUSTOM2BUTTON, message);
                    dlg.addCustomButtonText(
                            mActivity.getResources().getString(R.string.jp_synotia_sdk_square_terms_agree),
                            mActivity.getResources().getString(R.string.jp_synotia_sdk_square_terms_decline));
                    // The dialog cannot be cancelled, so it closes only by a button press or
                    // through onExit.
                    dlg.setCancelable(false);
                    dlg.setTargetFragment(null, SquareActivity.REQUEST_CODE_AGREEMENT);
                    dlg.show(mActivity.getSupportFragmentManager(), null);
                    // A second SHOW_AGREEMENT_DIALOG overwrites this reference, so onExit
                    // dismisses only the latest dialog.
                    mDialog = dlg;
                }
                break;
            case STATE_EVENT_ONPAUSE:
                // 一時停止ではステートを変えない
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

    /**
     * Groups fetching the tutorial flag and showing the welcome screen. Its onFinal chooses the
     * next step once the welcome screen calls transitToFinal.
     */
    private final StateBase STATE_TUTORIAL = new StateBase(STATE_RUNNING, "TUTORIAL") {
        /**
         * チェック状態
         */
        public void onInit() {
            transitTo(STATE_GET_TUTORIAL_FLAG);
        }

        /**
         * 遷移先ステートの決定
         */
        public void onFinal() {
            // Server data comes before name entry, so with no server data the flow goes to
            // GET_SERVER_DATA, and that state's ONSUCCESS handler makes the name check afterwards.
            StateBase state;

            if (! mActivity.hasGotServerData()) {
                state = STATE_GET_SERVER_DATA;
            } else if (! mActivity.requestPref().isRegisteredName()) {
                state = STATE_INPUT_NAME;
            } else {
                state = STATE_ACTIVE;
            }

            transitTo(state);
        }

        /**
         * イベント無視
         */
        public boolean handleEvent(int eventId, Object eventArg) {
            // 下位ステートのイベントを処理しない
            return false;
        }
    };

    private final StateBase STATE_GET_TUTORIAL_FLAG = new StateBase(STATE_TUTORIAL, "GET_TUTORIAL_FLAG") {
        /**
         * 初期処理
         */
        public void onEntry() {
            // Starts the fetch, and the ONSUCCESS handled below is what advances to the welcome
            // screen.
            mActivity.getNameInputFlag();
        }

        /**
         * イベント処理
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_ONSUCCESS:
                transitTo(STATE_SHOW_WELCOME_MESSAGE);
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

    private final StateBase STATE_SHOW_WELCOME_MESSAGE = new StateBase(STATE_TUTORIAL, "SHOW_WELCOME_MESSAGE") {
        SquareTutorialFragment mFragment = null;

        /**
         * 初期処理
         */
        public void onEntry() {
            SquareTutorialFragment fragment = new SquareTutorialFragment();
            fragment.setTargetFragment(null, SquareActivity.REQUEST_CODE_TUTORIAL);
            mActivity.openFragment(fragment, false);
            mFragment = fragment;
        }

        /**
         * イベント処理
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_START:
                // プレーヤーのニックネームが登録済みの場合はこれ以上表示しないようにする
                if (mActivity.requestPref().isRegisteredName()) {
                    mActivity.requestPref().setShownTutorial(true);
                    mActivity.updateTutorialFlag();
                }
                // The fragment is removed before finishing this substate, so it is gone before
                // TUTORIAL.onFinal opens the next screen.
                closeFragment();
                transitToFinal();
                break;
            case STATE_EVENT_ONPAUSE:
                break;
            default:
                ret = false;
            }

            return ret;
        }

        /**
         * フラグメントを取り除く
         */
        private void closeFragment() {
            if (mFragment != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
            }
        }
    };

    /**
     * On entry it requests only the profile, image info and popup info that the activity reports
     * as missing.
     */
    private final StateBase STATE_GET_SERVER_DATA = new StateBase(STATE_RUNNING, "GET_SERVER_DATA") {
        /**
         * サーバーから情報を取得する
         */
        public void onEntry() {
            if (! mActivity.hasGotProfile()) {
                mActivity.updateUserProfile();
            }

            if (! mActivity.hasGotAppImageInfo()) {
                mActivity.updateAppImageInfo();
            }

            if (! mActivity.hasGotPopupInfo()) {
                mActivity.updatePopupInfo();
            }
        }

        /**
         * 終了処理
         */
        public void onFinal() {
        }

        /**
         * イベント処理
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_ONSUCCESS:
                // Any single ONSUCCESS moves on. The hasGot flags are not checked again, so the
                // transition does not wait for each request started in onEntry.
                if (! mActivity.requestPref().isRegisteredName()) {
                    transitTo(STATE_INPUT_NAME);
                } else {
                    transitTo(STATE_ACTIVE);
                }
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

    private final StateBase STATE_INPUT_NAME = new StateBase(STATE_RUNNING, "INPUT_NAME") {
        SquareInputFragment mFragment = null;

        /**
         * 入力フラグメント表示
         */
        public void onEntry() {
            // Pre-fills the nickname from the user profile, so the profile returned by
            // getUserProfile must exist by the time this state is entered.
            SquareInputFragment fragment = SquareInputFragment.createFragment(
                    SquareInputFragment.TYPE_USERNAME_INIT,
                    SquareManager.SCENE_PLAZA,
                    mActivity.getUserProfile().getNickName());
            fragment.setTargetFragment(null, SquareActivity.REQUEST_CODE_INPUT_NAME);
            mActivity.openFragment(fragment, false);
            mFragment = fragment;
        }

        /**
         * ニックネーム入力完了
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_INPUT_NAME_FINISHED:
                // プレーヤーのニックネーム登録済みフラグを更新
                mActivity.requestPref().setShownTutorial(true);
                mActivity.updateTutorialFlag();

                // ネームエントリーフラグメントを取り除く
                closeFragment();
                transitTo(STATE_ACTIVE);
                break;
            case STATE_EVENT_ONPAUSE:
                break;
            default:
                ret = false;
            }

            return ret;
        }

        /**
         * フラグメントを取り除く
         */
        private void closeFragment() {
            if (mFragment != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
            }
        }
    };

    private final StateBase STATE_ACTIVE = new StateBase(STATE_RUNNING, "ACTIVE") {
        /**
         * 表示処理
         */
        public void onEntry() {
            // Builds the view only when no fragment has been added, so entering ACTIVE again does
            // not rebuild the screen.
            if (! mActivity.hasAddedFragment()) {
                mActivity.initView();
            }
        }

        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_BACK:
                // The Boolean argument is passed to the activity's back handler as it is.
                mActivity.back((Boolean) eventArg);
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

    /**
     * ONRESUME returns to RUNNING. RUNNING's onInit picks its child from the activity's flags
     * rather than from a remembered state.
     */
    private final StateBase STATE_SUSPEND = new StateBase("SUSPEND") {
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_ONRESUME:
                transitTo(STATE_RUNNING);
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

    /**
     * A top-level state that ends only on ONFINISH. It shows a dialog for each SHOW_ERROR_DIALOG
     * event it receives.
     */
    private final StateBase STATE_ERROR_DIALOG = new StateBase("ERROR_DIALOG") {
        /**
         * 初期処理
         */
        public void onEntry() {
        }

        /**
         * イベント処理
         */
        public boolean handleEvent(int eventId, Object eventArg) {

            boolean ret = true;

            switch (eventId) {
            case STATE_EVENT_ONFINISH:
                transitToFinal();
                break;
            case STATE_EVENT_SHOW_ERROR_DIALOG:
                {
                    // エラーダイアログ表示
                    ErrorArgs args = (ErrorArgs) eventArg;
                    // The dialog's result is tagged with REQUEST_CODE_ERROR, and the error code,
                    // resource ID and message come from ErrorArgs.
                    SquareAlertDialog.showErrorDialogForResult(mActivity,
                            mActivity.getSupportFragmentManager(),
                            null,
                            SquareActivity.REQUEST_CODE_ERROR,
                            args.mCode,
                            args.mResourceId,
                            args.mMessage);
                }
                break;
            default:
                ret = false;
            }

            return ret;
        }
    };

}
