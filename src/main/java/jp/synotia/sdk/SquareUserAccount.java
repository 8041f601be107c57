/*
 * Holds a user's mail address, phone number and phone country code, and posts account requests to
 * the SquareThread handler. getUserAccount fetches the account and builds an instance from the
 * JSON reply, decrypting the phone number on the way. The other four static methods send a change
 * (mail address, password, password-reset mail, new registration) through
 * SquareNetworkTask.createSendTask, and their listeners receive no value. Instances can also
 * travel between components as a Parcel, written and read in the same field order.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SquareUserAccount implements Parcelable {

    /**
     * Required by Parcelable; it rebuilds an account through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SquareUserAccount> CREATOR = new Parcelable.Creator<SquareUserAccount>() {
        @Override
        public SquareUserAccount createFromParcel(Parcel source) {
            return new SquareUserAccount(source);
        }

        @Override
        public SquareUserAccount[] newArray(int size) {
            return new SquareUserAccount[size];
        }
    };

    private String mMailAddress = null;
    private String mPhoneNumber = null;
    private String mCountryCode = null;

    /**
     * Private, so apart from Parcel restoring, instances are created only in getUserAccount. All
     * fields start null.
     */
    private SquareUserAccount() {
        // do nothing
    }

    /**
     * Reads the three strings in the order writeToParcel writes them. Changing one order without
     * the other would shift every field.
     */
    private SquareUserAccount(Parcel in) {
        this.mMailAddress = in.readString();
        this.mPhoneNumber = in.readString();
        this.mCountryCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMailAddress);
        dest.writeString(mPhoneNumber);
        dest.writeString(mCountryCode);
    }

    public String getMailAddress() {
        return mMailAddress;
    }

    public void setMailAddress(String mail) {
        this.mMailAddress = mail;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String number) {
        this.mPhoneNumber = number;
    }

    public String getPhoneCountryCode() {
        return mCountryCode;
    }

    public void setPhoneCountryCode(String code) {
        this.mCountryCode = code;
    }

    public static void getUserAccount(Context context, OnFinishedListener<SquareUserAccount> listener) {
        SquareThread.getHandler().post(new SquareNetworkTask<SquareUserAccount>(context, "get user account", listener) {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.getAccount();
            }

            @Override
            public SquareUserAccount onNetworkResult(String contentString) {
                SquareUserAccount account = null;
                try {
                    // The account is created before parsing, so a reply with neither key yields an
                    // account whose fields are all null.
                    account = new SquareUserAccount();
                    JSONObject json = new JSONObject(contentString);
                    // isNull is true for a missing key as well as for a JSON null, so an absent
                    // mail_address leaves the field null.
                    if (!json.isNull("mail_address")) {
                        account.mMailAddress = json.getString("mail_address");
                    }
                    if (!json.isNull("phone_number")) {
                        // Once phone_number is present, country_number and iv must be present too.
                        // getString throws JSONException for a missing key, and that fails the
                        // whole request.
                        String country_code = json.getString("country_number");
                        String encrypt_phone_number = json.getString("phone_number");
                        String encode_iv = json.getString("iv");
                        // An empty phone_number leaves both the phone number and the country code
                        // null, even if country_number was read.
                        if ((encrypt_phone_number != null) && (!encrypt_phone_number.isEmpty())) {
                            // 復号する
                            byte iv[] = Base64.decode(encode_iv, Base64.NO_WRAP);
                            byte bytePhoneNumber[] = SquareUtil.decrypt(encrypt_phone_number, iv,
                                    "REPLACE_WITH_32_BYTE_CRYPT_KEY__".getBytes());
                            account.mPhoneNumber = new String(bytePhoneNumber);
                            account.mCountryCode = country_code;
                        }
                    }
                }
                catch (JSONException e) {
                    // A parse error is logged and reported with code 1, and null is returned
                    // instead of a partly filled account.
                    SquareLog.e(false, e.getMessage(), e);
                    fail(1, e.getMessage());
                    account = null;
                }
                return account;
            }
        });
    }

    /**
     * mailValidate is passed to the server next to mail unchanged; no comparison of the two
     * happens here. The captured arguments are used when the task runs on the handler, not at call
     * time.
     */
    public static void changeMailAddress(Context context, String mail, String mailValidate, String pass,
            OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(
                SquareNetworkTask.createSendTask(context, "change mailaddress", new SquareNetwork.APICallHelper() {
                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                        return network.updateMail(mail, mailValidate, pass);
                    }
                }, listener));
    }

    /**
     * The old, new and confirmation passwords are forwarded to updatePassword exactly as given.
     */
    public static void changePassword(Context context, String oldPassword, String newPassword,
            String newPasswordValidate, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(
                SquareNetworkTask.createSendTask(context, "change password", new SquareNetwork.APICallHelper() {
                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                        return network.updatePassword(oldPassword, newPassword, newPasswordValidate);
                    }
                }, listener));
    }

    /**
     * Only the outcome reaches the listener; there is no result value for a reset mail.
     */
    public static void sendPasswordResetMail(Context context, String mailAddress, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(
                SquareNetworkTask.createSendTask(context, "reset password", new SquareNetwork.APICallHelper() {

                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                        return network.sendPasswordResetMail(mailAddress);
                    }
                }, listener));
    }

    /**
     * The policy checkbox state goes to the server with the rest of the registration form, so this
     * method does no local check on it.
     */
    public static void registerAccount(Context context, String mail, String mailValidate, String pass,
            String passValidate, boolean isCheckedPolicy, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(
                SquareNetworkTask.createSendTask(context, "register account", new SquareNetwork.APICallHelper() {
                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                        return network.register(mail, mailValidate, pass, passValidate, isCheckedPolicy);
                    }
                }, listener));
    }

}
