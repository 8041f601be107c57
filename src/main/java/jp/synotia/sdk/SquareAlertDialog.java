/*
 * Builds, shows and reports the result of a message dialog fragment whose buttons are chosen by a
 * bit-flag type. The static factories put the type and message into the fragment arguments. The
 * error factories first turn error codes, server messages or string resources into text. The show
 * helpers pick a factory, set a target fragment when a request code is given, and show the dialog
 * through a FragmentManager. Button texts and user data must be added to the arguments before the
 * dialog is created, because onCreateDialog and sendResult read everything back from there. Every
 * button press or cancel goes through sendResult, which delivers at most one result: to the target
 * fragment if one is set, otherwise to the hosting activity.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Square SDK用のDialog
 */
/**
 * @exclude
 */
public class SquareAlertDialog extends SquareAbstractDialog implements DialogInterface.OnClickListener
{
    /**
     * Keys into the fragment arguments bundle, which holds all of the dialog's content so
     * onCreateDialog can rebuild it.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_BUTTON1 = "button1";
    private static final String KEY_BUTTON2 = "button2";
    private static final String KEY_USERDATA = "userdata";
    private static final String KEY_BUTTON3 = "button3";

    /**
     * Extra keys in the result Intent: the pressed button id, and the Bundle given to setUserData
     * (null if none was set).
     */
    public static final String RESULT_KEY_BUTTON = "button";
    public static final String RESULT_KEY_USERDATA = "userdata";

    /** OKボタンのみ */
    public static final int TYPE_OK = 1;
    /** OKとCancelボタン */
    public static final int TYPE_OKCANCEL = 3;
    /** YesとNoボタン */
    public static final int TYPE_YESNO = 12;
    /** ボタンの文言をカスタマイズできる */
    public static final int TYPE_CUSTOM2BUTTON = 32;
    /**
     * 48 is 32 plus 16, so it passes the custom-mask test like TYPE_CUSTOM2BUTTON; only an exact
     * match with this value adds the third button.
     */
    public static final int TYPE_CUSTOM3BUTTON = 48;

    /**
     * Results carry the platform Dialog button ids, so several names share one value. OK, YES and
     * BUTTON_1 are all positive, CANCEL and BUTTON_3 are both neutral, and NO and BUTTON_2 are
     * both negative. A receiver must know the dialog type to tell them apart.
     */
    public static final int BUTTON_OK = Dialog.BUTTON_POSITIVE;
    public static final int BUTTON_CANCEL = Dialog.BUTTON_NEUTRAL;
    public static final int BUTTON_YES = Dialog.BUTTON_POSITIVE;
    public static final int BUTTON_NO = Dialog.BUTTON_NEGATIVE;
    public static final int BUTTON_1 = Dialog.BUTTON_POSITIVE;
    public static final int BUTTON_2 = Dialog.BUTTON_NEGATIVE;
    public static final int BUTTON_3 = Dialog.BUTTON_NEUTRAL;

    /**
     * Bits tested in onCreateDialog. For example, TYPE_OKCANCEL is 3, which is the OK bit 1 plus
     * the CANCEL bit 2, and TYPE_YESNO is 12, which is the YES bit 4 plus the NO bit 8.
     */
    private static final int TYPE_OK_MASK = 1;
    private static final int TYPE_CANCEL_MASK = 2;
    private static final int TYPE_YES_MASK = 4;
    private static final int TYPE_NO_MASK = 8;
    private static final int TYPE_CUSTOM_MASK = 32;

    /**
     * Guards sendResult so that only the first click or cancel produces a result.
     */
    private boolean mIsButtonPressed = false;
    /**
     * Set in onDismiss and exposed through isDismissed.
     */
    private boolean mIsDismissed = false;
    /**
     * Set by onCancel just before it calls sendResult, which then reports RESULT_CANCELED instead
     * of RESULT_OK.
     */
    private boolean mIsCanceled = false;

    /**
     * Type and message go into a new arguments bundle. The later setters add to this same bundle,
     * so they work only on a dialog built by one of these factories.
     */
    public static SquareAlertDialog createAlertDialog(int type, String message)
    {
        SquareAlertDialog dialog = new SquareAlertDialog();

        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putString(KEY_MESSAGE, message);

        dialog.setArguments(args);

        return dialog;
    }

    public static SquareAlertDialog createAlertDialog(Context context, int type, int resid)
    {
        // Without a context the message resource cannot be resolved, so null is returned and the
        // show helpers report false.
        if (context == null)
        {
            return null;
        }

        String message = context.getResources().getString(resid);
        return createAlertDialog(type, message);
    }

    public static SquareAlertDialog createErrorDialog(Context context, int code, String message)
    {
        if (context == null)
        {
            return null;
        }

        // The shown text is the error template filled with the given message and the numeric code.
        String errorMessage = createErrorMessage(context.getResources(), code, message);

        return createAlertDialog(SquareAlertDialog.TYPE_OK, errorMessage);
    }

