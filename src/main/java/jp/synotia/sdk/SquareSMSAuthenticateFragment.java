/*
 * Shows the number passed in from the registration screen, takes the 4-digit code sent by SMS and
 * activates the number through SquareContacts. After activation the user profile is refreshed; if
 * SquareContacts reports that contacts can be read, an OK/Cancel dialog asks whether to send them,
 * otherwise a finish dialog appears, and both results come back to onActivityResult. Resend reruns
 * registerPhoneNumber with the stored number and country code and reports the outcome in a dialog.
 * A button block shared by both buttons (isBlockButton/blockButton) stops repeat taps until a
 * callback or dialog result clears it, and the finishing paths return to the add-friend screen or
 * My Room according to the caller key.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * SMS認証画面用のフラグメント
 *
 */
public class SquareSMSAuthenticateFragment extends SquareFragmentBase {
	/** 本画面の呼び出し元が「ユーザープロフィール」 */
	public final static int FROM_USER_PROFILE = 0;
	/** 本画面の呼び出し元が「友達追加」 */
	public final static int FROM_ADD_FRIEND = 1;
	/* 以下、保存用キー */
	/** 電話番号保存用キー */
	private static final String KEY_PHONE_NUMBER = "phoneNumber";
	/** 国番号保存用キー */
	private static final String KEY_COUNTRY_CODE = "countryCode";
	/** 呼び出し元保存用キー */
	private static final String KEY_FROM = "from";
	/* 以下、リクエストコード */
	/** ダイアログ表示用リクエストコード */
	private static final int REQUEST_CODE_CLOSE_DIALOG = 1;
	/** 電話帳アクセス許可確認用リクエストコード */
	private static final int REQUEST_CODE_CONFIRM_CONTACTS = 2;
	/** SMS再送信用リクエストコード */
	private static final int REQUEST_CODE_RESEND_SMS = 3;

	/** 電話番号表示用 */
	private TextView mPhoneNumberView;
	/** 4桁の数字 認証番号入力用 */
	private EditText mAuthEdit;
	/** 認証実行用ボタン */
	private Button mAuthButton;
	/** SMS再送信用ボタン */
	private Button mResendButton;

	/**
	 * SMS認証画面のフラグメントを構築/生成
	 * @param from 呼び出し元が「プロフィール編集」か「友達追加」か
	 * @param phoneNumber 電話番号
	 * @param countryCode 国番号
	 * @return SMS認証画面のフラグメント
	 */
	public static SquareSMSAuthenticateFragment createFragment(String phoneNumber, String countryCode, int from) {
		// The arguments carry number, code and caller key, so a screen recreated by the framework
		// still has them.
		Bundle args = new Bundle();
		args.putString(KEY_PHONE_NUMBER, phoneNumber);
		args.putString(KEY_COUNTRY_CODE, countryCode);
		args.putInt(KEY_FROM, from);
		SquareSMSAuthenticateFragment fragment = new SquareSMSAuthenticateFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_sms_authenticate, container, false);
		mPhoneNumberView = (TextView) v.findViewById(R.id.jp_synotia_sdk_smsAuthenticatePhoneNumberView);
		mAuthEdit = (EditText) v.findViewById(R.id.jp_synotia_sdk_smsAuthenticateNumberEdit);
		mAuthButton = (Button) v.findViewById(R.id.jp_synotia_sdk_smsAuthenticateButton);
		mResendButton = (Button) v.findViewById(R.id.jp_synotia_sdk_smsAuthenticateResendSMS);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final String phoneNumber = getArguments().getString(KEY_PHONE_NUMBER);
		final String countryCode = getArguments().getString(KEY_COUNTRY_CODE);
		// The number is shown as entered, without the country code.
		mPhoneNumberView.setText(phoneNumber);

		mAuthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons share one block, so while activation or resend is pending the other
				// button is ignored too.
				if (!isBlockButton()) {
					blockButton(true);
					String activateCode = mAuthEdit.getText().toString();
					SquareContacts.activatePhoneNumber(getActivity(), activateCode, new OnFinishedListener<Void>() {

						@Override
						public void onFinished(int errorCode, Void Result, String errorMessage) {
							// Unlike the resend callback, this also needs a listener, because
							// updateUserProfile calls getListener() directly.
							if ((getActivity() != null) && (getListener() != null)) {
								switch (errorCode) {
								// On success the block stays set; it clears on refresh failure or
								// in onActivityResult once the dialog shown after the refresh is
								// dismissed.
								case 0:
									// プロフィール更新
									updateUserProfile();
									break;
								default:
									SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode,
											errorMessage);
									// Cleared so the user can correct the code and try again.
									blockButton(false);
									break;
								}
							}
						}
					});
				}
			}
		});
		mResendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isBlockButton()) {
					blockButton(true);
					SquareContacts.registerPhoneNumber(getActivity(), phoneNumber, countryCode, new OnFinishedListener<Void>() {
						@Override
						public void onFinished(int errorCode, Void Result, String errorMessage) {
							if (getActivity() != null) {
								switch (errorCode) {
								case 0:
									// Both outcomes use REQUEST_CODE_RESEND_SMS, whose result only
									// reaches the blockButton(false) at the end of
									// onActivityResult, so the screen stays put.
									SquareAlertDialog.showAlertDialogForResult(getActivity(), getFragmentManager(),
											SquareSMSAuthenticateFragment.this, REQUEST_CODE_RESEND_SMS, SquareAlertDialog.TYPE_OK,
											R.string.jp_synotia_sdk_square_message_sent_sms);
									break;
								default:
									SquareAlertDialog.showNetworkErrorDialogForResult(getActivity(), getFragmentManager(),
											SquareSMSAuthenticateFragment.this, REQUEST_CODE_RESEND_SMS, errorCode, errorMessage);
									break;
								}
							}
						}
					});
				}
			}
		});

		// テキスト監視
		mAuthEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableButtonIfNeeded();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// DO NOTHING
			}

			@Override
			public void afterTextChanged(Editable s) {
				// DO NOTHING
			}
		});
		// Limits input to 4 characters through SquareUtil.NUM_FILTER, matching the exact length
		// enableButtonIfNeeded requires.
		mAuthEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4), SquareUtil.NUM_FILTER });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CLOSE_DIALOG:
			// The finish or error dialog leaves the screen whichever button was pressed.
			backToFragment();
			break;
		case REQUEST_CODE_CONFIRM_CONTACTS:
			// A missing button extra reads as DialogInterface.BUTTON_NEUTRAL, so it counts as a
			// refusal and goes back without sending contacts.
			int returnButton = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
			if (returnButton == DialogInterface.BUTTON_POSITIVE) {
				// 電話帳アクセスを許可
				SquareContacts contacts = getListener().requestContacts();
				contacts.setCanUseConatcts(true);
				sendContacts(contacts);
			} else {
				backToFragment();
			}
			break;
		default:
			break;
		}

		// Runs for every request code, including REQUEST_CODE_RESEND_SMS, so any dialog result
		// re-enables the buttons.
		blockButton(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		closeIME();
	}

	@Override
	public int getMenuType() {
		return MENU_TYPE_VISIBLE;
	}

	@Override
	public int getScene() {
		return SquareManager.SCENE_FRIEND;
	}

	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_BACK;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.jp_synotia_sdk_square_title_authentication_number;
	}

	/**
	 * 起動元Fragmentに遷移する
	 */
	private void backToFragment() {
		if (getListener() != null) {
			String backTo = null;
			// Any value other than FROM_ADD_FRIEND, including FROM_USER_PROFILE, returns to
			// SquareMyRoomFragment.
			int from = getArguments().getInt(KEY_FROM);
			if (from == FROM_ADD_FRIEND) {
				backTo = SquareAddFriendFragment.class.getName();
			} else {
				backTo = SquareMyRoomFragment.class.getName();
			}
			getListener().requestBackToFragment(backTo);
		}
	}

	/**
	 * IMEを閉じる
	 */
	private void closeIME() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	/**
	 * 最新のユーザープロフィールを更新し、結果に応じてアラートダイアログを表示
	 */
	private void updateUserProfile() {
		getListener().requestUpdateUserProfile(new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int errorCode, Void result, String errorMessage) {
				if (getActivity() != null) {
					switch (errorCode) {
					case 0:
						// The contacts question is asked only when
						// SquareContacts.hasReadContactsPermission reports true; otherwise the
						// flow ends with the finish dialog.
						if (SquareContacts.hasReadContactsPermission(getActivity())) {
							// 電話帳を読み取れる場合は電話帳送信の確認ダイアログを表示
							SquareAlertDialog.showAlertDialogForResult(getActivity(), getFragmentManager(),
									SquareSMSAuthenticateFragment.this, REQUEST_CODE_CONFIRM_CONTACTS, SquareAlertDialog.TYPE_OKCANCEL,
									R.string.jp_synotia_sdk_square_message_confirm_to_access_contacts);
						} else {
							// 認証成功メッセージを表示して終了
							SquareAlertDialog.showAlertDialogForResult(getActivity(), getFragmentManager(),
									SquareSMSAuthenticateFragment.this, REQUEST_CODE_CLOSE_DIALOG, SquareAlertDialog.TYPE_OK,
									R.string.jp_synotia_sdk_square_message_sms_authenticate_finished);
						}
						break;
					default:
						SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
						// Clearing the block leaves the user on this screen, free to tap again.
						blockButton(false);
						break;
					}
				}
			}
		});
	}

	/**
	 * 電話帳連携をサーバーに送信し、終了後は起動元に遷移
	 * 
	 * @param contacts 電話帳
	 */
	private void sendContacts(SquareContacts contacts) {
		contacts.sendToServer(true, new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int errorCode, Void result, String errorMessage) {
				// Starts true, so success, or a failure after the fragment was detached, still
				// navigates back.
				boolean needsToBack = true;
				switch (errorCode) {
				case 0:
					// 成功時はそのまま起動元に戻る
					break;
				default:
					if (getActivity() != null) {
						// 失敗なのでActivity戻りはダイアログの終了後
						needsToBack = false;
						// Uses REQUEST_CODE_CLOSE_DIALOG, so dismissing the error dialog runs
						// backToFragment from onActivityResult.
						SquareAlertDialog.showNetworkErrorDialogForResult(getActivity(), getFragmentManager(),
								SquareSMSAuthenticateFragment.this, REQUEST_CODE_CLOSE_DIALOG, errorCode, errorMessage);
					}
					break;
				}

				if (needsToBack) {
					// 起動元Fragmentに遷移
					backToFragment();
				}
			}
		});
	}

	/** 必要なら認証ボタンを有効化する */
	private void enableButtonIfNeeded() {
		// Length is counted after SquareUtil.trim; with the 4-character filter, "123" disables the
		// button and "1234" enables it.
		mAuthButton.setEnabled(SquareUtil.trim(mAuthEdit.getText()).length() == 4);
	}
}
