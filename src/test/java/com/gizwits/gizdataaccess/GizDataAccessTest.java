/*
 * Robolectric tests of the GizDataAccess client against a local DataAccessServer. Each call gets a
 * listener that records into an Answer. await then runs the main looper until the answer arrives
 * and checks it was delivered on the main thread. Before each test the SDK is started with an app
 * id and AppConfig.baseUrl is pointed at a fresh server, which is stopped after the test. The
 * tests cover account flows, data queries by time range with limit and skip, and error codes,
 * including ones answered without any request.
 */
package com.gizwits.gizdataaccess;

import static com.gizwits.gizdataaccess.entity.GizDataAccessAccountType.*;
import static com.gizwits.gizdataaccess.entity.GizDataAccessErrorCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.provider.Settings;

import com.gizwits.gizdataaccess.entity.GizDataAccessErrorCode;
import com.gizwits.gizdataaccess.entity.GizDataAccessThirdAccountType;
import com.gizwits.gizdataaccess.listener.GizDataAccessLoginListener;
import com.gizwits.gizdataaccess.listener.GizDataAccessSourceListener;
import com.solvodor.iwds.Await;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.Consumer;

import dataaccess.DataAccessServer;

@RunWith(RobolectricTestRunner.class)
public class GizDataAccessTest {
    /**
     * One phone number is reused for registration, reset and error cases. Each verification code
     * for it is read back from the server.
     */
    private static final String PHONE = "13800000001";
    private DataAccessServer server;

    /** What one call answered on the main thread. */
    static class Answer {
        String uid;
        String token;
        GizDataAccessErrorCode result;
        JSONArray data;
        Thread thread;

        void set(String uid, String token, GizDataAccessErrorCode result) {
            this.uid = uid;
            this.token = token;
            this.result = result;
            thread = Thread.currentThread();
        }
    }

