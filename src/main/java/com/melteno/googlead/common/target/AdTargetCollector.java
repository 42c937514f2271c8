/*
 * Contract for per-network collectors: supports filters by network name, format and custom data,
 * and the three-argument collect ignores customData by default and delegates to the two-argument
 * form.
 */
package com.melteno.googlead.common.target;

import com.melteno.googlead.common.model.AdTargetInfo;

public interface AdTargetCollector {
    boolean supports(String networkName, String adFormat, String customData);

    AdTargetInfo collect(Object networkObject, String format);

    default AdTargetInfo collect(final Object networkObject, final String format, final String customData) {
        return collect(networkObject, format);
    }
}
