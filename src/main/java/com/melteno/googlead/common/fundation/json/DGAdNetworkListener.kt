/*
 * Receives DGAdNetwork's report for each connectivity broadcast.
 */
package com.melteno.googlead.common.fundation.json

import android.net.NetworkInfo

/**
 * 网络状态变化回调；networkInfo 为 null 表示无网络。
 */
interface DGAdNetworkListener {
    fun onNetworkStatusDidChange(networkInfo: NetworkInfo?)
}
