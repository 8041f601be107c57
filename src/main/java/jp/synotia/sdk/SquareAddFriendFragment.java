/*
 * Shows the add-friend screen: the user's own ID and nickname, a search box for another user's ID,
 * invite buttons and a button for adding friends from contacts. Each action checks
 * isBlockButton(), sets blockButton(true) before its async work, and clears it in the callback or
 * in the dialog result, so taps made while one action is pending are ignored. A search ends in a
 * yes/no dialog whose answer comes back through onActivityResult and leads to requestFriend and
 * then a confirmation dialog. The contacts button opens either the phone-number registration
 * dialog or the send-contacts confirmation. The app image download can finish before layout, so
 * that bitmap is held and scaled later.
 */
package jp.synotia.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 友達追加の画面
 */
public class SquareAddFriendFragment extends SquareFragmentBase {
	/**
	 * Key for the found user's ID in the dialog's user-data Bundle; onActivityResult reads it back
	 * under the same key.
	 */
	static final String KEY_FRIEND_ID = "friend_id";

	/** LINEで送信するためのURI文字列。 */
    private static final String URI_LINE = "line://msg/text/";
	/** 友達追加の申請ダイアログ */
	private static final int REQUEST_CODE_FRIEND_REQUEST = 1;
	/** 申請完了ダイアログ */
	private static final int REQUEST_CODE_SENT_FRIEND_REQUEST = 2;
	/** 電話番号未登録時の電話番号登録するか確認するダイアログ */
	private static final int REQUEST_CODE_REGISTER_PHONE_NUMBER = 3;
	/** 電話番号がすでに登録されている時に電話帳を送るよう確認するダイアログ */
	private static final int REQUEST_CODE_CONFIRM_SEND_CONTACTS = 4;

	/** 「ID:」と表示される（通常）TextView */
	private TextView mIdView;
	/** 「ニックネーム」表示のTextView  */
	private TextView mNameView;
	/** 検索用のEditText */
	private EditText mFindIdEdit;
	/** 「検索」のButton */
	private Button mSearchButton;
	/** 「LINE」のButton */
	private Button mLineButton;
	/** 「Mail」のButton */
	private Button mMailButton;
	/** 「SMS」のButton */
	private Button mSmsButton;
	/** 「Facebook」のButton */
	private Button mFbButton;
	/** 「連絡先追加」のButton */
	private Button mFromContactsButton;

	/** プロフィールのアイコン  */
	private ImageView mIconView;
	/** アプリの画像 */
	private ImageView mAppImageView;
	/** プロフィールのレイアウト */
	private View mProfileView;

	/** ビューの幅が決まる前に取得したアプリ画像 */
    private Bitmap mAppImage = null;
    /**
     * Copy made by setAppImage, kept so onDestroyView can recycle it; null when the scaled result
     * is the downloaded bitmap itself.
     */
    private Bitmap mScaledAppImage = null;

