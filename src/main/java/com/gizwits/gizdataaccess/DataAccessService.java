/*
 * Turns each account or data operation into one JSON request to the server and one callback on a
 * listener. Each public method computes a validity flag and a body with the json and account
 * helpers, then passes both to send along with an Answer that picks the listener method and the
 * reply fields it needs. send reads the app and phone ids and queues request on a single worker
 * thread, so requests go out one at a time in call order. The outcome is then posted through the
 * main-thread handler.
 */
package com.gizwits.gizdataaccess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizdataaccess.entity.GizDataAccessAccountType;
import com.gizwits.gizdataaccess.entity.GizDataAccessErrorCode;
import com.gizwits.gizdataaccess.entity.GizDataAccessThirdAccountType;
import com.gizwits.gizdataaccess.listener.GizDataAccessLoginListener;
import com.gizwits.gizdataaccess.listener.GizDataAccessSourceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the data-access server at AppConfig.baseUrl. Each call checks its arguments
 * first, then sends one HTTP request off the main thread, and answers its listener on the main
 * thread.
 */
class DataAccessService {
    /**
     * Used for both connect and read, so each phase of a request can stall at most ten seconds
     * before it ends as a connection timeout.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * account() indexes this by GizDataAccessAccountType.ordinal(), so its order must follow the
     * enum's constants; reordering either one sends the wrong type name.
     */
    private static final String[] ACCOUNT_TYPES = { "normal", "phone", "email" };
    /**
     * Indexed by GizDataAccessThirdAccountType.ordinal() in loginWithThirdAccountType, under the
     * same ordering rule.
     */
    private static final String[] THIRD_ACCOUNT_TYPES = { "sina", "baidu", "qq" };

    private static DataAccessService instance = null;

    /**
     * One worker thread runs requests strictly in submission order; being a daemon thread, it does
     * not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DataAccessService");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a finished request onto one listener method. The body is never null: on invalid
     * arguments or a failed request it is an empty object, so opt lookups return their defaults.
     */
    private interface Answer {
        void deliver(JSONObject body, GizDataAccessErrorCode result, String description);
    }

    public static synchronized DataAccessService getInstance() {
        if (instance == null) {
            instance = new DataAccessService();
        }
        return instance;
    }

    /**
     * Sends the user name and password as a JSON body; the call is refused when the name is empty
     * or the password fails Validator.isPrintable.
     */
    public void login(Context context, ClientInfo clientInfo, String username, String password,
            GizDataAccessLoginListener listener) {
        send(clientInfo, "POST", "/app/login", null,
                !Validator.isEmpty(username) && Validator.isPrintable(password),
                json("username", username, "password", password), loginAnswer(listener));
    }

    /**
     * Always valid, and it still posts an empty JSON object as the body.
     */
    public void loginAnonymous(Context context, ClientInfo clientInfo,
            GizDataAccessLoginListener listener) {
        send(clientInfo, "POST", "/app/login/anonymous", null, true, json(),
                loginAnswer(listener));
    }

    public void loginWithThirdAccountType(Context context, ClientInfo clientInfo,
            GizDataAccessThirdAccountType accountType, String uid, String token,
            GizDataAccessLoginListener listener) {
        // The source name is looked up only when the call is valid, because a null accountType
        // would throw on ordinal(); an invalid call never sends the body anyway.
        boolean valid = accountType != null && !Validator.isEmpty(uid) && !Validator.isEmpty(token);
        send(clientInfo, "POST", "/app/login/third", null, valid,
                json("src", valid ? THIRD_ACCOUNT_TYPES[accountType.ordinal()] : null,
                        "uid", uid, "token", token),
                loginAnswer(listener));
    }

    public void registerUser(Context context, ClientInfo clientInfo, String username,
            String password, String code, GizDataAccessAccountType accountType,
            GizDataAccessLoginListener listener) {
        // The body holds the password followed by username, code and type; on failure, uid and
        // token reach the listener as empty strings.
        send(clientInfo, "POST", "/app/users", null,
                isValidAccount(username, code, accountType) && Validator.isPrintable(password),
                account(username, code, accountType, "password", password),
                (body, result, description) -> listener.didRegisterUser(body.optString("uid"),
                        body.optString("token"), result, description));
    }

    public void requestSendVerifyCode(Context context, ClientInfo clientInfo, String phoneNumber,
            GizDataAccessLoginListener listener) {
        // The body carries only the phone number, which must pass Validator.isPhoneNumber.
        send(clientInfo, "POST", "/app/verify_codes", null, Validator.isPhoneNumber(phoneNumber),
                json("phone", phoneNumber),
                (body, result, description) -> listener.didRequestSendVerifyCode(result,
                        description));
    }

