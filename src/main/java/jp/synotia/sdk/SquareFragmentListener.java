/*
 * Callbacks a screen fragment uses to ask its hosting activity for navigation, title changes,
 * dialogs, contacts, preferences and profile data, and to tell it about fragment changes and game
 * launches.
 */
package jp.synotia.sdk;

interface SquareFragmentListener {

	void requestBackToFragment(String scene);
    void requestPushFragment(final SquareFragmentInterface fragment);
    void requestPushFragment(final SquareFragmentInterface fragment,
            final int enterAnim, final int exitAnim,
            final int backEnterAnim, final int backExitAnim);
    void requestChangeTitle(String title);
    void requestCloseFragment(final SquareFragmentInterface fragment);

    SquareContacts requestContacts();
    SquarePref requestPref();
    int requestResourceType();
    SquareFragmentInterface requestFragmentByScene(final int scene);

    void requestPushDialog(SquareAbstractDialog dialog);
    void requestRemoveDialog(SquareAbstractDialog dialog);

    void onFragmentChanged(final SquareFragmentInterface newFragment);
    
    void onPlay(String gameId, String gameTitle, String scheme);

    /**
     * SquareFragmentBase forwards its blockButton and isBlockButton calls to this pair, so the
     * blocking state lives in the host.
     */
    void requestBlockButton(boolean isBlock);
    boolean isBlockButton();

    void requestUpdateUserProfile(final OnFinishedListener<Void> l);
    SquareUserProfile getUserProfile();
    SquareAppImageInfo getAppImageInfo();
}
