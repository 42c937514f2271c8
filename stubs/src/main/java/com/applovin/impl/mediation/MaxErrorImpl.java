/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Written from the project's caller: MaxBannerAttachGuard.kt builds MaxErrorImpl(-1, "DG_MAX_BANNER_ATTACH_NPE")
 * for a display failure. The stand-in ads build their no-fill error with it too.
 */
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxError;

public class MaxErrorImpl implements MaxError {

    private final int code;
    private final String message;

    public MaxErrorImpl(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
