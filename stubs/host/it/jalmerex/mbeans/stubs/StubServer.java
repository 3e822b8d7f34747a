/*
 * Requests come in through handle, which parses a POSTed JSON body and passes it to call; call and
 * answer dispatch on the path to one handler per endpoint, and a Refused thrown by caller becomes
 * an ERROR object carrying its code. A GET or other non-POST request gets 405, an unknown path
 * gets 404, and an unparsable body gets status 200 with error 99. All handlers share the users
 * map, the bean list and the clock under the synchronized call, so tests can use call directly or
 * go over HTTP. The values from tick are strictly increasing, so they serve both as change stamps
 * and, together with the creator, as the key of a bean. start must run before url or stop.
 */
package it.jalmerex.mbeans.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the MBeans backend: the web service that service/Utility posts JSON to for
 * registration and SMS activation, login, passwords, the profile, contact lookups, beans and
 * their invitees' answers, and the subscription on sale. It keeps users, pending SMS codes, beans
 * and answers in memory and works every answer out of the request and that state. Listens on
 * 127.0.0.1 at a free port; the SMS codes it "sends" and the passwords it "mails" are printed.
 */
public class StubServer {

    // Error codes the client knows, plus the stub's own (3, 11, 99)
    private static final int E_USER = 1;          // unknown user or wrong password
    private static final int E_ACTIVE = 2;        // number already active
    private static final int E_BEAN = 3;          // no such bean, or not the caller's to change
    private static final int E_NOT_ACTIVE = 7;    // registered, not activated (carries ID_MBUSER)
    private static final int E_NUMBER = 8;        // invalid number
    private static final int E_NO_PRODUCT = 10;
    private static final int E_EXPIRED = 11;
    private static final int E_BAD_REQUEST = 99;
    private static final int E_SMS_CODE = 1013;
    private static final int E_SMS_LIMIT = 1014;

    private static final int MAX_SMS = 3;

    // The catalogue: one product
    private static final String PRODUCT_ID = "mbeans_subscription_12";
    private static final double FULL_PRICE = 1.99;
    private static final double DISCOUNT_PRICE = 0.99;
    private static final int VALIDITY_MONTHS = 12;

    private static class User {
        long id, phone, expireDate, firstInstallation, firstSubscription, profileChange;
        String pwd, name, email, picture = "", orderId = "", purchaseToken = "", price = "", productId = "";
        boolean active;
        int smsCode, smsSent;
    }

    private static class Bean {
        long creator, insertTime, from, to, lastChange;
        String title, note, location;
        boolean contactVisible, feedbackVisible, notifyChange;
        int state;
        final List<Invitee> invitees = new ArrayList<>();
    }

    /** One invited person: a user (idUser > 0) or, for a non-user, only a phone. */
    private static class Invitee {
        long idUser, phone, changed;
        int feedback = 3;
        String note = "";
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final List<Bean> beans = new ArrayList<>();
    private final Random random = new Random();
    private long nextId = 1;
    private long clock;
    private HttpServer http;

    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:port", the value for Utility.SERVER. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The SMS code last sent to this phone, 0 when none is pending. */
    public synchronized int smsCode(long phone) {
        User u = byPhone(phone);
        return u == null ? 0 : u.smsCode;
    }

    public synchronized void setExpireDate(long phone, long expireDate) {
        byPhone(phone).expireDate = expireDate;
    }

    /** Registers and activates a user at once (the other side of a test); returns its id. */
    public synchronized long addUser(long phone, String pwd, String name, String email) throws JSONException {
        JSONObject r = newUser(new JSONObject().put("PHONE", phone).put("PWD", pwd).put("NAME", name).put("EMAIL", email));
        User u = users.get(r.getLong("ID_MBUSER"));
        activate(u);
        return u.id;
    }