    public static SquareAlertDialog createErrorDialog(Context context, int code, int resouceId)
    {
        if (context == null)
        {
            return null;
        }

        // The resource text is resolved first and then embedded in the same code template as the
        // String overload uses.
        String message = context.getResources().getString(resouceId);

        String errorMessage = createErrorMessage(context.getResources(), code, message);

        return createAlertDialog(SquareAlertDialog.TYPE_OK, errorMessage);
    }

    /**
     * Unlike the coded overloads, this shows the resource text as is, without any error code.
     */
    public static SquareAlertDialog createErrorDialog(Context context, int resouceId)
    {
        return createAlertDialog(context, SquareAlertDialog.TYPE_OK, resouceId);
    }

    public static SquareAlertDialog createErrorDialog(String message)
    {
        return createAlertDialog(SquareAlertDialog.TYPE_OK, message);
    }

    public static SquareAlertDialog createNetworkErrorDialog(Context context, int code, String message)
    {
        // 1098のときはサーバから返却されたメッセージをそのまま表示する
        if (code == 1098 && message != null && !message.isEmpty())
        {
            return SquareAlertDialog.createErrorDialog(message);
        }

        // Reached for any other code, or for 1098 with a null or empty message; the code is mapped
        // to a string resource id, and 0 means there is no mapping.
        int mappedCode = SquareUtil.getStringIdFromServerErrorCode(code);

        // Unmapped codes show the generic network error with the code embedded; a mapped id is
        // shown on its own, without the code.
        return (mappedCode == 0) ?
                SquareAlertDialog.createErrorDialog(context, code,
                        R.string.jp_synotia_sdk_square_message_network_error) :
                SquareAlertDialog.createErrorDialog(context, mappedCode);
    }

    /**
     * AlertDialogを生成・表示します。
     * 
     * @param context
     * @param manager
     * @param errorResId エラーメッセージのID
     * @return ダイアログの生成に成功した場合はtrue
     */
    public static boolean showErrorDialog(Context context, FragmentManager manager, int errorResId)
    {
        // Passing 0 as errorCode makes showErrorDialogForResult show the resource text without a
        // code.
        return showErrorDialogForResult(context, manager, null, null, 0, errorResId, null);
    }

    /**
     * AlertDialogを生成・表示します。
     * 
     * @param context
     * @param manager
     * @param errorCode エラーコード
     * @param errorResId エラーメッセージのID
     * @return ダイアログの生成に成功した場合はtrue
     */
    public static boolean showErrorDialog(Context context, FragmentManager manager, int errorCode, int errorResId)
    {
        return showErrorDialogForResult(context, manager, null, null, errorCode, errorResId, null);
    }

    /**
     * AlertDialogを生成・表示します。
     * 
     * @param context
     * @param manager
     * @param errorCode エラーコード
     * @param serverMessage エラーメッセージ（サーバからの返却）
     * @return ダイアログの生成に成功した場合はtrue
     */
    public static boolean showNetworkErrorDialog(Context context, FragmentManager manager, int errorCode,
            String serverMessage)
    {
        // Passing 0 as errorResId routes to createNetworkErrorDialog, where the server message or
        // the code mapping decides the text.
        return showErrorDialogForResult(context, manager, null, null, errorCode, 0, serverMessage);
    }

    /**
     * AlertDialogを生成・表示します。ダイアログに対する操作結果をFragmentに送ります。
     * 
     * @param context
     * @param manager
     * @param errorCode エラーコード
     * @param serverMessage エラーメッセージ（サーバからの返却）
     * @param target ダイアログの操作に応答するFragmentがある場合は設定
     * @param requestCode ダイアログの操作に応答するFragmentがある場合は設定
     * @return ダイアログの生成に成功した場合はtrue
     */
    public static boolean showNetworkErrorDialogForResult(Context context, FragmentManager manager,
            Fragment target, int requestCode, int errorCode, String serverMessage)
    {
        return showErrorDialogForResult(context, manager, target, requestCode, errorCode, 0, serverMessage);
    }

