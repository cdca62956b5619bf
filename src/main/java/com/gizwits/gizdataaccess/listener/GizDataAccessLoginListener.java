/*
 * Callback base class whose methods all do nothing, so callers override only the replies they
 * need. Each reports a GizDataAccessErrorCode plus a description, and didLogin and didRegisterUser
 * also carry a uid and token.
 */
package com.gizwits.gizdataaccess.listener;

import com.gizwits.gizdataaccess.entity.GizDataAccessErrorCode;

public class GizDataAccessLoginListener {

    public void didLogin(String uid, String token, GizDataAccessErrorCode result, String description) {

    }

    public void didRegisterUser(String uid, String token, GizDataAccessErrorCode result, String description) {

    }

    public void didRequestSendVerifyCode(GizDataAccessErrorCode result, String description) {

    }

    public void didChangeUserPassword(GizDataAccessErrorCode result, String description) {

    }

    public void didChangeUserInfo(GizDataAccessErrorCode result, String description) {

    }

    public void didTransAnonymousUser(GizDataAccessErrorCode result, String description) {

    }
}
