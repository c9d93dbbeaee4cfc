/*
 * Drives the launcher and sign-in screens under Robolectric against the server that ServerTest
 * resets before each test, then checks what the server and the app's stores hold afterwards. Every
 * sign-in here goes through signIn, which fills both fields and clicks the button but does not
 * wait, so each test waits itself for the outcome it expects: the screen finishing, a toast, or,
 * for a refusal made on the device, a single drain of the looper.
 */
package com.mellazo.starteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.db.UserDao;
import app.util.AppUtils;

public class LoginTest extends ServerTest {

    /**
     * Returns right after the click, so a request may still be in flight; callers must run the
     * main looper before asserting anything.
     */
    private LoginActivity signIn(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.btn_login_signin).performClick();
        return activity;
    }

    @Test
    public void launcherHandsOverToSignIn() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Moves the main looper's clock one second ahead, so work the launcher posts with a delay
        // of up to a second runs and its next screen gets recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void signInStoresTheSessionAndOpensTheMainMenu() throws Exception {
        LoginActivity activity = signIn("ana.pop", "secret1");
        waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String jwt = LoginActivity.sessionPrefs.getString("jwt", null);
        // The stored token must be one the server issued, and the server must map it to user id
        // 101.
        assertEquals(101, server.data.getAsJsonObject("tokens").get(jwt).getAsInt());
        assertEquals("Ana Pop", LoginActivity.sessionPrefs.getString("fullName", null));
        assertTrue(AppUtils.getPreference("userCompanies", activity).contains("Northwind"));
        UserDao users = new UserDao(activity);
        users.open();
        assertEquals(1, users.count());
        assertEquals(101, users.getFirst().getUserId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity activity = signIn("ana.pop", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        assertNull(LoginActivity.sessionPrefs.getString("jwt", null));
    }

    @Test
    public void emptyFieldSendsNothing() {
        LoginActivity activity = signIn("ana.pop", "");
        // No request is awaited here because the refusal is expected on the device before any
        // request, so draining the looper once is enough to see its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please complete user name and password", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.data.getAsJsonObject("tokens").size() == 0 && !activity.isFinishing());
    }
}
