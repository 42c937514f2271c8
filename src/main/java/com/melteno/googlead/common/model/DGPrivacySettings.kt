package com.melteno.googlead.common.model

/**
 * 宿主的隐私同意状态。
 */
object DGPrivacySettings {
    /** 用户是否同意 GDPR。 */
    var isAgreeGDPR: Boolean = false
}
