/*
 * Runs a hierarchical state machine whose states form a tree through parent links, rooted at the
 * shared STATE_ROOT, while the machine tracks one current state. start() sends the init event to
 * the root, and the root moves into the initial state. sendEvent hands user events to the current
 * state, and they bubble up through its parents until one handles them. Handlers call transitTo or
 * transitToFinalState, which exit states up to a shared ancestor, enter down to the target and
 * then init it. The flags mIsHandlingEvent and mInEntryOrExit, shared between the machine and its
 * states, let transitions run only inside event handling and outside entry/exit callbacks.
 */
package jp.synotia.sdk;

/**
 * ステートマシン管理クラス
 */
class StateMachine
{
    /**
     * 初期イベント
     */
    private static final int EVENT_INIT = -1;
    /**
     * State入場イベント
     */
    private static final int EVENT_ENTRY = -2;
    /**
     * State退場イベント
     */
    private static final int EVENT_EXIT = -3;
    /**
     * 子Stateが最終状態に遷移した際、親{@link State}に送られるイベント
     */
    private static final int EVENT_FINAL = -4;

    /**
     * 最初にいるState
     */
    private static final State STATE_ROOT = new State(null)
    {
        @Override
        public boolean handleEvent(int eventID, Object eventArg)
        {
            // The root accepts every user event that bubbles up to it, so upward dispatch always
            // stops here.
            return true;
        }

        @Override
        public void onInit()
        {
            // Reached from start(): the init event sent to the root moves the machine into the
            // initial state, entering each state from just below the root down to it.
            transitTo(getStateMachine().mInitialState);
        }

        @Override
        public void onFinal()
        {
            // A top-level state that calls transitToFinalState leaves the machine at the root and
            // sends it the final event, so the listener hears that the whole machine has finished.
            if (getStateMachine().mListener != null)
            {
                getStateMachine().mListener.onArrivedFinalState(getStateMachine());
            }
        }
    };
    /**
     * 現在のState
     */
    private State mCurrentState = STATE_ROOT;
    /**
     * 開始State
     */
    private State mInitialState = null;
    /**
     * entry/exitイベント処理中か
     */
    private boolean mInEntryOrExit = false;

    /**
     * True while a dispatch runs; sendEvent drops events while it is set, and transitTo and
     * transitToFinalState do nothing unless it is set.
     */
    private boolean mIsHandlingEvent = false;

    /**
     * Called when the machine returns to the root, either through finish() or through a final
     * transition of a top-level state; null means no one is told.
     */
    private OnArrivedFinalStateListener mListener = null;

    /**
     * コンストラクタ 開始Stateだけ渡す
     * @param initialState 開始State
     */
    public StateMachine(State initialState)
    {
        mInitialState = initialState;
    }

    /**
     * ステートマシンを開始する
     */
    public void start()
    {
        // The root is current before start, so this init reaches the root's onInit, which moves to
        // the initial state.
        sendEvent(EVENT_INIT, null);
    }

    public void finish()
    {
        // Jumps straight back to the root without sending exit events, so onExit of the current
        // state and its ancestors is not called.
        mCurrentState = STATE_ROOT;
        if (mListener != null)
        {
            mListener.onArrivedFinalState(this);
        }
    }

    public boolean isRunning()
    {
        // False before start() and after finish() or a final transition out of a top-level state.
        return mCurrentState != STATE_ROOT;
    }

    /**
     * eventをメッセージとして送信し、Stateに受理されたら処理される
     * @param eventID
     * @param eventArg
     */
    public void sendEvent(int eventID, Object eventArg)
    {
        // An event sent from inside a handler, such as from onEntry or handleEvent, is dropped,
        // not queued.
        if (mIsHandlingEvent == false)
        {
            mCurrentState.dispatchEvent(this, eventID, eventArg);
        }
    }

    public void setOnArrivedFinalStateListener(OnArrivedFinalStateListener listener)
    {
        mListener = listener;
    }

    public interface OnArrivedFinalStateListener
    {
        void onArrivedFinalState(StateMachine sm);
    }

