/*
 * Content views take the URL the popup should show and return their root View.
 */
package jp.synotia.sdk;

import android.view.View;

/**
 * ポップアップに表示するコンテンツViewのインターフェース
 */
interface SquarePopupViewInterface {
    void setUrl(String url);
    View view();
}
