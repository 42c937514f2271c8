package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.model.DGAdType;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.util.HashMap;

/**
 * Checks a bid request's extras and maps an ad type to its Bidding Kit format.
 */
public class AdFormatHelper {
    /** An app id and a placement id are needed; banners also need adHeight. */
    public static boolean isValidExtras(DGAdType adType, HashMap extras) {
        if (extras == null || !extras.containsKey("platform_app_id") || !extras.containsKey("platform_placement_id")) {
            return false;
        }
        boolean banner = adType == DGAdType.Banner || adType == DGAdType.Hbanner || adType == DGAdType.Bbanner;
        return !banner || extras.containsKey("adHeight");
    }

    /** null when the type, or the banner height, has no bid format. */
    public static FacebookAdBidFormat toBidFormat(DGAdType adType, int height) {
        switch (adType) {
            case Interstitial:
                return FacebookAdBidFormat.INTERSTITIAL;
            case RewardedVideo:
                return FacebookAdBidFormat.REWARDED_VIDEO;
            case Banner:
            case Hbanner:
            case Bbanner:
                if (height == 50) {
                    return FacebookAdBidFormat.BANNER_HEIGHT_50;
                } else if (height == 90) {
                    return FacebookAdBidFormat.BANNER_HEIGHT_90;
                } else if (height == 250) {
                    return FacebookAdBidFormat.BANNER_HEIGHT_250;
                }
                return null;
            default:
                return null;
        }
    }
}