    /** Answers one request as the HTTP side does. */
    public synchronized JSONObject call(String path, JSONObject in) throws JSONException {
        try {
            return answer(path, in);
        } catch (Refused r) {
            return error(r.code);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject out = null;
            if (ex.getRequestMethod().equals("POST"))
                out = call(ex.getRequestURI().getPath(),
                        new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (out == null)
                status = ex.getRequestMethod().equals("POST") ? 404 : 405;
            body = out == null ? "" : out.toString();
        } catch (JSONException e) {
            body = "{\"ERROR\":[{\"CODE\":" + E_BAD_REQUEST + "}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject in) throws JSONException, Refused {
        switch (path) {
            case "/new_user.php": return newUser(in);
            case "/service/auth_user.php": return authUser(in);
            case "/send_sms.php": return sendSms(in);
            case "/login.php": return login(in);
            case "/send_forgotten_pwd.php": return forgottenPwd(in);
            case "/modify_pwd.php": return modifyPwd(in);
            case "/service/delete_account.php": return deleteAccount(in);
            case "/get_subscription_available.php": return subscription(in);
            case "/update_payment_info.php": return updatePayment(in);
            case "/update_user_image.php": return updateUserImage(in);
            case "/align_account_info.php": return alignAccountInfo(in);
            case "/align_contact.php": return alignContact(in);
            case "/get_id_mbuser_contact.php": return idOfContacts(in);
            case "/align_contact_picture_forced.php": return contactPictures(in);
            case "/new_mbean.php": return newMbean(in.getJSONObject("MBEAN"));
            case "/update_feedback.php": return updateFeedback(in);
            case "/service/get_mbean.php": return getMbean(in);
            default: return null;
        }
    }

    private JSONObject newUser(JSONObject in) throws JSONException {
        long phone = in.getLong("PHONE");
        if (phone < 1000000L || phone > 999999999999999L)
            return error(E_NUMBER);
        User u = byPhone(phone);
        if (u != null && u.active)
            return error(E_ACTIVE);
        if (u != null) {
            if (u.smsSent < MAX_SMS)
                sendCode(u);
            return error(E_NOT_ACTIVE).put("ID_MBUSER", u.id);
        }
        u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.pwd = in.getString("PWD").equals("-1") ? newPassword() : in.getString("PWD");
        u.name = in.optString("NAME");
        u.email = in.optString("EMAIL");
        u.firstInstallation = tick();
        u.expireDate = utc(u.firstInstallation).plusYears(1).toInstant().toEpochMilli();
        users.put(u.id, u);
        sendCode(u);
        return new JSONObject().put("ID_MBUSER", u.id).put("EXPIRE_DATE", u.expireDate);
    }

    private JSONObject authUser(JSONObject in) throws JSONException {
        User u = users.get(in.optLong("ID_MBUSER", -1));
        if (u == null)
            return error(E_USER);
        if (in.getInt("SMS_CODE") != u.smsCode)
            return error(E_SMS_CODE);
        activate(u);
        return new JSONObject().put("RESULT", 0).put("EXPIRE_DATE", u.expireDate)
                .put("FIRST_INSTALLATION_DATE", u.firstInstallation).put("ID_MBUSER", u.id).put("PHONE", u.phone)
                .put("NAME", u.name).put("EMAIL", u.email).put("PWD", u.pwd);
    }

    private JSONObject sendSms(JSONObject in) throws JSONException {
        User u = users.get(in.optLong("ID_MBUSER", -1));
        if (u == null)
            return error(E_USER);
        if (u.active)
            return error(E_ACTIVE);
        if (u.smsSent >= MAX_SMS)
            return error(E_SMS_LIMIT);
        sendCode(u);
        return new JSONObject().put("RESULT", u.smsSent);
    }

    private JSONObject login(JSONObject in) throws JSONException {
        User u = byPhone(in.getLong("PHONE"));
        if (u != null && !u.active)
            return error(E_NOT_ACTIVE).put("ID_MBUSER", u.id);
        if (u == null || !u.pwd.equals(in.optString("PWD")))
            return error(E_USER);
        return new JSONObject().put("RESULT", u.expireDate < System.currentTimeMillis() ? -9 : 0)
                .put("ID_MBUSER", u.id).put("NAME", u.name).put("EXPIRE_DATE", u.expireDate).put("EMAIL", u.email)
                .put("PICTURE", u.picture).put("FIRST_INSTALLATION_DATE", u.firstInstallation)
                .put("FIRST_SUBSCRIPTION_DATE", u.firstSubscription).put("ORDER_ID", u.orderId)
                .put("PURCHASE_TOKEN", u.purchaseToken);
    }

    private JSONObject forgottenPwd(JSONObject in) throws JSONException {
        User u = byPhone(in.getLong("PHONE"));
        if (u == null)
            return error(E_USER);
        if (!u.active)
            return error(E_NOT_ACTIVE).put("ID_MBUSER", u.id);
        System.out.println("StubServer: mail to " + u.email + ": the password of " + u.phone + " is " + u.pwd);
        return new JSONObject().put("RESULT", 0).put("EMAIL", u.email);
    }

    private JSONObject modifyPwd(JSONObject in) throws JSONException {
        User u = activeById(in.optLong("ID_MBUSER", -1));
        if (u == null || !u.pwd.equals(in.optString("PWD")))
            return new JSONObject().put("RESULT", E_USER);
        u.pwd = in.getString("NEW_PWD");
        return new JSONObject().put("RESULT", 0);
    }

    private JSONObject deleteAccount(JSONObject in) throws JSONException, Refused {
        User u = caller(in, "ID_MBUSER", false);
        users.remove(u.id);
        // Invitees learn of the deletion of the beans it sent
        for (Bean b : beans)
            if (b.creator == u.id && b.state != 3) {
                b.state = 3;
                b.lastChange = tick();
            }
        return new JSONObject().put("RESULT", 0);
    }

    private JSONObject subscription(JSONObject in) throws JSONException, Refused {
        User u = caller(in, "ID_MBUSER_SOURCE", false);
        // Nothing to sell while the account runs longer than one more period would give
        if (u.expireDate > utc(System.currentTimeMillis()).plusMonths(VALIDITY_MONTHS).toInstant().toEpochMilli())
            return error(E_NO_PRODUCT);
        return new JSONObject().put("NAME", PRODUCT_ID).put("FULL_PRICE", FULL_PRICE)
                .put("DISCOUNT_PRICE", u.firstSubscription == 0 ? DISCOUNT_PRICE : FULL_PRICE)
                .put("VALIDITY_MONTHS", VALIDITY_MONTHS);
    }

    private JSONObject updatePayment(JSONObject in) throws JSONException, Refused {
        User u = caller(in, "ID_MBUSER", false);
        u.expireDate = in.getLong("EXPIRE_DATE");
        u.firstInstallation = in.getLong("FIRST_INSTALLATION_DATE");
        u.firstSubscription = in.getLong("FIRST_SUBSCRIPTION_DATE");
        u.orderId = in.optString("ORDER_ID");
        u.purchaseToken = in.optString("PURCHASE_TOKEN");
        u.price = in.optString("SUBSCRIPTION_PRICE");
        u.productId = in.optString("PRODUCT_ID");
        return new JSONObject().put("RESULT", 0);
    }

    private JSONObject updateUserImage(JSONObject in) throws JSONException, Refused {
        User u = caller(in, "ID_MBUSER", false);
        u.picture = in.optString("IMAGE");
        u.name = in.optString("NAME");
        u.email = in.optString("EMAIL");
        u.profileChange = tick();
        return new JSONObject().put("RESULT", 0);
    }

    private JSONObject alignAccountInfo(JSONObject in) throws JSONException, Refused {
        User u = caller(in, "ID_MBUSER", false);
        // The picture travels only when the profile changed after LAST_CHANGE
        String picture = u.profileChange > in.optLong("LAST_CHANGE", 0) ? u.picture : "";
        return new JSONObject().put("NAME", u.name).put("EMAIL", u.email).put("EXPIRE_DATE", u.expireDate)
                .put("PICTURE", picture).put("FIRST_SUBSCRIPTION_DATE", u.firstSubscription);
    }

    /** One entry per non-user, and per user whose profile changed after LAST_CHANGE. */
    private JSONObject alignContact(JSONObject in) throws JSONException, Refused {
        caller(in, "ID_MBUSER_SOURCE", true);
        long since = in.optLong("LAST_CHANGE", 0);
        JSONArray list = in.getJSONArray("CONTACT");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            long id = c.optLong("ID_MBUSER", -1);
            long phone = c.optLong("PHONE", -1);
            User f = id > 0 ? activeById(id) : activeByPhone(phone);
            if (f == null)
                out.put(new JSONObject().put("ACTIVE", "N").put("PHONE", phone));
            else if (f.profileChange > since)
                out.put(new JSONObject().put("ACTIVE", "S").put("ID_MBUSER", f.id).put("PHONE", f.phone)
                        .put("NAME", f.name).put("PICTURE", f.picture).put("EMAIL", f.email));
        }
        return new JSONObject().put("CONTACT", out).put("LAST_CHANGE", tick());
    }

    private JSONObject idOfContacts(JSONObject in) throws JSONException, Refused {
        caller(in, "ID_MBUSER_SOURCE", true);
        JSONArray list = in.getJSONArray("CONTACT");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            long phone = list.getJSONObject(i).optLong("PHONE", -1);
            User f = activeByPhone(phone);
            out.put(new JSONObject().put("ACTIVE", f != null ? "S" : "N").put("PHONE", phone)
                    .put("ID_MBUSER", f != null ? f.id : -1));
        }
        return new JSONObject().put("CONTACT", out);
    }

