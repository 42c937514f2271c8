package com.melteno.strategy.inhouse.obf;

/**
 * Maps an Audience Network error code to an AdErrorCode.
 */
public class AdErrorMapper {
    public static AdErrorCode fromErrorCode(int errorCode) {
        switch (errorCode) {
            case 1000:
                return AdErrorCode.NETWORK_ERROR;
            case 1001:
                return AdErrorCode.NO_FILL;
            default:
                return AdErrorCode.INTERNAL_ERROR;
        }
    }
}
