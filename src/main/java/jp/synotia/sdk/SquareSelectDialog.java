/*
 * A SquareAlertDialog whose list items come from the array resource id stored in its arguments.
 * The dialog instance itself is the click listener for the items, so SquareAlertDialog handles the
 * selection.
 */
package jp.synotia.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * 配列リソースの項目から1つを選ばせるダイアログ。<br>
 * 選ばれた項目のインデックスを"button"で返す。
 */
public class SquareSelectDialog extends SquareAlertDialog {
    private static final String KEY_ARRAY_ID = "array_id";

    public static SquareSelectDialog createSelectDialog(int arrayId) {
        SquareSelectDialog dialog = new SquareSelectDialog();
        Bundle args = new Bundle();
        // The id is kept in the arguments so it survives the fragment being recreated.
        args.putInt(KEY_ARRAY_ID, arrayId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setItems(getArguments().getInt(KEY_ARRAY_ID), this).create();
    }
}
