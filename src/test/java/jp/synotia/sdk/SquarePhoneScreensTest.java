/*
 * Exercises phone number registration reached from my room: entering a number, confirming it with
 * the code sent by SMS, the input filters on both fields, refusals from the server, resending the
 * SMS and unregistering. Each test signs in as Alice and opens the screen through openPhoneScreen;
 * register() fills the number, ticks the privacy box and submits, which moves the flow to the SMS
 * authentication fragment. Results are checked both through profile() and in the profile
 * SquareManager holds, so a screen that updated only one of them would fail.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.ScreenSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SquarePhoneScreensTest {
    /** A number no other user of the shared stand-in server holds. */
    private final String number = String.format("090%08d", new Random().nextInt(100000000));

    @Before
    public void setUp() throws Exception {
        signIn("Alice");
    }

    private SquareActivity openPhoneScreen() throws Exception {
        SquareActivity a = openMyRoom();
        click(a, R.id.jp_synotia_sdk_myroomPhoneNumberButton);
        await(a, SquareRegisterPhoneNumberFragment.class);
        assertEquals(app().getString(R.string.jp_synotia_sdk_square_title_register_phone_number), text(a, R.id.jp_synotia_sdk_squareTitleView));
        return a;
    }

    /**
     * The box is set directly rather than clicked; the register button only enables with both a
     * number and the box ticked, as the input test shows.
     */
    private void register(SquareActivity a, String phone) throws Exception {
        ScreenSupport.<EditText>view(a, R.id.jp_synotia_sdk_registerPhoneNumberEdit).setText(phone);
        ScreenSupport.<CheckBox>view(a, R.id.jp_synotia_sdk_registerPhoneNumberPrivacyPolicyCheckBox).setChecked(true);
        click(a, R.id.jp_synotia_sdk_registerPhoneNumberRegisterButton);
    }

    @Test
    public void numberIsRegisteredOnceTheSmsCodeIsEntered() throws Exception {
        SquareActivity a = openPhoneScreen();
        assertEquals("nothing to unregister yet", View.GONE, view(a, R.id.jp_synotia_sdk_registerPhoneNumberUnregisterButton).getVisibility());
        register(a, number);

        await(a, SquareSMSAuthenticateFragment.class);
        // The code screen shows back the number just entered.
        assertEquals(number, text(a, R.id.jp_synotia_sdk_smsAuthenticatePhoneNumberView));
        ScreenSupport.<EditText>view(a, R.id.jp_synotia_sdk_smsAuthenticateNumberEdit).setText("1234");
        click(a, R.id.jp_synotia_sdk_smsAuthenticateButton);
        // The manifest asks for contacts, so the screen offers to send them; declining returns to my room.
        press(dialog(R.string.jp_synotia_sdk_square_message_confirm_to_access_contacts), DialogInterface.BUTTON_NEUTRAL);
        await(a, SquareMyRoomFragment.class);
        // Both the server's profile and the local one must show the number as registered.
        assertTrue(profile().isRegisteredPhoneNumber());
        assertTrue(SquareManager.getInstance(a).getUserProfile().isRegisteredPhoneNumber());
    }

    @Test
    public void phoneFieldTakesDigitsOnlyAndTheServerRefusesAShortNumber() throws Exception {
        SquareActivity a = openPhoneScreen();
        EditText phone = view(a, R.id.jp_synotia_sdk_registerPhoneNumberEdit);
        CheckBox policy = view(a, R.id.jp_synotia_sdk_registerPhoneNumberPrivacyPolicyCheckBox);
        View button = view(a, R.id.jp_synotia_sdk_registerPhoneNumberRegisterButton);
        phone.setText("090-1234");
        assertEquals("a chunk with a non-digit is dropped whole", "", phone.getText().toString());
        // Sixteen digits are cut to the first fifteen.
        phone.setText("1234567890123456");
        assertEquals("123456789012345", phone.getText().toString());
        // The register button needs both a non-empty number and the box ticked: off with a number
        // but no tick, on with both, off again once the field is cleared.
        assertFalse("the policy is not agreed", button.isEnabled());
        policy.setChecked(true);
        assertTrue(button.isEnabled());
        phone.setText("");
        assertFalse(button.isEnabled());
        click(a, R.id.jp_synotia_sdk_registerPhoneNumberPrivacyPolicyButton);
        assertEquals("https://api.game-platform.example/api/policies/privacy", browsed(a));

        // Five digits pass the field's filter but the server refuses them, which the screen shows
        // as the invalid number dialog.
        register(a, "12345");
        press(dialog(R.string.jp_synotia_sdk_square_message_invalid_phone_number), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void codeFieldTakesFourDigitsAWrongCodeIsRefusedAndResendSendsAnotherSms() throws Exception {
        SquareActivity a = openPhoneScreen();
        register(a, number);
        await(a, SquareSMSAuthenticateFragment.class);
        EditText code = view(a, R.id.jp_synotia_sdk_smsAuthenticateNumberEdit);
        View authenticate = view(a, R.id.jp_synotia_sdk_smsAuthenticateButton);
        // The code field drops a chunk containing a letter, enables the button only at four digits
        // and cuts longer input to four, so 12345 becomes 1234.
        code.setText("12a4");
        assertEquals("", code.getText().toString());
        code.setText("123");
        assertFalse(authenticate.isEnabled());
        code.setText("12345");
        assertEquals("1234", code.getText().toString());
        assertTrue(authenticate.isEnabled());
        // A code the server does not accept brings the invalid code dialog and leaves the number
        // unregistered.
        code.setText("9999");
        click(a, R.id.jp_synotia_sdk_smsAuthenticateButton);
        press(dialog(R.string.jp_synotia_sdk_square_message_invalid_authentication_number), DialogInterface.BUTTON_POSITIVE);
        assertFalse(profile().isRegisteredPhoneNumber());

        click(a, R.id.jp_synotia_sdk_smsAuthenticateResendSMS);
        press(dialog(R.string.jp_synotia_sdk_square_message_sent_sms), DialogInterface.BUTTON_POSITIVE);
        // Splitting the server log on the quoted message with limit -1 keeps trailing empty parts,
        // so the part count minus one is how often it occurs: the first SMS and the resent one
        // make 2.
        String sent = "SMS activation code for square_id " + profile().getSquareId() + " (" + number + ")";
        assertEquals("sent again", 2, serverLog().split(java.util.regex.Pattern.quote(sent), -1).length - 1);
        assertFalse("the screen works again", ((SquareSMSAuthenticateFragment) top(a)).isBlockButton());
    }

    @Test
    public void registeredNumberIsUnregisteredAfterConfirming() throws Exception {
        // phone() leaves Alice with a registered number, so the unregister button is shown.
        phone();
        SquareActivity a = openPhoneScreen();
        click(a, R.id.jp_synotia_sdk_registerPhoneNumberUnregisterButton);
        AlertDialog confirm = dialog(R.string.jp_synotia_sdk_square_message_unregister_phone_number);
        press(confirm, DialogInterface.BUTTON_NEUTRAL);
        assertTrue("cancelled: still registered", profile().isRegisteredPhoneNumber());

        // Confirming with the positive button unregisters and returns to my room, where both the
        // server and the local profile must show no number.
        click(a, R.id.jp_synotia_sdk_registerPhoneNumberUnregisterButton);
        press(dialog(R.string.jp_synotia_sdk_square_message_unregister_phone_number), DialogInterface.BUTTON_POSITIVE);
        await(a, SquareMyRoomFragment.class);
        assertFalse(profile().isRegisteredPhoneNumber());
        assertFalse(SquareManager.getInstance(a).getUserProfile().isRegisteredPhoneNumber());
    }
}
