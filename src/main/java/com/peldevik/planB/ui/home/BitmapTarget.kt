/*
 * Receives the bitmap Glide loads for the picture dialog, passes it to the fragment for saving and
 * shows it scaled to the view's width.
 */
package com.peldevik.planB.ui.home

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

internal class BitmapTarget(private val saveTextView:View,
    private val loadingProgressBar:ProgressBar,
    private val imageView:ImageView,
    private val fragment:PicturePlanShowFragment,
    private val url:String?): SimpleTarget<Bitmap>() {
    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        fragment.mBitmap = resource
        // resource is non-null, so this always enables the save view.
        saveTextView.isEnabled = fragment.mBitmap != null
        loadingProgressBar.visibility = View.GONE
        imageView.setImageBitmap(resource)

        /**
         * 按比例缩放图片
         * 宽度保持和控件一致，高度自适应
         */
        imageView.post {
            val lp = imageView.layoutParams
            lp.height =
                ((resource.height.toFloat() / resource.width) * imageView.width).toInt()
            imageView.layoutParams = lp
        }
    }
}
