/*
 * Front end for account operations. Each method adds three things to its own arguments: the
 * context saved by GizDataAccess.startWithAppId, this object's clientInfo and the listener. It
 * then hands everything to the matching DataAccessService method. Every method returns void, so
 * any outcome must reach the caller through the listener given at construction. The context is
 * null until startWithAppId has run.
 */
package com.gizwits.gizdataaccess;

import com.gizwits.gizdataaccess.entity.GizDataAccessAccountType;
import com.gizwits.gizdataaccess.entity.GizDataAccessThirdAccountType;
import com.gizwits.gizdataaccess.listener.GizDataAccessLoginListener;

public class GizDataAccessLogin {
    /**
     * Stays null when the one-argument constructor is used and is then passed to the service as
     * null.
     */
    private ClientInfo clientInfo;

    private GizDataAccessLoginListener listener;

    private DataAccessService service;

    /**
     * Leaves clientInfo unset, unlike the three-argument constructor, which builds it from phoneID
     * and appID.
     */
    public GizDataAccessLogin(GizDataAccessLoginListener listener) {
        this.listener = listener;

        service = DataAccessService.getInstance();
    }

    public GizDataAccessLogin(String phoneID,String appID, GizDataAccessLoginListener listener) {
        this.listener = listener;

        clientInfo = new ClientInfo(phoneID, appID);

        service = DataAccessService.getInstance();
    }

    public void loginAnonymous() {
        // Reads the static context at call time rather than at construction, so a context set
        // after this object was built is still used.
        service.loginAnonymous(GizDataAccess.context, clientInfo, listener);
    }

    public void login(String username, String password) {
        service.login(GizDataAccess.context, clientInfo,
                username, password, listener);
    }

    /**
     * No argument is checked here; code and accountType go to the service unchanged.
     */
    public void registerUser(String username, String password, String code,
            GizDataAccessAccountType accountType) {
        service.registerUser(GizDataAccess.context, clientInfo,
                username, password, code, accountType, listener);
    }

    public void requestSendVerifyCode(String phoneNumber) {
        service.requestSendVerifyCode(GizDataAccess.context, clientInfo, phoneNumber, listener);
    }

    public void changeUserPassword(String token, String oldPassword,
            String newPassword) {
        service.changeUserPassword(GizDataAccess.context, clientInfo,
                token, oldPassword, newPassword, listener);
    }

    public void resetPassword(String phoneNumber, String code,
            String newPassword, GizDataAccessAccountType accountType) {
        service.resetPassword(GizDataAccess.context, clientInfo,
                phoneNumber, code, newPassword, accountType, listener);
    }

    public void changeUserInfo(String token, String newUserInfo,
            String code, GizDataAccessAccountType accountType) {
        service.changeUserInfo(GizDataAccess.context, clientInfo,
                token, newUserInfo, code, accountType, listener);
    }

    public void loginWithThirdAccountType(
            GizDataAccessThirdAccountType accountType, String uid,
            String token) {
        service.loginWithThirdAccountType(GizDataAccess.context, clientInfo, accountType,
                uid, token, listener);
    }

    public void transAnonymousUserToPhoneUser(String token, String newUserName,
            String code, String addPassword) {
        service.transAnonymousUserToPhoneUser(GizDataAccess.context, clientInfo,
                token, newUserName, code, addPassword, listener);
    }

    /**
     * Unlike transAnonymousUserToPhoneUser, this takes no verification code; only a username and
     * password travel with the token.
     */
    public void transAnonymousUserToNormalUser(String token,
            String username, String password) {
        service.transAnonymousUserToNormalUser(GizDataAccess.context, clientInfo, token,
                username, password, listener);
    }
}
