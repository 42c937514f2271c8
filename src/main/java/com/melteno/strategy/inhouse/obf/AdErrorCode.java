package com.melteno.strategy.inhouse.obf;

/**
 * Why an adapter's load or show failed. The name is what onAdLoadFailed reports.
 */
public enum AdErrorCode {
    NO_FILL,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    ADAPTER_CONFIGURATION_ERROR,
    VIDEO_NOT_AVAILABLE,
    VIDEO_PLAYBACK_ERROR,
    /** A loaded ad was not shown in time. */
    EXPIRED,
    /** The network did not answer a load in time. */
    TIMEOUT
}
