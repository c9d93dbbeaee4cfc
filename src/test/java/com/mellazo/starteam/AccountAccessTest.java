/*
 * Drives the sign-in, register, forgot-password and QuickAccess screens under Robolectric by
 * clicking views and typing into fields. It then checks the toasts, dialogs, field errors and JSON
 * in server.data that result. The open and next helpers click an entry view and build whichever
 * activity the click started. signIn, fillRegister and quickAccess chain these helpers into full
 * flows. Replies arrive asynchronously, so each test uses waitFor on a toast, a dialog, a
 * finishing screen or a server.data change before it asserts.
 */
package com.mellazo.starteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellazo.qr.QRLoginActivity;
import com.mellazo.qr.QRScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import cn.pedant.SweetAlert.SweetAlertDialog;
import okhttp3.OkHttpClient;

/** Register, password reset and QuickAccess web sign-in, each reached from the app's screens. */
public class AccountAccessTest extends ServerTest {

    /**
     * Returns the screen that clicking entry launched, fully set up; if the click starts no
     * activity, next receives a null intent and throws.
     */
    private static Activity open(Activity from, int entry) {
        from.findViewById(entry).performClick();
        return next(from);
    }

    private static Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The intent carries only a class name, so the class is loaded by name; asSubclass
            // rejects a non-Activity, and setup() runs create, start and resume so the caller can
            // find views.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * setText also fires any TextWatcher on the field, which is how eight characters typed into
     * the code field are sent with no click.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private LoginActivity signIn(String user, String password) throws Exception {
        // Clearing old toasts keeps the wait below from ending on a toast left by an earlier step.
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_username, user);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.btn_login_signin).performClick();
        // Success finishes LoginActivity and failure shows a toast, so the wait ends on either
        // outcome and callers tell them apart with isFinishing.
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    /**
     * Starts from a new LoginActivity, types the same password into both password fields and
     * submits, but does not wait, so callers can check field errors at once or wait for a reply.
     */
    private Activity fillRegister(String username, String password, String email) {
        Activity register = open(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_login_register);
        type(register, R.id.firstName, "Ion");
        type(register, R.id.lastName, "Marin");
        type(register, R.id.username, username);
        type(register, R.id.password, password);
        type(register, R.id.password2, password);
        type(register, R.id.email, email);
        register.findViewById(R.id.saveRegister).performClick();
        return register;
    }

    /**
     * Returns the matching object held inside server.data, so later reads see the status and
     * user_id the server wrote; returns null when no entry has that code.
     */
    private JsonObject webCode(String code) {
        for (JsonElement e : server.data.getAsJsonArray("web_sign_in_codes")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Signing in first gives the QuickAccess requests a session, which is why confirmed codes
     * record user_id 101.
     */
    private Activity quickAccess(int entry) throws Exception {
        signIn("ana.pop", "secret1");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return open(open(main, R.id.menu_quick_access), entry);
    }

    @Test
    public void registeredUserCanSignIn() throws Exception {
        fillRegister("ion.marin", "parola9", "ion.marin@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("New account has been created", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        // isFinishing is true only if the server accepted the new credentials; the stored full
        // name joins the first and last names typed in fillRegister.
        assertTrue(signIn("ion.marin", "parola9").isFinishing());
        assertEquals("Ion Marin", LoginActivity.sessionPrefs.getString("fullName", null));
    }

    @Test
    public void registerRefusesBadInputAndTakenNames() throws Exception {
        // Empty username, a three-character password and an email without '@' are each rejected
        // with a field error and no wait, so validation runs before any request.
        Activity register = fillRegister("", "parola9", "x@example.com");
        assertEquals(register.getString(R.string.error_field_required), ((EditText) register.findViewById(R.id.username)).getError().toString());
        register = fillRegister("ion.marin", "abc", "x@example.com");
        assertEquals(register.getString(R.string.error_invalid_password), ((EditText) register.findViewById(R.id.password)).getError().toString());
        register = fillRegister("ion.marin", "parola9", "ion.marin");
        assertEquals(register.getString(R.string.error_invalid_email), ((EditText) register.findViewById(R.id.email)).getError().toString());
        // The user count is still 2, so none of the three invalid forms reached the server.
        assertEquals(2, server.data.getAsJsonArray("users").size());

        // This input passes local checks, so only the server can refuse the taken name, and the
        // test waits for its toast.
        fillRegister("ana.pop", "parola9", "ion.marin@example.com");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The user name ana.pop is already taken.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.data.getAsJsonArray("users").size());
    }

    @Test
    public void passwordResetReplacesTheOldPassword() throws Exception {
        Activity forgot = open(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_login_forgotPassword);
        type(forgot, R.id.et_forgotPassActivity_send, "dan.ionescu@example.com");
        forgot.findViewById(R.id.btn_forgotPassActivity_send).performClick();
        waitFor(forgot::isFinishing);
        assertEquals("You will shortly receive an email with the new password.", ShadowToast.getTextOfLatestToast());
        // After the reset the old password secret2 must fail: the screen stays open and shows the
        // wrong-credentials toast.
        assertFalse(signIn("dan.ionescu", "secret2").isFinishing());
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordResetRefusesBadOrUnknownEmail() throws Exception {
        Activity forgot = open(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_login_forgotPassword);
        // The empty and malformed emails are refused locally, so no wait is needed; only the
        // unknown address needs a server round trip.
        forgot.findViewById(R.id.btn_forgotPassActivity_send).performClick();
        assertEquals("Please complete email field", ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.et_forgotPassActivity_send, "dan.ionescu");
        forgot.findViewById(R.id.btn_forgotPassActivity_send).performClick();
        assertEquals("Email address is not valid", ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.et_forgotPassActivity_send, "nobody@example.com");
        forgot.findViewById(R.id.btn_forgotPassActivity_send).performClick();
        waitFor(() -> "No account has this e-mail address.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void typedCodeConfirmsTheWebSignIn() throws Exception {
        Activity code = quickAccess(R.id.ll_quickAccessQRActivity_code);
        assertTrue(code instanceof QRLoginActivity);
        type(code, R.id.til_qrLogin_cod, "K7Q2M9XA");
        // Validate after the complete code went out by itself sends it no second time.
        code.findViewById(R.id.btn_qrLogin_validate).performClick();
        // Waiting until the OkHttp dispatcher has no running calls means any second send of the
        // code has already completed.
        waitFor(() -> code.isFinishing() && ((OkHttpClient) ApiClient.getRetrofit().callFactory()).dispatcher().runningCallsCount() == 0);
        // Idling the main looper shows any toast a late reply posted, so the next check cannot
        // miss it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Please try again in a few moments.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("confirmed", webCode("K7Q2M9XA").get("status").getAsString());
        assertEquals(101, webCode("K7Q2M9XA").get("user_id").getAsInt());
    }

    @Test
    public void scannedCodeConfirmsTheWebSignIn() throws Exception {
        Activity scan = quickAccess(R.id.ll_quickAccessQRActivity_qr);
        assertTrue(scan instanceof QRScanActivity);
        ((CodeScannerView) scan.findViewById(R.id.scanner_view)).decoded("P4W8N3ZT");
        // The scan flow is checked through server.data, polling until the code's status changes.
        waitFor(() -> webCode("P4W8N3ZT").get("status").getAsString().equals("confirmed"));
        assertEquals(101, webCode("P4W8N3ZT").get("user_id").getAsInt());
    }

    @Test
    public void unknownUsedOrIncompleteCodesAreRefused() throws Exception {
        Activity code = quickAccess(R.id.ll_quickAccessQRActivity_code);
        // Four characters fall short of a full code, so Validate refuses locally and no wait is
        // needed.
        type(code, R.id.til_qrLogin_cod, "K7Q2");
        code.findViewById(R.id.btn_qrLogin_validate).performClick();
        assertEquals("Incomplete code.", ShadowToast.getTextOfLatestToast());
        // Eight characters are sent without a click; an unknown code brings the retry toast, hides
        // the progress layout again and keeps the screen open.
        type(code, R.id.til_qrLogin_cod, "AAAA1111");
        waitFor(() -> "Please try again in a few moments.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, code.findViewById(R.id.ll_qrLogin_lottieLayout).getVisibility());
        assertFalse(code.isFinishing());

        shadowOf(code).clickMenuItem(R.id.menu_item_scan);
        Activity scan = next(code);
        ((CodeScannerView) scan.findViewById(R.id.scanner_view)).decoded("H5R1C6JD");
        // H5R1C6JD already belongs to user 102, so the scan is refused and the entry keeps user_id
        // 102.
        waitFor(() -> "Va rugam sa reincerati".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(102, webCode("H5R1C6JD").get("user_id").getAsInt());
    }
}
