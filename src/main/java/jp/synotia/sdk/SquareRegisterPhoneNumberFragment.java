/*
 * Collects a phone number and a country code, registers them through SquareContacts and, on
 * success, pushes the SMS authentication screen with the same number, code and caller key. The
 * register button is enabled only while the privacy policy box is ticked and the trimmed number is
 * non-empty, recomputed by both the checkbox listener and the text watcher. A three-state block
 * field guards the register and unregister buttons against repeated taps: a tap blocks, a failure
 * or dialog result releases, and a successful navigation marks the block releasable so onPause
 * clears it. When created with isRegistered true, the unregister button opens an OK/Cancel dialog
 * whose result is handled in onActivityResult under REQUEST_CODE_UNREGISTER; OK runs the
 * unregistration, refreshes the profile and returns to SquareMyRoomFragment.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * 電話番号登録画面用のフラグメント
 *
 */
public class SquareRegisterPhoneNumberFragment extends SquareFragmentBase {
	/** 「登録を解除」ボタン押下用リクエストコード */
	private static final int REQUEST_CODE_UNREGISTER = 1;
	/* 以下、ボタンブロック用 */
	/** ボタンブロック：なし */
	private static final int BLOCK_STATE_NONE = 0;
	/** ボタンブロック：ブロック中 */
	private static final int BLOCK_STATE_BLOCKED = 1;
	/** ボタンブロック：解除可能 */
	private static final int BLOCK_STATE_RELEASEABLE = 2;
	/* 以下、保存用キー */
	/** from用キー */
	private static final String KEY_FROM = "from";
	/** 電話番号登録済みか否か用 */
	private static final String KEY_IS_REGISTERD = "is_registered";
	/** 国際電話 国際識別番号(コード)文字列リソースID */
	private static final int[] COUNTRY_CODE_IDS = { R.string.jp_synotia_sdk_square_format_tel_code_jp, };
	/** 国際電話 国名リソースID */
	private static final int[] COUNTRY_NAME_IDS = { R.string.jp_synotia_sdk_square_format_tel_country_jp, };

	/** 電話番号登録用EdiText */
	private EditText mPhoneNumberEdit = null;
	/** 電話番号登録用ボタン */
	private Button mRegisterButton = null;
	/** 電話番号登録解除用ボタン */
	private Button mUnregisterButton = null;
	/** 国際電話識別Spinner */
	private Spinner mCountryCodeSpinner = null;
	/** プライバシーポリシーボタン */
	private Button mPrivacyPolicyButton = null;
	/** プライバシーポリシーチェックボックス */
	private CheckBox mPrivacyPolicyCheck = null;

	/** ボタンブロック可否 */
	private int mButtonBlockState = BLOCK_STATE_NONE;

	/**
	 * ボタンブロック状態を取得
	 * @return ボタンブロックの状態
	 */
	private boolean isButtonBlock() {
		// True for both BLOCKED and RELEASEABLE, so a screen marked releasable still ignores taps
		// until onPause or a failure clears the state.
		return mButtonBlockState != BLOCK_STATE_NONE;
	}

	/**
	 * ボタンブロックを実行
	 */
	private void buttonBlock() {
		mButtonBlockState = BLOCK_STATE_BLOCKED;
	}

	/**
	 * ボタンブロック解除可能状態に設定
	 */
	private void setReleasable() {
		// Only BLOCKED moves to RELEASEABLE; NONE stays NONE, so calling this after a release
		// never re-blocks the buttons.
		if (mButtonBlockState == BLOCK_STATE_BLOCKED) {
			mButtonBlockState = BLOCK_STATE_RELEASEABLE;
		}
	}

	/**
	 * ボタンブロック解除
	 */
	private void releaseBlock() {
		mButtonBlockState = BLOCK_STATE_NONE;
	}

	/**
	 * ボタンブロックが解除可能な状態なら解除する
	 */
	private void releaseBlockIfCan() {
		// Clears only RELEASEABLE; a BLOCKED state, such as while a request or the unregister
		// dialog is pending, survives onPause.
		if (mButtonBlockState == BLOCK_STATE_RELEASEABLE) {
			mButtonBlockState = BLOCK_STATE_NONE;
		}
	}

