package com.melteno.strategy.max.obf

/**
 * 当前生效的 MAX 配置，供普通 MAX 广告读取。
 */
object ConfigHolder {
    var config: MaxConfig? = null
}
