package com.melteno.googlead.common.model

/**
 * 隐私设置：宿主写入用户是否同意 GDPR，初始化广告 SDK 时读取。
 */
object DGPrivacySettings {
    var isAgreeGDPR: Boolean = false
}
