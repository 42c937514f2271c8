package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.utils.DGAdLog;

/**
 * Appends suffix to the message and logs it under tag.
 */
public class AdLogHelper {
    public static void appendAndLog(StringBuilder message, String suffix, DGAdLog log, String tag) {
        log.d(tag, message.append(suffix).toString());
    }
}
