/*
 * Tests subscription expiry. An expired login shows a toast and opens MB_PaymentInfo, which shows
 * the number, the expiry date and the price 0.99. There a purchase is refused and the expiry stays
 * the same both locally and on the server. Back and the app icon on that screen both lead to the
 * home screen. MB_MainPage offers the payment screen, through a dialog, only after the local
 * account's expiry has passed.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.LoginActivity;
import it.jalmerex.mbeans.views.MB_MainPage;
import it.jalmerex.mbeans.views.MB_PaymentInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Subscription and expiry: MB_PaymentInfo from an expired login and from MB_MainPage's dialog. */
public class SubscriptionTest extends AppTestBase {

    /**
     * The login form gets this number without its leading 39.
     */
    private static final long ME = 393331112222L;
    /**
     * Three days in the past, computed once when the class loads. The expiry dialog's message is
     * expected to state these 3 days.
     */
    private static final long PAST = System.currentTimeMillis() - 3 * 86400000L;

    /**
     * Reads the current account from the database on each call, so it sees any updates.
     */
    private Account me() {
        return Utility.getCurrentAccount(app, HelperDB.getInstance(app), Utility.openDataBase(app));
    }

    /**
     * Back and the icon start an intent with the home category while the activity stays open,
     * instead of closing it.
     */
    private static void assertGoesHome(Activity a) {
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
    }

    @Test
    public void expiredLoginEndsOnPaymentInfoAndPurchaseIsRefused() throws Exception {
        server.addUser(ME, "pw1", "Me", "me@example.com");
        // The expiry is set on the server before login, so the login reply carries it.
        server.setExpireDate(ME, PAST);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPhone)).setText("3331112222");
        ((EditText) login.findViewById(R.id.etPassword)).setText("pw1");
        login.findViewById(R.id.btnOk).performClick();
        // Lets the login reply be handled before the toast is checked.
        idle();
        assertEquals(login.getString(R.string.errorAppExpired), ShadowToast.getTextOfLatestToast());
        MB_PaymentInfo pay = follow(login, MB_PaymentInfo.class);
        idle();
        String text = visibleText(pay.getWindow().getDecorView());
        assertTrue(text, text.contains("+" + ME));
        // The screen shows the expiry as dd/MM/yyyy.
        assertTrue(text, text.contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date(PAST))));
        assertTrue(text, text.contains("0.99"));
        pay.findViewById(R.id.btnAcquista).performClick();
        idle();
        // The purchase ends with the "problems with available products" toast, and the button
        // stays enabled for another try.
        assertEquals(pay.getString(R.string.mexProblemiConProdottiDisponibili2), ShadowToast.getTextOfLatestToast());
        assertTrue(pay.findViewById(R.id.btnAcquista).isEnabled());
        assertEquals(PAST, me().getExpiredDate());
        // The expiry does not move: locally it is still PAST, and the server still answers a login
        // with -9.
        assertEquals(-9, server.call("/login.php", new JSONObject().put("PHONE", ME).put("PWD", "pw1")).getInt("RESULT"));
        pay.onBackPressed();
        assertGoesHome(pay);
        pay.findViewById(R.id.ibIconApp).performClick();
        assertGoesHome(pay);
    }

    @Test
    public void mainPageOffersPaymentOnlyToAnExpiredAccount() throws Exception {
        signIn(ME, "pw1", "Me");
        Robolectric.buildActivity(MB_MainPage.class).setup();
        // With a fresh account, the latest dialog is not the expiry one.
        assertNotEquals(app.getString(R.string.service_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Account a = me();
        // The expiry is moved to the past only in the local account; the dialog comes from that
        // local value.
        a.setExpiredDate(PAST);
        HelperDB.getInstance(app).updateAccount(a, Utility.openDataBase(app));
        MB_MainPage main = Robolectric.buildActivity(MB_MainPage.class).setup().get();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.service_expired), shadowOf(expired).getTitle());
        // The message is filled with 3, the days since PAST.
        assertEquals(String.format(app.getString(R.string.app_expired), 3), shadowOf(expired).getMessage());
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before the payment screen is followed.
        idle();
        MB_PaymentInfo pay = follow(main, MB_PaymentInfo.class);
        assertTrue(visibleText(pay.getWindow().getDecorView()).contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date(PAST))));
    }
}