	/**
	 * 電話番号登録画面のフラグメントを構築/生成
	 * @param from 呼び出し元を識別するキー
	 * @param isRegistered 電話番号登録済みか否か
	 * @return 電話番号登録画面のフラグメント
	 */
	public static SquareRegisterPhoneNumberFragment createFragment(int from, boolean isRegistered) {
		Bundle args = new Bundle();
		// Values go into the fragment arguments rather than fields, so they are still there when
		// the framework recreates the fragment.
		args.putInt(KEY_FROM, from);
		args.putBoolean(KEY_IS_REGISTERD, isRegistered);
		SquareRegisterPhoneNumberFragment fragment = new SquareRegisterPhoneNumberFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only looked up here; listeners are attached in onActivityCreated, which runs
		// afterwards, so the fields are set by then.
		View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_register_phone_number, container, false);
		mPhoneNumberEdit = (EditText) v.findViewById(R.id.jp_synotia_sdk_registerPhoneNumberEdit);
		mRegisterButton = (Button) v.findViewById(R.id.jp_synotia_sdk_registerPhoneNumberRegisterButton);
		mUnregisterButton = (Button) v.findViewById(R.id.jp_synotia_sdk_registerPhoneNumberUnregisterButton);
		mCountryCodeSpinner = (Spinner) v.findViewById(R.id.jp_synotia_sdk_registerPhoneNumberCountryCodeSpinner);
		mPrivacyPolicyButton = (Button) v.findViewById(R.id.jp_synotia_sdk_registerPhoneNumberPrivacyPolicyButton);
		mPrivacyPolicyCheck = (CheckBox) v.findViewById(R.id.jp_synotia_sdk_registerPhoneNumberPrivacyPolicyCheckBox);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mRegisterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The block makes any further tap before the callback a no-op, so at most one
				// registration request is in flight.
				if (!isButtonBlock()) {
					buttonBlock();
					final String phoneNumber = mPhoneNumberEdit.getText().toString();
					final String countryCode = ((SquareCountryInfo) mCountryCodeSpinner.getSelectedItem()).getCode();
					SquareContacts.registerPhoneNumber(getActivity(), phoneNumber, countryCode, new OnFinishedListener<Void>() {

						@Override
						public void onFinished(int errorCode, Void Result, String errorMessage) {
							// The callback can arrive after the fragment has been detached;
							// getActivity() is then null and the result is dropped.
							if (getActivity() != null) {
								switch (errorCode) {
								case 0:
									if (getListener() != null) {
										// The caller key from createFragment is forwarded so the
										// SMS screen can choose which screen to return to after
										// authentication.
										int from = getArguments().getInt(KEY_FROM);
										// SMS認証画面に遷移
										SquareSMSAuthenticateFragment fragment = SquareSMSAuthenticateFragment.createFragment(phoneNumber,
												countryCode, from);
										getListener().requestPushFragment(fragment);
										// Marked releasable instead of released: taps stay ignored
										// while the push transition runs, and this screen's
										// onPause then clears the block so the buttons work when
										// the user comes back.
										setReleasable();
									}
									break;
								default:
									SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode,
											errorMessage);
									// Cleared at once on failure so the user can retry after the
									// error dialog.
									releaseBlock();
									break;
								}
							}
						}
					});
				}
			}
		});

		mPrivacyPolicyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SquareUtil.openExternalBrowser(SquareRegisterPhoneNumberFragment.this, SquareNetwork.getInstance(getActivity())
						.getPrivacyPolicyURL());
			}
		});

		mPrivacyPolicyCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Re-evaluated on every toggle; the text watcher covers the other condition.
				enableButtonIfNeeded();
			}
		});

		// Unregistration is offered only when the caller says a number is already registered;
		// otherwise the button is hidden and gets no listener.
		boolean isRegistered = getArguments().getBoolean(KEY_IS_REGISTERD);
		if (isRegistered) {
			mUnregisterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isButtonBlock()) {
						// The block stays set while the OK/Cancel dialog is open; onActivityResult
						// releases it for either choice.
						buttonBlock();
						SquareAlertDialog.showAlertDialogForResult(getActivity(), getFragmentManager(),
								SquareRegisterPhoneNumberFragment.this, REQUEST_CODE_UNREGISTER, SquareAlertDialog.TYPE_OKCANCEL,
								R.string.jp_synotia_sdk_square_message_unregister_phone_number);
					}
				}
			});
		} else {
			mUnregisterButton.setVisibility(View.GONE);
		}

		// テキスト監視
		mPhoneNumberEdit.addTextChangedListener(new TextWatcher() {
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
		 // Caps input at 15 characters and passes it through SquareUtil.NUM_FILTER; setFilters
		 // replaces any filters from the layout.
		 mPhoneNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15), SquareUtil.NUM_FILTER });

		// Spinner設定
		ArrayAdapter<SquareCountryInfo> adapter = new ArrayAdapter<SquareCountryInfo>(getActivity(),
				R.layout.jp_synotia_sdk_spinneritem_country_code);
		adapter.setDropDownViewResource(R.layout.jp_synotia_sdk_spinneritem_dropdown);
		// A Spinner selects position 0 by default, so the first entry of COUNTRY_CODE_IDS is the
		// initial country.
		addCountryList(adapter);
		mCountryCodeSpinner.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_UNREGISTER: {
			// The default is DialogInterface.BUTTON_NEUTRAL, so a result without a button extra is
			// treated like any non-OK choice and only releases the block.
			int returnButton = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
			if (returnButton == DialogInterface.BUTTON_POSITIVE) {
				// OK
				SquareContacts.unregisterPhoneNumber(getActivity(), new OnFinishedListener<Void>() {
					@Override
					public void onFinished(int errorCode, Void Result, String errorMessage) {
						// Released before the getActivity check, so the block clears even if the
						// fragment was detached when unregistration finished.
						releaseBlock();
						if (getActivity() != null) {
							switch (errorCode) {
							case 0:
								if (getListener() != null) {
									// Runs only on success while a listener is attached; the
									// screen then leaves for SquareMyRoomFragment.
									updateUserProfile();
								}
								break;
							default:
								SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode,
										errorMessage);
								break;
							}
						}
					}
				});
			} else {
				// Cancel
				releaseBlock();
			}
			break;
		}
		default:
			break;
		}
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
		return R.string.jp_synotia_sdk_square_title_register_phone_number;
	}

	/**
	 * 最新のユーザープロフィールを更新し、マイルーム画面に遷移
	 */
	private void updateUserProfile() {
		// The callback ignores errorCode: even when the refresh fails, navigation back to
		// SquareMyRoomFragment still happens as long as a listener is attached.
		getListener().requestUpdateUserProfile(new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int errorCode, Void result, String errorMessage) {
				if (getListener() != null) {
					getListener().requestBackToFragment(SquareMyRoomFragment.class.getName());
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hiding the keyboard on pause keeps it from staying open over the next screen after a
		// push or back transition.
		closeIME();
		releaseBlockIfCan();
	}

	/**
	 * IMEを閉じる
	 */
	private void closeIME() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	/**
	 * 国際電話リストをSpinnerのAdapterに追加
	 * @param adapter アダプター
	 */
	private void addCountryList(ArrayAdapter<SquareCountryInfo> adapter) {
		// Index i pairs COUNTRY_CODE_IDS with COUNTRY_NAME_IDS, so both arrays must keep the same
		// length and order; a code without a matching name would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < COUNTRY_CODE_IDS.length; i++) {
			String code = getActivity().getResources().getString(COUNTRY_CODE_IDS[i]);
			String name = getActivity().getResources().getString(COUNTRY_NAME_IDS[i]);
			adapter.add(new SquareCountryInfo(getActivity(), code, name));
		}
	}

	/**
	 * 必要なら登録ボタンを有効化する
	 */
	private void enableButtonIfNeeded() {
		// Both conditions must hold: box ticked and number non-empty after SquareUtil.trim; a
		// ticked box with empty text gives false, and so does an unticked box with "0123".
		boolean enable = mPrivacyPolicyCheck.isChecked();

		// 空文字列の場合ボタンをdisable
		if (enable && !SquareUtil.trim(mPhoneNumberEdit.getText()).toString().isEmpty()) {
			enable = true;
		} else {
			enable = false;
		}

		mRegisterButton.setEnabled(enable);
	}
}
