/*
 * Contract for querying a screen fragment: its scene, its title, its menu and header-left modes,
 * its resource type and its button blocking. The two constant groups are named after the menu type
 * and the header-left mode.
 */
package jp.synotia.sdk;

import android.support.v4.app.Fragment;

interface SquareFragmentInterface {

    static final int HEADERLEFT_TYPE_NOTICE = 0;
    static final int HEADERLEFT_TYPE_BACK = 1;
    static final int HEADERLEFT_TYPE_NOTHING = 2;

    static final int MENU_TYPE_NONE = 0;
    static final int MENU_TYPE_VISIBLE = 1;
    static final int MENU_TYPE_INVISIBLE = 2;

    SquareFragmentListener getListener();

    int getScene();
	Fragment fragment();

    int getTitleResourceId();
    String getTitleString();

    void blockButton(boolean isBlock);
    boolean isBlockButton();

    int getMenuType();

    int getHeaderLeftMode();

    int getResourceType();
}
