/*
 * Implements the template IFacebook interface by delegating every call to the Core singleton.
 * Queries such as login state, user id, token and the app-installed checks run on the calling
 * thread and return Core's answer. Login, logout, Graph requests, friend fetches and event logging
 * are logged when logging is enabled, then handed to AppContext.run, so they return before the
 * work is done. Results of those deferred calls reach the caller only through the FacebookListener
 * given to init.
 */
package com.melteno.sdk.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos2d.melteno.template.FacebookListener;
import com.cocos2d.melteno.template.IFacebook;
import com.melteno.common.AppContext;

import java.util.List;

public class Impl implements IFacebook {

    /**
     * Shares Core's tag, so log output from both classes filters together.
     */
    public static final String TAG = Core.TAG;

    /**
     * Reported in the init log line next to the SDK version read from Core.
     */
    public static String getVersion() {
        return "17.0.2.0";
    }

    /**
     * Must be forwarded from the hosting activity for login results to reach the CallbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Core.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void init(FacebookListener listener) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("init with core version %s ; facebook version %s", getVersion(), Core.getInstance().getSdkVersion()));
        }
        Core.getInstance().init(listener);
    }

    @Override
    public boolean isFacebookAppInstalled() {
        return Core.getInstance().isFacebookAppInstalled();
    }

    @Override
    public boolean isMessengerAppInstalled() {
        return Core.getInstance().isMessengerAppInstalled();
    }

    @Override
    public boolean isLogin() {
        return Core.getInstance().isLoggedIn();
    }

    @Override
    public String getUserId() {
        return Core.getInstance().getUserId();
    }

    @Override
    public String getToken() {
        return Core.getInstance().getToken();
    }

    @Override
    public void login(List<String> permissions) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("login with permissions %s", permissions));
        }
        AppContext.run(() -> {
            Core.getInstance().login(permissions);
        });
    }

    @Override
    public void logout() {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "logout");
        }
        AppContext.run(() -> {
            Core.getInstance().logout();
        });
    }

    @Override
    public void graphRequest(String path, Bundle parameters) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("graphRequest with path %s ; parameters %s", path, parameters));
        }
        AppContext.run(() -> {
            Core.getInstance().graphRequest(path, parameters);
        });
    }

    @Override
    public void fetchFriends(Bundle parameters, int limit) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("fetchFriends with parameters %s ; limits %d", parameters, limit));
        }
        AppContext.run(() -> {
            Core.getInstance().fetchFriends(parameters, limit);
        });
    }

    @Override
    public void logEvent(String event, Bundle parameters) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("logEvent with eventId %s ; parameters %s", event, parameters));
        }
        AppContext.run(() -> {
            Core.getInstance().logEvent(event, parameters);
        });
    }

    @Override
    public void logEventAchievedLevel(String level) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("logEventAchievedLevel with level %s", level));
        }
        AppContext.run(() -> {
            Core.getInstance().logEventAchievedLevel(level);
        });
    }

    @Override
    public void logEventCompletedTutorial(boolean success, String tutorialId) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("logEventCompletedTutorial with success %s ; contentId %s", success, tutorialId));
        }
        AppContext.run(() -> {
            Core.getInstance().logEventCompletedTutorial(success, tutorialId);
        });
    }

}