    public void changeUserPassword(Context context, ClientInfo clientInfo, String token,
            String oldPassword, String newPassword, GizDataAccessLoginListener listener) {
        // The token goes in the X-User-Token header, not the body; the reply reaches
        // didChangeUserPassword, the same callback resetPassword uses.
        send(clientInfo, "PUT", "/app/users/password", token,
                !Validator.isEmpty(token) && Validator.isPrintable(oldPassword)
                        && Validator.isPrintable(newPassword),
                json("old_pwd", oldPassword, "new_pwd", newPassword),
                passwordAnswer(listener));
    }

    public void resetPassword(Context context, ClientInfo clientInfo, String phoneNumber,
            String code, String newPassword, GizDataAccessAccountType accountType,
            GizDataAccessLoginListener listener) {
        // No token here: the account name, with its verify code for phone accounts, identifies the
        // user, and the new password travels under new_pwd.
        send(clientInfo, "PUT", "/app/reset_password", null,
                isValidAccount(phoneNumber, code, accountType)
                        && Validator.isPrintable(newPassword),
                account(phoneNumber, code, accountType, "new_pwd", newPassword),
                passwordAnswer(listener));
    }

    public void changeUserInfo(Context context, ClientInfo clientInfo, String token,
            String newUserInfo, String code, GizDataAccessAccountType accountType,
            GizDataAccessLoginListener listener) {
        // Sends only username, code and type, with no password field, and needs both a token and a
        // valid account for the given type.
        send(clientInfo, "PUT", "/app/users", token,
                !Validator.isEmpty(token) && isValidAccount(newUserInfo, code, accountType),
                account(newUserInfo, code, accountType),
                (body, result, description) -> listener.didChangeUserInfo(result, description));
    }

    public void transAnonymousUserToPhoneUser(Context context, ClientInfo clientInfo,
            String token, String newUserName, String code, String addPassword,
            GizDataAccessLoginListener listener) {
        // The verify code and password swap places here to match transAnonymousUser's parameter
        // order.
        transAnonymousUser(clientInfo, token, newUserName, addPassword, code,
                GizDataAccessAccountType.kGizDataAccessAccountTypePhone, listener);
    }

    public void transAnonymousUserToNormalUser(Context context, ClientInfo clientInfo,
            String token, String username, String password,
            GizDataAccessLoginListener listener) {
        // A normal account has no verify code; the default branch of isValidAccount checks only
        // that the name is not empty.
        transAnonymousUser(clientInfo, token, username, password, null,
                GizDataAccessAccountType.kGizDataAccessAccountTypeNormal, listener);
    }

    public void saveData(Context context, ClientInfo clientInfo, GizDataAccessSource source,
            String token, String productKey, String did, List<String> datapointList,
            GizDataAccessSourceListener listener) {
        boolean valid = !Validator.isEmpty(token) && !Validator.isEmpty(productKey)
                && !Validator.isEmpty(did) && datapointList != null && !datapointList.isEmpty();
        // Each list entry must be the text of a JSON object; for example, the entry {"temp":21}
        // becomes one element of the data array next to product_key and did.
        JSONObject points = json("product_key", productKey, "did", did);
        try {
            JSONArray data = new JSONArray();
            // The valid guard keeps a null or empty list from being read.
            for (int i = 0; valid && i < datapointList.size(); i++) {
                data.put(new JSONObject(datapointList.get(i)));
            }
            points.put("data", data);
        } catch (JSONException e) {
            // One entry that does not parse as a JSON object rejects the whole call with invalid
            // parameters.
            valid = false;
        }
        send(clientInfo, "POST", "/app/data", token, valid, points,
                (body, result, description) -> listener.didSaveData(source, result, description));
    }

    public void loadData(Context context, ClientInfo clientInfo, GizDataAccessSource source,
            String token, String productKey, String did, long startTime, long endTime, int limit,
            int skip, GizDataAccessSourceListener listener) {
        // Parameters travel in the query string. Strings are URL-encoded and a null becomes empty,
        // so productKey "a b" gives product_key=a+b, while the numbers go through unchecked.
        String query = "/app/data?product_key=" + encode(productKey) + "&did=" + encode(did)
                + "&start_time=" + startTime + "&end_time=" + endTime + "&limit=" + limit
                + "&skip=" + skip;
        // GET with a null body writes no request body; when objects is missing, as after a
        // failure, optJSONArray hands the listener null.
        send(clientInfo, "GET", query, token,
                !Validator.isEmpty(token) && !Validator.isEmpty(productKey)
                        && !Validator.isEmpty(did),
                null,
                (body, result, description) -> listener.didLoadData(source,
                        body.optJSONArray("objects"), result, description));
    }

    private void transAnonymousUser(ClientInfo clientInfo, String token, String username,
            String password, String code, GizDataAccessAccountType accountType,
            GizDataAccessLoginListener listener) {
        // Shared by both conversions: it requires a token, a valid account for the type and a
        // password that passes Validator.isPrintable.
        send(clientInfo, "PUT", "/app/users/trans", token,
                !Validator.isEmpty(token) && isValidAccount(username, code, accountType)
                        && Validator.isPrintable(password),
                account(username, code, accountType, "password", password),
                (body, result, description) -> listener.didTransAnonymousUser(result,
                        description));
    }

