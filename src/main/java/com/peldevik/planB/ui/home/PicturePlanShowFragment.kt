/*
 * Shows a picture from a URL in a full-width dialog and lets the user save it to the album. show()
 * puts the URL into the fragment arguments, and onCreateDialog reads it back, inflates the layout
 * and hands its views to a Glide BitmapTarget, which stores the loaded bitmap in mBitmap. Tapping
 * the save view checks write-storage permission and asks for it if it is denied.
 * generateAlbumPhoto then shows a progress dialog and starts SaveAlbumThread, which reads mBitmap
 * and reports back through mHandler, so these two fields are the state shared with the helper
 * classes.
 */
package com.peldevik.planB.ui.home

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.peldevik.planB.R

class PicturePlanShowFragment : DialogFragment(), View.OnClickListener {

    companion object {
        @JvmStatic
        fun show(url: String, fragmentManager: FragmentManager) {
            val fragment = PicturePlanShowFragment()

            val bundle = Bundle().apply {
                putString("picture_url", url)
            }

            fragment.arguments = bundle
            fragment.show(fragmentManager, "d_picture_show")
        }
    }

    override fun onStart() {
        super.onStart()
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // The dialog window exists by onStart, so its layout can be changed here: the width
        // becomes the full display width in pixels, and the current height attribute is kept, or 0
        // if the window has none.
        dialog?.window?.setLayout(dm.widthPixels, dialog?.window?.attributes?.height ?: 0)
        // Color 0 is fully transparent, so no window background is drawn around the inflated
        // layout.
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                0
            )
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val url = arguments?.getString("picture_url")
        // Builds an AlertDialog around the custom layout, and throws when there is no host
        // activity to build it on.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.fragment_picture_plan_show, null, false)

            // Tapping anywhere on the root view closes the dialog.
            view.setOnClickListener {
                dismiss()
            }

            val imageView = view.findViewById<ImageView>(R.id.iv_picture)
            val loadingProgressBar = view.findViewById<ProgressBar>(R.id.pb_loading)
            val saveTextView = view.findViewById<View>(R.id.save_to_album).apply {
                setOnClickListener(this@PicturePlanShowFragment)
            }

            // Loading is asynchronous, and mBitmap stays null until BitmapTarget receives the
            // bitmap.
            Glide.with(this).asBitmap().load(url).into(BitmapTarget(saveTextView,loadingProgressBar,imageView,this,url))
            builder.setView(view)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.save_to_album -> {
                // Saves at once when the permission is already held, and otherwise asks for it and
                // continues in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PermissionChecker.PERMISSION_DENIED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                } else {
                    generateAlbumPhoto()
                }
            }
        }
    }

    /**
     * Does nothing without an activity. Otherwise it shows an indeterminate progress dialog, which
     * SaveAlbumThread dismisses when it finishes, and does the file writing off this thread.
     */
    private fun generateAlbumPhoto() {
        activity?.let{
            val dialog = ProgressDialog.show(
                it,
                "",
                "保存中",
                true
            )

            SaveAlbumThread(dialog,this).start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array means the request was interrupted, and it is treated the same as a
        // denial.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(
                activity,
                "没有存储权限，无法保存",
                Toast.LENGTH_LONG
            ).show()
            return
        } else {
            generateAlbumPhoto()
        }
    }

    /**
     * Bound to the looper of the thread that constructs this fragment, and SaveAlbumThread posts
     * its dismiss and Toast calls through it to get back onto that thread.
     */
    internal val mHandler = Handler()
    /**
     * Written by BitmapTarget when loading completes and read by SaveAlbumThread, and null before
     * that.
     */
    internal var mBitmap: Bitmap? = null
}