    /** ID検索に使用できる文字[A-Za-z0-9]のみ許可 */
    private static final InputFilter[] SEARCH_ID_FILTER = new InputFilter[]{
            new InputFilter() {
                // Checks the whole inserted chunk at once: if any character is outside
                // [0-9A-Za-z], the entire insertion is dropped, not just the bad characters. For
                // example, pasting "ab-c" inserts nothing, while typing "a" is kept.
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String regex = "^[0-9A-Za-z]*$";
                    if (!source.toString().matches(regex)) {
                        return "";
                    }
                    return source;
                }
            }
    };

    /**
     * Only inflates the layout and caches view references; onActivityCreated sets content and
     * listeners and relies on these fields being non-null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_add_friend, container, false);

        // Contentの設定
        mAppImageView = (ImageView) v.findViewById(R.id.jp_synotia_sdk_addFriendAppImageView);

        mProfileView = v.findViewById(R.id.jp_synotia_sdk_addFriendProfileLayout);
        mIconView = (ImageView)v.findViewById(R.id.jp_synotia_sdk_addFriendProfileIconView);
        mNameView = (TextView)v.findViewById(R.id.jp_synotia_sdk_addFriendProfileNameView);
        mIdView   = (TextView)v.findViewById(R.id.jp_synotia_sdk_addFriendProfileIdView);

        mFindIdEdit = (EditText)v.findViewById(R.id.jp_synotia_sdk_addFriendEditIDView);
        mSearchButton = (Button)v.findViewById(R.id.jp_synotia_sdk_addFriendSearchButton);

        mLineButton = (Button)v.findViewById(R.id.jp_synotia_sdk_addFriendSendByLineButton);
        mMailButton = (Button)v.findViewById(R.id.jp_synotia_sdk_addFriendSendByMailButton);
        mSmsButton = (Button)v.findViewById(R.id.jp_synotia_sdk_addFriendSendBySMSButton);
        mFbButton = (Button)v.findViewById(R.id.jp_synotia_sdk_addFriendSendByFBButton);
        mFromContactsButton = (Button)v.findViewById(R.id.jp_synotia_sdk_addFriendAddFromContactsButton);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Held final because the click listener below reads its nickname when the profile row is
        // tapped.
        final SquareUserProfile profile = getListener().getUserProfile();

        String userId = profile.getUserId();
        // The ID is escaped because the formatted label is parsed as HTML, so characters such as <
        // or & in the ID show as text rather than markup.
        String escapedId = TextUtils.htmlEncode(userId);
        String idLabel = String.format(getActivity().getResources().getString(R.string.jp_synotia_sdk_square_label_your_id), escapedId);
        mIdView.setText(Html.fromHtml(idLabel));

        mNameView.setText(profile.getNickName());

        // setFilters replaces any filters already on the field, including a length limit set in
        // the layout.
        mFindIdEdit.setFilters(SEARCH_ID_FILTER);

        mFindIdEdit.setOnKeyListener(new View.OnKeyListener() {
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		boolean result = false;
        		// Reacting only to ACTION_UP makes one Enter press start one search instead of one
        		// for key down and one for key up; returning true consumes the event.
        		if (event.getAction() == KeyEvent.ACTION_UP) {
        			if (keyCode == KeyEvent.KEYCODE_ENTER) {
        				// ソフトキーボードを消す。
        				InputMethodManager imm =
        						(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        				// Enter runs the same search as the search button, after the keyboard is
        				// hidden.
        				startSearchFriend();

        				result = true;
        			}
        		}
        		return result;
        	}
        });

        // 各ボタンのクリック処理
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// One shared listener serves every button and dispatches by comparing the clicked
            	// view with the cached fields.
            	if (v == mSearchButton) {
            		startSearchFriend();
            	} else if (v == mLineButton) {
                    // Each invite channel goes through invite(), which fetches the invite text and
                    // then starts an app for that channel.
                    invite(SquareInvite.MEANS_LINE);
            	} else if (v == mMailButton) {
                    invite(SquareInvite.MEANS_MAIL);
            	} else if (v == mSmsButton) {
                    invite(SquareInvite.MEANS_SMS);
            	} else if (v == mFbButton) {
                    invite(SquareInvite.MEANS_FACEBOOK);
            	} else if (v == mFromContactsButton) {
            		// Stops a second dialog from opening while one is pending; onActivityResult
            		// clears the block for both possible dialogs.
            		if (!isBlockButton()) {
            			blockButton(true);
            		// 電話番号登録済みなら電話帳送信の確認、未登録なら電話番号登録を促す
                    if (getListener().getUserProfile().isRegisteredPhoneNumber()) {
            			SquareAlertDialog.showAlertDialogForResult(getActivity(), getFragmentManager(), SquareAddFriendFragment.this, REQUEST_CODE_CONFIRM_SEND_CONTACTS, SquareAlertDialog.TYPE_OKCANCEL, R.string.jp_synotia_sdk_square_message_confirm_send_contacts);
            		} else {
            			showRegisterPhoneDialog();
            		}
            		}
            	} else if (v == mProfileView) {
            			// ニックネーム入力画面を開く
                		SquareInputFragment fragment = SquareInputFragment.createFragment(SquareInputFragment.TYPE_USERNAME, SquareManager.SCENE_FRIEND, profile.getNickName());
                		// Pushes the nickname input screen, prefilled with the current nickname.
                		getListener().requestPushFragment(fragment);
            	}
            }
        };

        mSearchButton.setOnClickListener(onClickListener);
        mLineButton.setOnClickListener(onClickListener);
        mMailButton.setOnClickListener(onClickListener);
        mSmsButton.setOnClickListener(onClickListener);
        mFbButton.setOnClickListener(onClickListener);
        mProfileView.setOnClickListener(onClickListener);

        // The URL is stored as the view's tag so that the callback can ignore a download whose URL
        // no longer matches the view.
        mIconView.setTag(profile.getIconUrl());
        CachedIconDownloader.getInstance(getActivity()).downloadIcon(profile.getIconUrl(), new CachedIconDownloader.OnDownloadFinishedListener(){
            @Override
            public void onDownloadFinished(int status, String url, Bitmap bitmap) {
                // Status 0 is the only case that sets the image; any other status leaves the view
                // as it is.
                if (status == 0
                	&& url.equals(mIconView.getTag())) {
    				mIconView.setImageBitmap(bitmap);
                }
            }});

        // The invite image uses the same tag check as the profile icon.
        final SquareAppImageInfo imageInfo = getListener().getAppImageInfo();
        mAppImageView.setTag(imageInfo.getFriendInviteImageUrl());
        CachedIconDownloader.getInstance(getActivity()).downloadIcon(
                imageInfo.getFriendInviteImageUrl(),
                new CachedIconDownloader.OnDownloadFinishedListener(){
                    @Override
                    public void onDownloadFinished(int status, String url, Bitmap bitmap) {
                        if (status == 0
                        && url.equals(mAppImageView.getTag())) {
                            // A measured width of 0 means layout has not run yet, so the bitmap is
                            // held in mAppImage for the Runnable posted in onViewCreated to scale.
                            if (mAppImageView.getMeasuredWidth() == 0) {
                                mAppImage = bitmap;
                            } else {
                                setAppImage(bitmap);
                            }
                        }
                    }});

        // 電話帳情報を取得できない場合は、電話帳から送る機能を提供しない
        if (SquareContacts.hasReadContactsPermission(getActivity())) {
            // The contacts button gets a listener only when the read-contacts permission is
            // granted; otherwise it is hidden below.
            mFromContactsButton.setOnClickListener(onClickListener);

            // 電話帳連携促進ダイアログの表示
            final SquarePref pref = getListener().requestPref();
            final SquareUserProfile userProfile = getListener().getUserProfile();
            final boolean isRegisteredPhoneNumber = userProfile.isRegisteredPhoneNumber();
            // The prompt opens on its own only while the stored flag is unset and no phone number
            // is registered; the flag is set when the dialog's result arrives. This automatic path
            // never calls blockButton(true).
            if (!pref.isShownRegisterTel() && !isRegisteredPhoneNumber) {
                // 電話番号未登録の場合
                // 友だち追加画面を開いたら一度対話ダイアログを表示する
                showRegisterPhoneDialog();
            }
        } else{
            // Without permission the button is removed from the layout and never gets a listener.
            mFromContactsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the results of this fragment's dialogs; each dialog is shown with this fragment
        // as its target and one of the REQUEST_CODE values. The pressed button arrives in the
        // "button" extra and defaults to BUTTON_NEUTRAL when that extra is absent.
        switch(requestCode) {
        case REQUEST_CODE_REGISTER_PHONE_NUMBER:
            // 電話帳登録設定showRegisterPhoneDialog()用のonActivityResult
            if (getListener() != null) {
                // The flag is set whichever button was pressed, so onActivityCreated does not show
                // the prompt again.
                getListener().requestPref().setShownRegisterTel(true);
            }
            int button = data.getIntExtra("button", AlertDialog.BUTTON_NEUTRAL);
            if (button == AlertDialog.BUTTON_POSITIVE) {
                if (getListener() != null) {
                      // 電話番号登録画面へ
                    SquareRegisterPhoneNumberFragment registerFragment = SquareRegisterPhoneNumberFragment.createFragment(1, false);
                    getListener().requestPushFragment(registerFragment);
                }
            }
            // Cleared on every answer, which releases the block set by the contacts button.
            blockButton(false);
            break;
        case REQUEST_CODE_FRIEND_REQUEST: {
            // 検索結果でのAlertDialog 友だち追加リクエストするかどうかの確認
            button = data.getIntExtra("button", AlertDialog.BUTTON_NEUTRAL);
            Bundle userData = data.getBundleExtra("userdata");
            // On a positive answer the search's block stays on, because requestFriend clears it
            // when the request finishes. Any other answer, or missing user data, clears it here.
            if (button == AlertDialog.BUTTON_POSITIVE && userData != null) {
                String friendId = userData.getString(KEY_FRIEND_ID);
                requestFriend(friendId);
            } else {
                blockButton(false);
            }
            break;
        }
        case REQUEST_CODE_SENT_FRIEND_REQUEST:{
            // Reached once the sent-request dialog is dismissed; it asks for this screen to be
            // closed.
            if (getListener() != null) {
                  // 相手に友だち申請を送ったときのダイアログ。
                getListener().requestCloseFragment(this);
            }
            break;
        }
        // On a positive answer the block stays on until the sendContacts callback clears it.
        case REQUEST_CODE_CONFIRM_SEND_CONTACTS: {
            button = data.getIntExtra("button", AlertDialog.BUTTON_NEUTRAL);
            if (button == AlertDialog.BUTTON_POSITIVE) {
                //  電話帳の送信が承認された場合
                sendContacts();
            } else {
                blockButton(false);
            }
        }
        }
    }

    @Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard so it is not left open when the user leaves this screen.
		closeIME();
	}

    /**
     * 友達検索処理を行う。
     */
	private void startSearchFriend() {
		// Does nothing while another action is pending or when the box is empty. Otherwise it
		// blocks the buttons until the search callback, or later the request dialog, releases
		// them.
		if (!isBlockButton()) {
			String id = mFindIdEdit.getText().toString();
			if (!id.isEmpty()) {
				blockButton(true);
				SquareFriend.searchFriend(getActivity(), id, new OnFinishedListener<SquareFriend.SearchResult>() {
					@Override
					public void onFinished(int errorCode,
							SquareFriend.SearchResult result, String message) {
						// The callback can arrive after the fragment has detached, when
						// getActivity() is null; in that case the block is released and no dialog
						// is shown.
						if (getActivity() == null) {
							blockButton(false);
							return;
						}
						switch (errorCode) {
						case 0:
							// 友達検索成功
							SquareLog.d(false,
									String.format("Search Friend: %s, %s, %s",
											result.mSquareId, result.mName, result.mIconUrl));
							// The block stays set here; it is released from onActivityResult once
							// the request dialog is answered.
							showFriendRequestDialog(result.mSquareId, result.mName);
							break;
						// The not-found result gets its own message instead of the network error
						// dialog.
						case SquareManager.STATUS_NOTFOUND:{
							// 対象の友だちが見つからなかった場合
							SquareLog.d(false,
									"Search Friend: not found");
							SquareAlertDialog.showErrorDialog(getActivity(), getFragmentManager(),
									R.string.jp_synotia_sdk_square_message_friend_not_found);
							blockButton(false);
							break;
						}
						default:
							// Any other non-zero code shows the general network error together
							// with the server's message.
							SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(),errorCode, message);
							blockButton(false);
							break;
						}
					}
				});
			}
		}
	}

	/**
	 * 友達リクエストを送る。
	 * @param squareId 送る友達のSquare ID。
	 */
	private void requestFriend(String squareId) {
		// Called from the request dialog's result while the block is still set; the callback
		// releases it on every path.
		SquareFriend.requestFriend(getActivity(), squareId, new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int errorCode, Void result,
					String errorMessage) {
				if (getActivity() == null) {
					blockButton(false);
					return;
				}
				switch (errorCode) {
				case 0:
					// After the user confirms this dialog, its REQUEST_CODE_SENT_FRIEND_REQUEST
					// result closes this screen.
					showSentFriendRequestDialog();
					break;
				default:
					SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
					break;
				}
				blockButton(false);
			}
		});
	}

	/**
	 * 友達リクエストを送る際の確認ダイアログを表示する。
	 * @param squareId 送る友達のID
	 * @param name 送る友達の名前。
	 */
	private void showFriendRequestDialog(String squareId, String name) {
		// The ID goes into the dialog's user data because the answer arrives later in
		// onActivityResult, which reads it from the "userdata" extra.
		Bundle userData = new Bundle();
		userData.putString(KEY_FRIEND_ID, squareId);

		String message = getActivity().getResources().getString(R.string.jp_synotia_sdk_square_dialog_request_friend, name);
		SquareAlertDialog dialog = SquareAlertDialog.createAlertDialog(SquareAlertDialog.TYPE_YESNO, message);
		dialog.setUserData(userData);
		dialog.setTargetFragment(this, REQUEST_CODE_FRIEND_REQUEST);
		dialog.show(getFragmentManager(), null);
	}

	/**
	 * 友達リクエスト送信後のダイアログを表示する。
	 */
	private void showSentFriendRequestDialog() {
		SquareAlertDialog dialog = SquareAlertDialog.createAlertDialog(getActivity(),
				SquareAlertDialog.TYPE_OK,
				R.string.jp_synotia_sdk_square_message_sent_friend_request);
		// When no dialog is created, nothing is shown and no close request follows.
		if (dialog != null) {
			dialog.setTargetFragment(this, REQUEST_CODE_SENT_FRIEND_REQUEST);
			dialog.show(getFragmentManager(), null);
		}
	}

	/**
	 * 他のアプリを使って他の人を招待する。
	 * @param type 招待に使うアプリを指定する。
	 * 		0: LINE, 1: メール, 2: Facebook, 3: SMS
	 */
	private void invite(final int type) {
		// Fetches the invite text for the chosen type and turns it into an Intent for that
		// channel. Body and URL are joined with a newline: body "Join me" and URL "u" become "Join
		// me\nu".
		if (!isBlockButton()) {
			blockButton(true);
			SquareInvite.getInviteText(getActivity(),  type, new OnFinishedListener<SquareInvite>() {
				@Override
				public void onFinished(int errorCode, SquareInvite result, String message) {
					if (getActivity() == null) {
						blockButton(false);
						return;
					}
					switch (errorCode) {
					case 0:
						Intent intent = null;
						String sendMessage = result.getBody() + "\n" + result.getUrl();
						SquareLog.d(false,
								"invite text: " + sendMessage);
						switch (type) {
							case SquareInvite.MEANS_LINE:
							{
								try {
									// The message is form-encoded because it becomes part of the
									// URI path; a space becomes + and the newline becomes %0A.
									String encodedMessage = URLEncoder.encode(sendMessage, "UTF-8");
									String url = URI_LINE + encodedMessage;
									SquareLog.d(false,
											"intent url: " + url);
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								} catch (UnsupportedEncodingException e) {
									SquareLog.e(false,
											e.getMessage(), e);
									blockButton(false);
									return;
								}
								break;
							}
							case SquareInvite.MEANS_MAIL: {
								// ACTION_SENDTO with a bare mailto: URI targets apps that handle
								// mailto:; the text and subject travel as extras.
								intent = new Intent(
										Intent.ACTION_SENDTO, Uri.parse("mailto:"));
								intent.putExtra(Intent.EXTRA_TEXT, sendMessage);
								intent.putExtra(Intent.EXTRA_SUBJECT, result.getSubject());
								break;
							}
							case SquareInvite.MEANS_SMS: {
								intent = new Intent(
										Intent.ACTION_SENDTO, Uri.parse("sms:"));
								intent.putExtra("sms_body", sendMessage);
								break;
							}
							case SquareInvite.MEANS_FACEBOOK:
							{
								// Only the URL is opened for this channel; the body text is not
								// passed along.
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getUrl()));
								break;
							}
							// An unknown type releases the block and returns without starting any
							// activity.
							default:
								blockButton(false);
								return;
						}
						try {
							// startActivity throws when no app can handle the intent; the
							// exception is caught and an error dialog is shown instead.
							SquareAddFriendFragment.this.startActivity(intent);
						} catch (Exception e) {
							SquareLog.e(false,
									e.getMessage(), e);
							SquareAlertDialog.showErrorDialog(getActivity(), getFragmentManager(),
									R.string.jp_synotia_sdk_square_message_failed_to_invoke_app);
						}
						break;
					default:
						SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, message);
						break;
					}
					// Reached after a launch, a launch failure or a server error; the early
					// returns above release the block themselves.
					blockButton(false);
				}
			});
		}
	}

	/**
	 * ソフトウェアキーボードを閉じる。
	 */
	private void closeIME() {
		// Uses the window token of the fragment's root view, so getView() must still exist when
		// this runs.
		InputMethodManager imm =
				(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	/**
	 * 電話番号未登録時にそのユーザーの電話番号を登録させるDialogを表示させる。
     * YESが押下された場合は、Push viewで電話番号登録画面を開く。
	 */
	private void showRegisterPhoneDialog() {
		SquareAlertDialog dialog = SquareAlertDialog.createAlertDialog(getActivity(),
				SquareAlertDialog.TYPE_CUSTOM2BUTTON,
				R.string.jp_synotia_sdk_square_message_cooperation_contacts);
        // The two custom buttons are OK and Skip; onActivityResult opens the phone registration
        // screen only for BUTTON_POSITIVE.
        dialog.addCustomButtonText(getActivity(), android.R.string.ok, R.string.jp_synotia_sdk_square_button_skip);
		dialog.setTargetFragment(this, REQUEST_CODE_REGISTER_PHONE_NUMBER);
		dialog.show(getFragmentManager(), null);
	}

	/**
	 * 電話番号連携で友達追加を行う電話番号をサーバーに送信する。
	 */
	private void sendContacts() {
		SquareContacts contacts = getListener().requestContacts();
		// Contacts use is switched on with setCanUseConatcts(true) before the upload, once the
		// user has confirmed.
		contacts.setCanUseConatcts(true);
		contacts.sendToServer(true, new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int errorCode, Void result, String errorMessage) {
				// The block is released before the activity check, so it is cleared even when the
				// fragment has detached.
				blockButton(false);
				if (getActivity() != null) {
					switch (errorCode) {
					case 0:
						SquareAlertDialog.showAlertDialog(getActivity(), getFragmentManager(), SquareAlertDialog.TYPE_OK, R.string.jp_synotia_sdk_square_message_sent_contacts);
						break;
					default:
						SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
						break;
					}
				}
			}
		});
	}

    /**
     * アプリ画像をビューの幅に合わせて拡大縮小して設定する。
     * @param bitmap ビューの幅に合わせて調整するBitmap。
     */
	private void setAppImage(Bitmap bitmap) {
	    // Keeps the aspect ratio at the view's measured width: a 600x300 bitmap in a
	    // 900-pixel-wide view gets a height of 900*300/600 = 450.
	    int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int viewWidth = mAppImageView.getMeasuredWidth();
        height = (int) ((float) (viewWidth*height) / width);

        // Passing false turns off bilinear filtering, so scaling samples the nearest pixels.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, mAppImageView.getWidth(), height, false);
        // A bitmap already at that size comes back as the downloader's own, which onDestroyView
        // must not recycle.
        mScaledAppImage = (scaled != bitmap) ? scaled : null;
        mAppImageView.setImageBitmap(scaled);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         // The posted Runnable runs after this callback returns, which gives layout a chance to
         // measure mAppImageView before a held bitmap is scaled. Clearing the field afterwards
         // keeps the bitmap from being scaled twice.
         view.post(new Runnable() {
             @Override
             public void run() {
                 if (mAppImage != null) {
                     setAppImage(mAppImage);
                     mAppImage = null;
                 }
             }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the copy made by setAppImage is recycled. The view's image is removed first so the
        // view never draws a recycled bitmap.
        if (mScaledAppImage != null && !mScaledAppImage.isRecycled()) {
            mAppImageView.setImageDrawable(null);
            mScaledAppImage.recycle();
            mScaledAppImage = null;
        }
    }

    /**
     * This override and the three below tell the base class how to frame this screen: no menu, the
     * friend scene, a back button at the header's left, and the add-friend title.
     */
    @Override
	public int getMenuType() {
	    return MENU_TYPE_INVISIBLE;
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
        return R.string.jp_synotia_sdk_square_title_add_friend;
    }
}