    /**
     * Shared by the three login calls; failures deliver empty uid and token strings.
     */
    private static Answer loginAnswer(GizDataAccessLoginListener listener) {
        return (body, result, description) -> listener.didLogin(body.optString("uid"),
                body.optString("token"), result, description);
    }

    private static Answer passwordAnswer(GizDataAccessLoginListener listener) {
        return (body, result, description) -> listener.didChangeUserPassword(result,
                description);
    }

    /**
     * A phone account needs a phone number and its verify code, an e-mail account an e-mail
     * address, a normal account a user name.
     */
    private static boolean isValidAccount(String name, String code,
            GizDataAccessAccountType accountType) {
        // A null type is invalid, so a body whose type is missing is never sent.
        if (accountType == null) {
            return false;
        }
        switch (accountType) {
        case kGizDataAccessAccountTypePhone:
            return Validator.isPhoneNumber(name) && !Validator.isEmpty(code);
        case kGizDataAccessAccountTypeEmail:
            return Validator.isEmail(name);
        default:
            return !Validator.isEmpty(name);
        }
    }

    /**
     * Extra pairs go in first, then username, code and type on the same object; for example,
     * account("u", "c", phone type, "password", "p") yields password p, username u, code c and the
     * phone entry of ACCOUNT_TYPES.
     */
    private static JSONObject account(String name, String code,
            GizDataAccessAccountType accountType, String... more) {
        JSONObject object = json(more);
        // The null check matters because callers build the body before send looks at validity.
        return json(object, "username", name, "code", code, "type",
                accountType == null ? null : ACCOUNT_TYPES[accountType.ordinal()]);
    }

    private static JSONObject json(String... pairs) {
        return json(new JSONObject(), pairs);
    }

    /**
     * Pairs alternate key and value and must be even in count; a JSONException stops the loop and
     * returns the object with the pairs put so far.
     */
    private static JSONObject json(JSONObject object, String... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return object;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers kGizDataAccessErrorInvalidParameters without sending when the arguments are not
     * valid.
     */
    private void send(ClientInfo clientInfo, String method, String path, String token,
            boolean valid, JSONObject body, Answer answer) {
        // Even a rejected call answers through the main-thread handler, so the listener never runs
        // inside this call.
        if (!valid) {
            answer(answer, new JSONObject(),
                    GizDataAccessErrorCode.kGizDataAccessErrorInvalidParameters,
                    "invalid parameters");
            return;
        }
        // Ids are read on the calling thread before queueing; a null clientInfo falls back to the
        // AppConfig values.
        String appId = clientInfo == null ? AppConfig.appId : clientInfo.appId;
        String phoneId = clientInfo == null ? AppConfig.deviceId : clientInfo.phoneId;
        executor.execute(() -> {
            JSONObject reply = new JSONObject();
            GizDataAccessErrorCode result;
            String description;
            try {
                reply = request(method, path, appId, phoneId, token, body);
                // A reply without error_code counts as code 0, which
                // GizDataAccessErrorCode.valueOf maps to a result.
                result = GizDataAccessErrorCode.valueOf(reply.optInt("error_code", 0));
                description = reply.optString("error_message", "");
            } catch (SocketTimeoutException e) {
                result = GizDataAccessErrorCode.kGizDataAccessErrorConnectionTimeout;
                description = e.toString();
            } catch (IOException e) {
                result = GizDataAccessErrorCode.kGizDataAccessErrorConnectionFailed;
                description = e.toString();
            } catch (JSONException e) {
                result = GizDataAccessErrorCode.kGizDataAccessErrorServer;
                description = e.toString();
            }
            answer(answer, reply, result, description);
        });
    }

    private void answer(Answer answer, JSONObject body, GizDataAccessErrorCode result,
            String description) {
        mainHandler.post(() -> answer.deliver(body, result, description));
    }

    /**
     * Returns the parsed body for any status code, so error replies that carry an error_code field
     * still reach send.
     */
    private static JSONObject request(String method, String path, String appId, String phoneId,
            String token, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(AppConfig.baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Application-Id", appId);
            connection.setRequestProperty("X-Phone-Id", phoneId);
            // Tokenless calls such as the logins pass null and send no X-User-Token header.
            if (token != null) {
                connection.setRequestProperty("X-User-Token", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Closing the stream finishes the request body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above are read from the error stream, which may be null; then
            // nothing is read, the text stays empty and new JSONObject throws JSONException.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0;) {
                text.write(buffer, 0, n);
            }
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            // Runs on success and on every exception, releasing the connection either way.
            connection.disconnect();
        }
    }
}