    /**
     * ステートマシンを構成する状態クラス
     */
    public abstract static class State
    {
        /**
         * 親となState
         */
        private State mParentState;
        /**
         * StateMachine
         */
        private StateMachine mStateMachine = null;

        /**
         * コンストラクタ
         * @param parent 親State
         */
        public State(State parent)
        {
            // A null parent makes this state the top of its own tree; the no-argument constructor
            // uses the shared root instead.
            mParentState = parent;
        }

        /**
         * 親を持たないState用 STATE_ROOTを親にして設定する
         */
        public State()
        {
            this(STATE_ROOT);
        }

        /**
         * イベントを処理
         * @param eventID
         * @param eventArg
         * @return trueならイベント処理済み falseなら親Stateにイベントを渡す
         */
        public abstract boolean handleEvent(int eventID, Object eventArg);

        /**
         * Stateが受け入れられた場合に送信されるイベント
         * 反応したい場合はoverrideして処理を行う
         */
        public void onInit()
        {
        }

        /**
         * Stateに入場する時に送信されるイベント
         * 反応したい場合はoverrideして処理を行う
         */
        public void onEntry()
        {
        }

        /**
         * Stateを退場する時に送信されるイベント
         * 反応したい場合はoverrideして処理を行う
         */
        public void onExit()
        {
        }

        /**
         * 子のStateが最終状態に遷移した時に送信されるイベント
         * 反応したい場合はoverrideして処理を行う
         */

        public void onFinal()
        {
        }

        /**
         * 指定したStateに遷移
         * @param next 遷移先State
         */
        protected final void transitTo(State next)
        {
            // The transition is silently ignored unless an event is being handled, outside
            // entry/exit callbacks, and this state has already received a dispatch, because
            // dispatchEvent is what sets mStateMachine.
            if (mStateMachine == null
                    || mStateMachine.mInEntryOrExit
                    || (mStateMachine.mIsHandlingEvent == false))
            {
                return;
            }

            mStateMachine.mInEntryOrExit = true;

            // Exits the current state and each ancestor below this one, innermost first, and
            // leaves this state entered.
            State currentState = exitFromDescendantState(mStateMachine.mCurrentState);

            // The calling state must be the current state or one of its ancestors.
            assert currentState == this;

            if (next == this)
            {
                // Self transition: this state is exited and re-entered.
                dispatchEvent(mStateMachine, EVENT_EXIT);
                dispatchEvent(mStateMachine, EVENT_ENTRY);
            }
            else if (isAncestor(next))
            {
                // The target is an ancestor: exit up to it but not including it, then exit and
                // re-enter the target itself, so it restarts as in a self transition.
                while (currentState != next)
                {
                    currentState.dispatchEvent(mStateMachine, EVENT_EXIT);
                    currentState = currentState.getParentState();
                }

                next.dispatchEvent(mStateMachine, EVENT_EXIT);
                next.dispatchEvent(mStateMachine, EVENT_ENTRY);
            }
            else
            {
                // Otherwise exit up to the nearest shared ancestor and enter down to the target.
                // For example, with ROOT>A>A1 and ROOT>B>B1, going from A1 to B1 exits A1 then A
                // and enters B then B1. If next is a descendant of this, the shared ancestor is
                // this, so nothing is exited.
                State commonParent = findCommonParentState(next);

                while (currentState != commonParent)
                {
                    currentState.dispatchEvent(mStateMachine, EVENT_EXIT);
                    currentState = currentState.getParentState();
                }

                sendEntryEvent(commonParent, next);
            }

            // The flag is cleared before the init event so that next's onInit may itself transit,
            // for example into a default child.
            mStateMachine.mInEntryOrExit = false;
            mStateMachine.mCurrentState = next;
            next.dispatchEvent(mStateMachine, EVENT_INIT);
        }

        protected final void transitToFinalState()
        {
            if (mStateMachine == null
                    || mStateMachine.mInEntryOrExit
                    || (mStateMachine.mIsHandlingEvent == false))
            {
                return;
            }

            mStateMachine.mInEntryOrExit = true;

            exitFromDescendantState(mStateMachine.mCurrentState);

            // Unlike transitTo, this state itself is exited as well.
            this.dispatchEvent(mStateMachine, EVENT_EXIT);

            mStateMachine.mInEntryOrExit = false;
            // The parent becomes current and gets the final event, so its onFinal can choose the
            // next transition; for the root, this notifies the listener.
            mStateMachine.mCurrentState = this.getParentState();
            mStateMachine.mCurrentState.dispatchEvent(mStateMachine, EVENT_FINAL);

        }

