/*
 * Tests LoginActivity against the test server. One login reaches MB_MainPage and stores the
 * account. Another, on a device without SIM, saves the password, logs out and then logs in from
 * the local account alone. A third covers the server's refusals and the forgotten-password
 * request. logIn types both fields, presses OK and idles the main looper so replies posted back
 * are handled before assertions. next consumes started intents one at a time, so a null from it
 * means the refused attempt opened nothing.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.LoginActivity;
import it.jalmerex.mbeans.views.MB_MainPage;
import it.jalmerex.mbeans.views.MB_SMSCodeActivity;
import it.jalmerex.mbeans.views.MB_SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: log in, forgotten password, logout. */
public class LoginTest extends AppTestBase {

    /**
     * Full number with the 39 prefix; typing only the national part 347 1112222 still finds this
     * account.
     */
    private static final long PHONE = 393471112222L;

    @Test
    public void logInFromServerOpensMainPageWithImportPrompt() throws Exception {
        server.addUser(PHONE, "secret1", "Bea", "bea@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "347 1112222", "secret1");

        follow(login, MB_MainPage.class);
        Account a = Utility.getCurrentAccount(app, HelperDB.getInstance(app), Utility.openDataBase(app));
        assertEquals("Bea", a.getName());
        assertEquals(PHONE, a.getTelephoneNumber());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // A login that lands on the main page shows the address-book import question.
        assertEquals(app.getString(R.string.import_rubric_device), shadowOf(prompt).getTitle().toString());
    }

    /** A device without SIM: server login saving the password, logout, then the local login. */
    @Test
    public void logoutWithoutSimThenLocalLoginWithSavedPassword() throws Exception {
        setSim(false);
        server.addUser(PHONE, "secret1", "Bea", "bea@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
        logIn(login, "+39 347 1112222", "secret1");
        assertEquals(MB_MainPage.class.getName(), next(login).getComponent().getClassName());

        MB_SettingActivity settings = Robolectric.buildActivity(MB_SettingActivity.class).setup().get();
        View logout = settings.findViewById(R.id.imageBtnLogout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Logout stores 0 as the current account number.
        assertEquals(0, app.getSharedPreferences("MyPrefsFile", 0).getLong("TelphoneNumberAccount", -1));
        login = follow(settings, LoginActivity.class);

        Utility.SERVER = "http://127.0.0.1:1"; // from here on only the local account can answer
        EditText phone = login.findViewById(R.id.etPhone);
        phone.setText("+39 347 1112222");
        phone.requestFocus();
        login.findViewById(R.id.etPassword).requestFocus(); // leaving the number fills the password
        assertEquals("secret1", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.checkBox1)).isChecked());

        logIn(login, "+39 347 1112222", "wrong!");
        assertEquals(app.getString(R.string.errorPwdOrUserIdNotCorrect), ShadowToast.getTextOfLatestToast());
        // A wrong password against the local account is refused with a toast and starts nothing.
        assertNull(next(login));
        logIn(login, "+39 347 1112222", "secret1");
        assertEquals(MB_MainPage.class.getName(), next(login).getComponent().getClassName());
        assertEquals(PHONE, app.getSharedPreferences("MyPrefsFile", 0).getLong("TelphoneNumberAccount", 0));
    }

    @Test
    public void serverRefusalsAndForgottenPassword() throws Exception {
        server.addUser(PHONE, "secret1", "Bea", "bea@example.com");
        // A number created only through new_user.php. Logging in with it gives the activation
        // error and opens MB_SMSCodeActivity.
        server.call("/new_user.php", new JSONObject().put("PHONE", 393470000001L).put("PWD", "-1"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        logIn(login, "347 1112222", "wrong!");
        assertEquals(app.getString(R.string.errorPwdOrUserIdNotCorrect), ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
        logIn(login, "347 0000001", "whatever");
        assertEquals(app.getString(R.string.ErrorDoActivation2), ShadowToast.getTextOfLatestToast());
        assertEquals(MB_SMSCodeActivity.class.getName(), next(login).getComponent().getClassName());

        type(login, R.id.etPhone, "347 1112222");
        login.findViewById(R.id.tvRequestPwd).performClick();
        idle();
        AlertDialog mailed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(mailed.isShowing());
        // For a registered number the request shows a dialog naming the account's email.
        assertTrue(shadowOf(mailed).getMessage().toString().contains("bea@example.com"));
        type(login, R.id.etPhone, "347 9999999");
        login.findViewById(R.id.tvRequestPwd).performClick();
        idle();
        // An unknown number gives only a toast.
        assertEquals(app.getString(R.string.userNotRegistred), ShadowToast.getTextOfLatestToast());
    }

    private static void logIn(LoginActivity login, String phone, String pwd) {
        type(login, R.id.etPhone, phone);
        type(login, R.id.etPassword, pwd);
        login.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
