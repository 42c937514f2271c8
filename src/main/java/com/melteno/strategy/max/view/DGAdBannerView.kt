/*
 * A RelativeLayout that holds a banner sized from shared dip dimensions and places itself in its
 * parent through RelativeLayout rules. The two rule fields hold the current placement, and each
 * call to getBannerLayoutParams builds fresh params from them. setPosition changes those fields to
 * top or bottom and centred, and it replaces layoutParams only when the rules actually change.
 */
package com.melteno.strategy.max.view

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.RelativeLayout

import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdDips
import com.melteno.strategy.max.obf.DisplaySizeHelper

/**
 * 广告页面的 banner view ， 可以对位置 进行设置
 */
internal class DGAdBannerView(context: Context) : RelativeLayout(context) {
    /**
     * Starts as bottom-right, so a banner that setPosition never touches sits in the bottom-right
     * corner of its parent.
     */
    private var verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM
    private var horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT


    init {
        layoutParams = getBannerLayoutParams()
    }

    /**
     * Both dimensions are converted from dips to whole pixels, because the int cast drops any
     * fraction.
     */
    private fun getBannerLayoutParams(): RelativeLayout.LayoutParams {
        // 使用Dips转换成Pixels 像素.
        val width = DGAdDips.asFloatPixels(bannerSize.x, context).toInt()
        val height = DGAdDips.asFloatPixels(bannerSize.y, context).toInt()

        val layoutParams = RelativeLayout.LayoutParams(width, height)

        // A positive margin places the view by topMargin and skips the rules; for example, screen
        // height 1920, banner height 150 and margin 50 give topMargin 1720.
        val bottomMargin = getBottomMargin()
        if (bottomMargin > 0) {
            // The cast requires the view's context to be an Activity.
            val screenSize = DisplaySizeHelper.getScreenSize(context as Activity)
            layoutParams.topMargin = screenSize.y - height - bottomMargin
            return layoutParams
        }

        layoutParams.addRule(verticalRule)
        // The horizontal rule is added with TRUE while the vertical rule uses the single-argument
        // form; both attach the rule to the parent.
        layoutParams.addRule(horizontalRule, RelativeLayout.TRUE)

        return layoutParams
    }

    // 设置Banner广告位置的方法
    fun setPosition(isTop: Boolean) {
        val vertical = if (isTop) RelativeLayout.ALIGN_PARENT_TOP else RelativeLayout.ALIGN_PARENT_BOTTOM
        // Gravity is set on every call, even when the rules are unchanged and the params are left
        // alone.
        gravity = Gravity.CENTER

        // 检查新的位置是否与当前位置相同
        if (verticalRule != vertical || horizontalRule != RelativeLayout.CENTER_IN_PARENT) {
            verticalRule = vertical
            horizontalRule = RelativeLayout.CENTER_IN_PARENT

            // 重新设置布局参数
            layoutParams = getBannerLayoutParams()
        }
    }

    companion object {
        // 这遍是banner的尺寸.
        private val bannerSize = DataTransferStation.bannerSize
    }

    private fun getBottomMargin(): Int {
        return 0
    }


}