        private State exitFromDescendantState(State currentState)
        {
            // Stops at this state or at a state with no parent.
            while ((currentState != this) && (currentState.mParentState != null))
            {
                currentState.dispatchEvent(mStateMachine, EVENT_EXIT);
                currentState = currentState.mParentState;
            }
            return currentState;
        }

        /**
         * thisがtarget以下か調べる
         * @param target 検索対象State
         * @return trueならthisがtarget以下 falseとぁthisがtarget以下ではない
         */
        private boolean isAncestor(State target)
        {
            // True when target is this state or any of its ancestors.
            State curState = this;

            while (curState != null)
            {
                if (curState == target)
                {
                    return true;
                }

                curState = curState.getParentState();
            }

            return false;
        }

        /**
         * thisとtargetの共通の親Stateを検索する
         * @param target 検索対象State
         * @return 共通の親State
         */
        private State findCommonParentState(State target)
        {
            // For each ancestor of this, nearest first, walks target's whole parent chain; the
            // first match is the nearest shared ancestor, which may be this or target itself.
            State myState = this;

            while (myState != null)
            {
                State givenState = target;

                while (givenState != null)
                {
                    if (myState == givenState)
                    {
                        return myState;
                    }

                    givenState = givenState.getParentState();
                }

                myState = myState.getParentState();
            }

            return null;
        }

        /**
         * entryイベントを呼ぶ
         * @param parentState
         * @param nextState
         */
        private void sendEntryEvent(State parentState, State nextState)
        {
            // The recursion enters states nearer parentState first, so entries run outermost
            // first; for example (ROOT, B1) enters B and then B1, and parentState itself is not
            // entered.
            if (parentState != nextState)
            {
                sendEntryEvent(parentState, nextState.getParentState());
                nextState.dispatchEvent(mStateMachine, EVENT_ENTRY);
            }
        }

        /**
         * StateMachineのゲッターメソッド
         * @return StateMachine
         */
        public final StateMachine getStateMachine()
        {
            return mStateMachine;
        }

        /**
         * 内部イベントの実行
         */
        final void dispatchEvent(StateMachine sm, int eventID)
        {
            dispatchEvent(sm, eventID, null);
        }

        /**
         * イベントの実行
         * @param sm         StateMachine
         * @param eventID    イベントID
         * @param eventArg   パラメータ
         */
        final void dispatchEvent(StateMachine sm, int eventID, Object eventArg)
        {
            // A state learns its machine here, on each dispatch, so the shared root is bound to
            // whichever machine last dispatched to it.
            mStateMachine = sm;
            // A dispatch nested in a handler (entry, exit or init of a transition) restores the
            // flag it found, so the outer handling stays marked until it ends.
            final boolean isHandlingEvent = sm.mIsHandlingEvent;
            sm.mIsHandlingEvent = true;
            switch (eventID)
            {
                case EVENT_INIT:
                {
                    onInit();
                    break;
                }

                case EVENT_ENTRY:
                {
                    onEntry();
                    break;
                }

                case EVENT_EXIT:
                {
                    onExit();
                    break;
                }

                case EVENT_FINAL:
                {
                    onFinal();
                    break;
                }

                default:
                {
                    // User events go to this state and bubble up to its parents until a
                    // handleEvent returns true. IDs -1 to -4 never reach handleEvent, because the
                    // cases above take them.
                    State currentState = this;
                    boolean isContinue = false;
                    do
                    {
                        isContinue = (currentState.handleEvent(eventID, eventArg) == false);
                        currentState = currentState.mParentState;
                    }
                    while (isContinue && (currentState != null));
                }
            }
            sm.mIsHandlingEvent = isHandlingEvent;
        }

        /**
         * 親Stateを返す
         * @return 親State
         */
        final State getParentState()
        {
            return mParentState;
        }
    }
}
