/*
 * Default login module for Core. On init it registers a callback with the SDK's LoginManager on
 * the shared CallbackManager, turning success, cancel and error into the listener's
 * onLoginDidSuccess, onLoginDidCancel and onLoginError. login starts a read-permission login from
 * the current activity, and the outcome arrives later through that callback once
 * Core.onActivityResult feeds the result in. logout clears the SDK login state without notifying
 * the listener.
 */
package com.melteno.sdk.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.cocos2d.melteno.template.FacebookListener;
import com.melteno.common.AppContext;
import com.melteno.sdk.facebook.Core;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

public class DefaultLoginDelegate implements Core.LoginDelegate {

    @Override
    public void onInit(CallbackManager callbackManager, FacebookListener callback) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(Core.TAG, String.format("init with login version %s ;", "17.0.2.0"));
        }
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(Core.TAG, "### login onSuccess:" + loginResult);
                }
                if (callback != null) {
                    // Only the token string is passed on; user id and permissions stay readable
                    // through Core from the current access token.
                    callback.onLoginDidSuccess(loginResult.getAccessToken().getToken());
                }
            }

            @Override
            public void onCancel() {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(Core.TAG, "### login onCancel:");
                }
                if (callback != null) {
                    callback.onLoginDidCancel();
                }
            }

            @Override
            public void onError(final FacebookException exception) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(Core.TAG, String.format("### login onError:%s", exception));
                }
                if (callback != null) {
                    if (exception != null) {
                        // Errors always carry code -1, the same code Core uses when no login
                        // module is present; the SDK exception is kept as the cause.
                        callback.onLoginError(new com.cocos2d.melteno.template.FacebookException(-1, exception.getMessage(), exception));
                    } else {
                        callback.onLoginError(new com.cocos2d.melteno.template.FacebookException(-1, "Unknown Facebook login error (exception is null)"));
                    }
                }
            }
        });
    }

    @Override
    public void login(List<String> permissions) {
        // A null list falls back to public_profile, email and user_friends; an empty list is
        // passed through unchanged.
        if (permissions == null) {
            permissions = Arrays.asList("public_profile", "email", "user_friends");
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(Core.TAG, "### login permissions:" + permissions);
        }
        Activity activity = AppContext.getInstance().getActivity();
        // Without a current activity, only an error is logged; no login starts, so no listener
        // callback follows.
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        } else {
            Log.e(Core.TAG, "### login: Activity is null");
        }
    }

    @Override
    public void logout() {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(Core.TAG, "### logout");
        }
        // Clears the current access token, so Core.isLoggedIn reports false and getToken returns
        // null afterwards.
        LoginManager.getInstance().logOut();
    }
}
