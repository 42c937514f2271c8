/*
 * Defines the per-type Meta placement that MetaPlacement implements: start begins its own
 * bid-and-load cycle, show plays a cached ad by transaction id, and release ends it.
 */
package com.melteno.strategy.meta.obf

/**
 * 一种广告类型的 Meta 展示点：启动后自行竞价、加载并补足缓存。
 */
internal interface Placement {
    fun start()
    fun show(token: String, transactionId: String?)
    /** 统一缓存已丢弃该广告：释放本地持有的同一广告。 */
    fun invalidateCache(transactionId: String?)
    fun release()
}
