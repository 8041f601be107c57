/*
 * Single callback: onFinishedCreatePlaza receives the plaza status when creation ends.
 */
package jp.synotia.sdk;

/**
 * 広場作成の完了を親フラグメントに通知するためのインターフェース
 */
interface SquarePlazaFragmentListener {
    void onFinishedCreatePlaza(int plazaStatus);
}