    @Before
    public void startServer() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "phone-1");
        GizDataAccess.startWithAppId(RuntimeEnvironment.getApplication(), "app-1");
        server = new DataAccessServer(0);
        // Every request in a test goes to this server until the errors test redirects it.
        AppConfig.baseUrl = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits up to Await's limit, then asserts the callback ran on the main looper's thread. This
     * fails if the SDK called the listener from a worker thread.
     */
    private static Answer await(Answer answer) {
        Await.until("an answer", () -> answer.result != null);
        assertEquals(Looper.getMainLooper().getThread(), answer.thread);
        return answer;
    }

    /**
     * Creates a new GizDataAccessLogin whose listener routes all six callbacks into one Answer.
     * uid and token stay null for callbacks that carry none, and the description argument is
     * dropped.
     */
    private static Answer account(Consumer<GizDataAccessLogin> call) throws InterruptedException {
        final Answer answer = new Answer();
        call.accept(new GizDataAccessLogin(new GizDataAccessLoginListener() {
            public void didLogin(String uid, String token, GizDataAccessErrorCode r, String d) { answer.set(uid, token, r); }
            public void didRegisterUser(String uid, String token, GizDataAccessErrorCode r, String d) { answer.set(uid, token, r); }
            public void didRequestSendVerifyCode(GizDataAccessErrorCode r, String d) { answer.set(null, null, r); }
            public void didChangeUserPassword(GizDataAccessErrorCode r, String d) { answer.set(null, null, r); }
            public void didChangeUserInfo(GizDataAccessErrorCode r, String d) { answer.set(null, null, r); }
            public void didTransAnonymousUser(GizDataAccessErrorCode r, String d) { answer.set(null, null, r); }
        }));
        return await(answer);
    }

    /**
     * Same pattern for data. didLoadData stores the array before set, so data is filled in when
     * result appears.
     */
    private static Answer source(Consumer<GizDataAccessSource> call) throws InterruptedException {
        final Answer answer = new Answer();
        call.accept(new GizDataAccessSource(new GizDataAccessSourceListener() {
            @Override
            public void didSaveData(GizDataAccessSource source, GizDataAccessErrorCode result, String d) {
                answer.set(null, null, result);
            }

            @Override
            public void didLoadData(GizDataAccessSource source, JSONArray data,
                    GizDataAccessErrorCode result, String d) {
                answer.data = data;
                answer.set(null, null, result);
            }
        }));
        return await(answer);
    }

    /**
     * Requests a code through the SDK, then asks the test server which code it issued for that
     * phone.
     */
    private String sendCode(String phone) throws InterruptedException {
        assertEquals(kGizDataAccessErrorNone, account(l -> l.requestSendVerifyCode(phone)).result);
        return server.verifyCode(phone);
    }

    private static GizDataAccessErrorCode login(String name, String password) throws InterruptedException {
        return account(l -> l.login(name, password)).result;
    }

    @Test
    public void accounts() throws Exception {
        assertEquals(AppConfig.version, GizDataAccess.getVersion());

        Answer anonymous = account(GizDataAccessLogin::loginAnonymous);
        assertEquals(kGizDataAccessErrorNone, anonymous.result);
        // Logging in anonymously twice gives the same uid, while a third-party login gives a
        // different one.
        assertEquals(anonymous.uid, account(GizDataAccessLogin::loginAnonymous).uid);
        Answer third = account(l -> l.loginWithThirdAccountType(
                GizDataAccessThirdAccountType.kGizDataAccessThirdAccountTypeQQ, "qq-7", "qq-token"));
        assertEquals(kGizDataAccessErrorNone, third.result);
        assertNotEquals(anonymous.uid, third.uid);

        // Phone registration needs a code from sendCode. The email and normal accounts register
        // with a null code.
        String code = sendCode(PHONE);
        assertEquals(kGizDataAccessErrorNone,
                account(l -> l.registerUser(PHONE, "pass1", code, kGizDataAccessAccountTypePhone)).result);
        assertEquals(kGizDataAccessErrorNone,
                account(l -> l.registerUser("mail@example.com", "pass1", null, kGizDataAccessAccountTypeEmail)).result);
        Answer alice = account(l -> l.registerUser("alice", "pass1", null, kGizDataAccessAccountTypeNormal));
        assertEquals(kGizDataAccessErrorNone, login("mail@example.com", "pass1"));

        // The password and user name are changed with the token alice got at registration. The
        // next login uses both new values.
        assertEquals(kGizDataAccessErrorNone,
                account(l -> l.changeUserPassword(alice.token, "pass1", "pass2")).result);
        assertEquals(kGizDataAccessErrorNone,
                account(l -> l.changeUserInfo(alice.token, "alice2", null, kGizDataAccessAccountTypeNormal)).result);
        assertEquals(kGizDataAccessErrorNone, login("alice2", "pass2"));

        // A second code for the same phone is used to reset its password to pass3.
        String reset = sendCode(PHONE);
        assertEquals(kGizDataAccessErrorNone,
                account(l -> l.resetPassword(PHONE, reset, "pass3", kGizDataAccessAccountTypePhone)).result);
        assertEquals(kGizDataAccessErrorNone, login(PHONE, "pass3"));

        String phone2 = "13800000002";
        String trans = sendCode(phone2);
        assertEquals(kGizDataAccessErrorNone,
                account(l -> l.transAnonymousUserToPhoneUser(anonymous.token, phone2, trans, "pass4")).result);
        // Converting the anonymous user keeps its uid: logging in as phone2 returns anonymous.uid.
        Answer asPhone = account(l -> l.login(phone2, "pass4"));
        assertEquals(anonymous.uid, asPhone.uid);

        // A later anonymous login gets a new uid, and that user is then converted to the normal
        // user bob.
        Answer next = account(GizDataAccessLogin::loginAnonymous);
        assertNotEquals(anonymous.uid, next.uid);
        assertEquals(kGizDataAccessErrorNone,
                account(l -> l.transAnonymousUserToNormalUser(next.token, "bob", "pass5")).result);
        assertEquals(next.uid, account(l -> l.login("bob", "pass5")).uid);
    }

    @Test
    public void dataPointsComeBackByTimeRangeSkipAndLimit() throws Exception {
        String token = account(GizDataAccessLogin::loginAnonymous).token;
        // Points are saved out of ts order. The did-2 point checks that queries filter by device.
        assertEquals(kGizDataAccessErrorNone, source(s -> s.saveData(token, "pk", "did-1", Arrays.asList(
                "{\"ts\":3000,\"attrs\":{\"t\":3}}", "{\"ts\":1000,\"attrs\":{\"t\":1}}",
                "{\"ts\":2000,\"attrs\":{\"t\":2}}"))).result);
        source(s -> s.saveData(token, "pk", "did-2", Arrays.asList("{\"ts\":2500}")));

        // The range 1500..3500 with limit 10 and skip 0 selects ts 2000 and 3000 in ascending
        // order. So the first point has t 2 and the second has ts 3000.
        JSONArray range = source(s -> s.loadData(token, "pk", "did-1", 1500, 3500, 10, 0)).data;
        assertEquals(2, range.length());
        assertEquals(2, range.getJSONObject(0).getJSONObject("attrs").getInt("t"));
        assertEquals(3000, range.getJSONObject(1).getLong("ts"));

        // Over 0..5000 the sorted points are 1000, 2000 and 3000. Limit 1 with skip 1 returns only
        // 2000.
        JSONArray page = source(s -> s.loadData(token, "pk", "did-1", 0, 5000, 1, 1)).data;
        assertEquals(1, page.length());
        assertEquals(2000, page.getJSONObject(0).getLong("ts"));
    }

    @Test
    public void errors() throws Exception {
        // carol is registered while the server is up, for the wrong-password and duplicate-name
        // cases.
        account(l -> l.registerUser("carol", "pass1", null, kGizDataAccessAccountTypeNormal));
        assertEquals(kGizDataAccessErrorUsernameOrPasswordError, login("carol", "wrong"));
        assertEquals(kGizDataAccessErrorUserNameUnavailable,
                account(l -> l.registerUser("carol", "pass2", null, kGizDataAccessAccountTypeNormal)).result);
        // A code is requested first, so the rejection is for a wrong code and not a missing one.
        sendCode(PHONE);
        assertEquals(kGizDataAccessErrorCodeInvalid,
                account(l -> l.registerUser(PHONE, "pass1", "000000x", kGizDataAccessAccountTypePhone)).result);
        assertEquals(kGizDataAccessErrorInvalidToken,
                source(s -> s.loadData("no-such-token", "pk", "did", 0, 1, 1, 0)).result);

        // Invalid arguments are answered without a request: no server is needed for them.
        server.stop();
        // Opening and closing a ServerSocket on port 0 gives a local port nothing listens on, so
        // any real request fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            AppConfig.baseUrl = "http://127.0.0.1:" + free.getLocalPort();
        }
        // An empty name, an escape character in the password, a short phone, a bad email, an empty
        // code and non-JSON data are each rejected as invalid parameters.
        assertEquals(kGizDataAccessErrorInvalidParameters, login("", "pass1"));
        assertEquals(kGizDataAccessErrorInvalidParameters, login("carol", "esc\u001b"));
        assertEquals(kGizDataAccessErrorInvalidParameters,
                account(l -> l.requestSendVerifyCode("12345")).result);
        assertEquals(kGizDataAccessErrorInvalidParameters,
                account(l -> l.registerUser("not-a-mail", "pass1", null, kGizDataAccessAccountTypeEmail)).result);
        assertEquals(kGizDataAccessErrorInvalidParameters,
                account(l -> l.registerUser(PHONE, "pass1", "", kGizDataAccessAccountTypePhone)).result);
        assertEquals(kGizDataAccessErrorInvalidParameters,
                source(s -> s.saveData("token", "pk", "did", Arrays.asList("not json"))).result);
        // A valid login does go to the network and gets ConnectionFailed. That shows the earlier
        // answers were produced without it.
        assertEquals(kGizDataAccessErrorConnectionFailed, login("carol", "pass1"));
    }
}