    private JSONObject contactPictures(JSONObject in) throws JSONException, Refused {
        caller(in, "ID_MBUSER_SOURCE", true);
        JSONArray list = in.getJSONArray("CONTACT");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            long id = list.getJSONObject(i).optLong("ID_MBUSER", -1);
            User f = activeById(id);
            out.put(new JSONObject().put("ACTIVE", f != null ? "S" : "N").put("ID_MBUSER", id)
                    .put("PICTURE", f != null ? f.picture : ""));
        }
        return new JSONObject().put("CONTACT", out);
    }

    private JSONObject newMbean(JSONObject m) throws JSONException, Refused {
        User u = caller(m, "ID_MBUSER_SOURCE", true);
        long time = m.getLong("INSERT_TIME");
        Bean b;
        if (time == 0) {
            b = new Bean();
            b.creator = u.id;
            b.insertTime = tick();
            beans.add(b);
        } else if ((b = bean(u.id, time)) == null)
            return error(E_BEAN);
        b.title = m.optString("TITLE");
        b.from = m.getLong("FROM_DATE");
        b.to = m.getLong("TO_DATE");
        b.note = m.optString("NOTE");
        b.location = m.optString("LOCATION");
        b.contactVisible = m.getBoolean("DETAIL_CONTACT_VISIBLE");
        b.feedbackVisible = m.getBoolean("DETAIL_FEEDBACK_VISIBLE");
        b.notifyChange = m.getBoolean("NOTIFY_FEEDBACK_CHANGE");
        b.state = m.getInt("STATE") == 3 ? 3 : 0;
        b.lastChange = tick();
        JSONArray list = m.getJSONArray("CONTACT");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            long id = c.optLong("ID_MBUSER_DEST", -1);
            long phone = c.optLong("PHONE_DEST", -1);
            User f = id > 0 ? activeById(id) : null;
            if (f == null && phone > 0)
                f = activeByPhone(phone);
            id = f != null ? f.id : -1;
            if (f != null)
                phone = f.phone;
            Invitee d = invitee(b, id, phone);
            if (d == null) {
                d = new Invitee();
                d.idUser = id;
                d.phone = phone;
                b.invitees.add(d);
            }
            // The creator takes part; everyone else has still to answer
            d.feedback = id == u.id ? 0 : 3;
            d.note = "";
            d.changed = b.lastChange;
            out.put(new JSONObject().put("ID_MBUSER_DEST", id).put("PHONE_DEST", phone).put("RESULT", f == null ? 2 : 0));
        }
        return new JSONObject().put("RESULT", 0).put("INSERT_TIME", b.insertTime).put("LAST_CHANGE", b.lastChange)
                .put("CONTACT", out);
    }

    /** An invitee answers for itself (0 yes, 1 no, 2 maybe), the creator marks one invited by SMS (5). */
    private JSONObject updateFeedback(JSONObject in) throws JSONException, Refused {
        User u = caller(in, "ID_MBUSER", true);
        Bean b = bean(in.getLong("ID_MBUSER_SOURCE"), in.getLong("INSERT_TIME"));
        Invitee d = b == null ? null : invitee(b, in.optLong("ID_MBUSER_DEST", -1), in.optLong("PHONE_DEST", -1));
        int feedback = in.getInt("FEEDBACK");
        if (d == null || !(destId(d) == u.id && feedback >= 0 && feedback <= 2 || b.creator == u.id && feedback == 5))
            return error(E_BEAN);
        d.feedback = feedback;
        d.note = in.optString("NOTE");
        d.changed = b.lastChange = tick();
        return new JSONObject().put("RESULT", 0);
    }

    private JSONObject getMbean(JSONObject in) throws JSONException, Refused {
        User u = caller(in, "ID_MBUSER", true);
        long since = in.optLong("LAST_UPDATE", 0);
        JSONArray out = new JSONArray();
        for (Bean b : beans) {
            if (b.lastChange <= since || b.creator != u.id && invitee(b, u.id, u.phone) == null)
                continue;
            int total = 0, yes = 0, no = 0, sms = 0;
            JSONArray feedbacks = new JSONArray();
            for (Invitee d : b.invitees) {
                long id = destId(d);
                if (id != b.creator) {
                    total++;
                    yes += d.feedback == 0 ? 1 : 0;
                    no += d.feedback == 1 ? 1 : 0;
                    sms += d.feedback == 5 ? 1 : 0;
                }
                // An invitee sees the others only when the creator allowed it
                if (u.id != b.creator && id != u.id && !b.contactVisible)
                    continue;
                User f = id > 0 ? users.get(id) : null;
                feedbacks.put(new JSONObject().put("ID_MBUSER_SOURCE", b.creator).put("ID_MBUSER_DEST", id)
                        .put("PHONE_DEST", d.phone).put("NAME", f != null ? f.name : "").put("FEEDBACK", d.feedback)
                        .put("NOTE", d.note).put("LAST_CHANGE", d.changed));
            }
            User c = users.get(b.creator);
            out.put(new JSONObject().put("ID_MBUSER", b.creator).put("INSERT_TIME", b.insertTime)
                    .put("NAME", c != null ? c.name : "").put("TITLE", b.title).put("FROM_DATE", b.from)
                    .put("TO_DATE", b.to).put("NOTE", b.note).put("LOCATION", b.location)
                    .put("DETAIL_CONTACT_VISIBLE", flag(b.contactVisible))
                    .put("DETAIL_FEEDBACK_VISIBLE", flag(b.feedbackVisible))
                    .put("NOTIFY_FEEDBACK_CHANGE", flag(b.notifyChange)).put("STATE", b.state)
                    .put("LAST_CHANGE", b.lastChange).put("TOTAL", total).put("TOTAL_YES", yes).put("TOTAL_NO", no)
                    .put("TOTAL_SMS", sms).put("FEEDBACK", feedbacks));
        }
        return new JSONObject().put("LAST_UPDATE", tick()).put("MBEAN", out);
    }

    /** The active user with the id under idKey and the PWD given; expired users are refused the sync calls. */
    private User caller(JSONObject in, String idKey, boolean sync) throws Refused {
        User u = activeById(in.optLong(idKey, -1));
        if (u == null || !u.pwd.equals(in.optString("PWD")))
            throw new Refused(E_USER);
        if (sync && u.expireDate < System.currentTimeMillis())
            throw new Refused(E_EXPIRED);
        return u;
    }

    private User byPhone(long phone) {
        for (User u : users.values())
            if (u.phone == phone)
                return u;
        return null;
    }

    private User activeByPhone(long phone) {
        User u = byPhone(phone);
        return u != null && u.active ? u : null;
    }

    private User activeById(long id) {
        User u = users.get(id);
        return u != null && u.active ? u : null;
    }

    private Bean bean(long creator, long insertTime) {
        for (Bean b : beans)
            if (b.creator == creator && b.insertTime == insertTime)
                return b;
        return null;
    }

    /** The invitee row of this user (id > 0) or phone (> 0), or null. */
    private Invitee invitee(Bean b, long id, long phone) {
        for (Invitee d : b.invitees)
            if (id > 0 && destId(d) == id || phone > 0 && d.phone == phone)
                return d;
        return null;
    }

    /** The user id of an invitee; one invited by phone before registering is that phone's user now. */
    private long destId(Invitee d) {
        if (d.idUser > 0)
            return d.idUser;
        User u = activeByPhone(d.phone);
        return u != null ? u.id : -1;
    }

    private void activate(User u) {
        u.active = true;
        u.smsCode = 0;
        u.smsSent = 0;
        u.profileChange = tick();
    }

    private void sendCode(User u) {
        u.smsCode = 100000 + random.nextInt(900000);
        u.smsSent++;
        System.out.println("StubServer: SMS to " + u.phone + ": code " + u.smsCode);
    }

    private String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** A fresh time: now, or just after the last one given, so that times never repeat. */
    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private static ZonedDateTime utc(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
    }

    private static String flag(boolean b) {
        return b ? "S" : "N";
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("ERROR", new JSONArray().put(new JSONObject().put("CODE", code)));
    }
}