    /**
     * AlertDialogを生成・表示します。ダイアログに対する操作結果をFragmentに送ります。
     * 
     * @param context
     * @param manager
     * @param target ダイアログの操作に応答するFragmentがある場合は設定
     * @param requestCode ダイアログの操作に応答するFragmentがある場合は設定
     * @param errorCode エラーコード
     * @param errorResId エラーメッセージのID
     * @param serverMessage エラーメッセージ（サーバからの返却）
     * @return ダイアログの生成に成功した場合はtrue
     */
    public static boolean showErrorDialogForResult(Context context, FragmentManager manager,
            Fragment target, Integer requestCode, int errorCode, int errorResId, String serverMessage)
    {
        // Without a manager nothing can be shown, so false is returned before any dialog is built.
        if (manager == null)
        {
            return false;
        }

        SquareAlertDialog dialog = null;

        // Branches are checked in order. An errorResId of 0 means a network error; for example,
        // code 1098 with server text shows that text unchanged. Otherwise an errorCode of 0 means
        // a plain resource message. Otherwise the resource text is framed with the code.
        if (errorResId == 0)
        {
            dialog = SquareAlertDialog.createNetworkErrorDialog(context, errorCode, serverMessage);
        }
        else if (errorCode == 0)
        {
            dialog = SquareAlertDialog.createErrorDialog(context, errorResId);
        }
        else
        {
            dialog = SquareAlertDialog.createErrorDialog(context, errorCode, errorResId);
        }

        if (dialog != null)
        {
            // A null requestCode leaves no target, so sendResult falls back to the activity. A
            // requestCode with a null target still records the code, which sendResult then uses
            // for the activity's pending result.
            if (requestCode != null)
            {
                dialog.setTargetFragment(target, requestCode);
            }
            dialog.show(manager, null);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * AlertDialogを生成・表示します。
     * 
     * @param context
     * @param manager
     * @param type
     * @param messageId メッセージのID
     * @return ダイアログの生成に成功した場合はtrue
     */
    public static boolean showAlertDialog(Context context, FragmentManager manager, int type, int messageId)
    {
        return showAlertDialogForResult(context, manager, null, null, type, messageId);
    }

    /**
     * AlertDialogを生成・表示します。ダイアログに対する操作結果をFragmentに送ります。
     * 
     * @param context
     * @param manager
     * @param target ダイアログの操作に応答するFragmentがある場合は設定
     * @param requestCode ダイアログの操作に応答するFragmentがある場合は設定
     * @param type
     * @param messageId メッセージのID
     * @return ダイアログの生成に成功した場合はtrue
     */
    public static boolean showAlertDialogForResult(Context context, FragmentManager manager,
            Fragment target, Integer requestCode, int type, int messageId)
    {
        if (manager == null)
        {
            return false;
        }

        // A null context gives no dialog, and the method returns false.
        SquareAlertDialog dialog = SquareAlertDialog.createAlertDialog(context, type, messageId);
        if (dialog != null)
        {
            if (requestCode != null)
            {
                dialog.setTargetFragment(target, requestCode);
            }
            dialog.show(manager, null);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * エラーメッセージテンプレートの内容を書き換えた場合は、このUtil関数も書き換えること
     */
    private static String createErrorMessage(Resources resources, int errorCode, String serverMessage)
    {
        // Passes the message first and the code second as the format arguments of the template.
        return resources.getString(R.string.jp_synotia_sdk_square_dialog_error_message,
                serverMessage, errorCode);
    }

    /**
     * 「TYPE_CUSTOM2BUTTON」「TYPE_CUSTOM3BUTTON」で呼ばれたときのみ有効です。
     * ボタンに表示する文字列を設定します。
     * 
     * @param button1
     * @param button2
     * @param button3 nullの場合は設定しない
     */
    public void addCustomButtonText(String button1, String button2, String button3)
    {
        Bundle args = getArguments();
        int type = args.getInt(KEY_TYPE);
        // Types without the custom bit ignore the call and log it, because onCreateDialog never
        // reads these keys for them.
        if ((type & TYPE_CUSTOM_MASK) == 0)
        {
            SquareLog.d(false, "AlertDialog addCustomButtonText: invalid dialog type!");
            return;
        }
        args.putString(KEY_BUTTON1, button1);
        args.putString(KEY_BUTTON2, button2);
        // A null third text leaves any earlier KEY_BUTTON3 value in place.
        if (button3 != null)
        {
            args.putString(KEY_BUTTON3, button3);
        }
        SquareLog.d(false, String.format("AlertDialog addCustomButtonText: %s, %s, %s", button1, button2, button3));
    }

    /**
     * 「TYPE_CUSTOM2BUTTON」で呼ばれたときのみ有効です。
     * ボタンに表示する文字列を設定します。
     * 
     * @param button1
     * @param button2
     */
    public void addCustomButtonText(String button1, String button2)
    {
        addCustomButtonText(button1, button2, null);
    }

    /**
     * 「TYPE_CUSTOM2BUTTON」で呼ばれたときのみ有効です。
     * ボタンに表示する文字列を設定します。
     * 
     * @param context
     * @param button1Id ボタン1のリソースId
     * @param button2Id ボタン2のリソースId
     */
    public void addCustomButtonText(Context context, int button1Id, int button2Id)
    {
        addCustomButtonText(context, button1Id, button2Id, 0);
    }

    /**
     * 「TYPE_CUSTOM2BUTTON」「TYPE_CUSTOM3BUTTON」で呼ばれたときのみ有効です。
     * ボタンに表示する文字列を設定します。
     * 
     * @param context
     * @param button1Id ボタン1のリソースId
     * @param button2Id ボタン2のリソースId
     * @param button3Id ボタン3のリソースId
     *        0を指定するとボタン3の文字列を設定しない
     */
    public void addCustomButtonText(Context context, int button1Id, int button2Id, int button3Id)
    {
        String button1 = context.getResources().getString(button1Id);
        String button2 = context.getResources().getString(button2Id);
        String button3 = null;
        // 0 means "no third button"; that id is never looked up.
        if (button3Id != 0)
        {
            button3 = context.getResources().getString(button3Id);
        }
        addCustomButtonText(button1, button2, button3);
    }

    /**
     * ユーザデータを追加します。ユーザデータは、結果をFragmentに戻す際に返却されます。
     * 
     * @param userdata
     */
    public void setUserData(Bundle userdata)
    {
        // Stored in the arguments and copied into RESULT_KEY_USERDATA by sendResult; calling this
        // again replaces the earlier bundle.
        Bundle args = getArguments();
        args.putBundle(KEY_USERDATA, userdata);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        int type = args.getInt(KEY_TYPE);
        String message = args.getString(KEY_MESSAGE);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(message);

        // Custom types read their texts from the arguments, so addCustomButtonText must run before
        // this. Button 1 becomes positive, button 2 negative and button 3 neutral.
        if ((type & TYPE_CUSTOM_MASK) != 0)
        //カスタムボタンを使用する場合の処理
        {
            String button1 = args.getString(KEY_BUTTON1);
            String button2 = args.getString(KEY_BUTTON2);
            dialog.setPositiveButton(button1, this);
            dialog.setNegativeButton(button2, this);

            if (type == TYPE_CUSTOM3BUTTON)
            {
                String button3 = args.getString(KEY_BUTTON3);
                dialog.setNeutralButton(button3, this);
            }

        }

        else
        {
            // Standard buttons come from the mask bits. TYPE_OKCANCEL (3) gives OK as positive and
            // Cancel as neutral. TYPE_YESNO (12) passes only the third test, giving Yes as
            // positive and No as negative.
            if ((type & TYPE_OK_MASK) != 0)
            {
                dialog.setPositiveButton(android.R.string.ok, this);
            }
            if ((type & TYPE_CANCEL_MASK) != 0)
            {
                dialog.setNeutralButton(android.R.string.cancel, this);
            }
            if ((type & (TYPE_YES_MASK | TYPE_NO_MASK)) != 0)
            {
                dialog.setPositiveButton(android.R.string.yes, this);
                dialog.setNegativeButton(android.R.string.no, this);
            }
        }
        return dialog.create();
    }

    protected void sendResult(int which)
    {
        // Once a result has been sent, later clicks or a cancel are dropped, so the receiver sees
        // one result per dialog instance.
        if (mIsButtonPressed)
        {
            SquareLog.d(false, "dialog button event is ignored.");
            return;
        }
        mIsButtonPressed = true;

        // RESULT_CANCELED is reported only when coming from onCancel. Every button click,
        // including the Cancel button, reports RESULT_OK with its button id.
        int resultCode = mIsCanceled ? Activity.RESULT_CANCELED : Activity.RESULT_OK;

        Intent res = new Intent();
        res.putExtra(RESULT_KEY_BUTTON, which);
        Bundle args = getArguments();
        // Null when setUserData was never called.
        res.putExtra(RESULT_KEY_USERDATA, args.getBundle(KEY_USERDATA));

        // A target fragment gets onActivityResult called directly. Otherwise the hosting activity
        // receives the result through a one-shot PendingIntent, with request code 0 when no target
        // request code was set.
        Fragment target = getTargetFragment();
        if (target != null)
        {
            target.onActivityResult(getTargetRequestCode(), resultCode, res);
        }
        else
        {
            // If the fragment is detached there is no activity, and the result is dropped.
            if (getActivity() != null)
            {
                PendingIntent pi = getActivity().createPendingResult(getTargetRequestCode(), res,
                        PendingIntent.FLAG_ONE_SHOT);
                try
                {
                    // send throws if the PendingIntent was canceled; that error is only logged.
                    pi.send(resultCode);
                }
                catch (Exception e)
                {
                    SquareLog.e(false, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        sendResult(which);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The flag must be set before sendResult so the result code becomes RESULT_CANCELED. The
        // reported button is BUTTON_CANCEL, the neutral id.
        mIsCanceled = true;
        sendResult(BUTTON_CANCEL);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        mIsDismissed = true;
        super.onDismiss(dialog);
    }

    public boolean isDismissed()
    {
        return mIsDismissed;
    }

}
