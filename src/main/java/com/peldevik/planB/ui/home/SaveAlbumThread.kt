/*
 * Writes the fragment's loaded bitmap to a file in the app's external pictures directory on a
 * background thread. Back on the fragment's handler thread, it then closes the progress dialog,
 * registers the file with MediaStore and shows a result Toast.
 */
package com.peldevik.planB.ui.home

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

/**
 * 使用 getExternalFilesDir 获取应用私有目录
 */
class SaveAlbumThread(
    private val progressDialog: ProgressDialog,
    private val fragment: PicturePlanShowFragment
) : Thread() {

    override fun run() {
        super.run()
        // The name depends only on the current day (pattern yyyy_MM_dd), so two saves on the same
        // day target the same file.
        val fileName = "picture_password_" + DateFormat.format(
            "yyyy_MM_dd",
            Date()
        ) + ".png"

        val outputFile = File(
            fragment.activity?.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES
            ),
            fileName
        )

        // A file that can't be opened (for one, when the fragment has left its activity and there
        // is no pictures directory) takes the failure branch.
        val os = try {
            FileOutputStream(outputFile)
        } catch (e: IOException) {
            null
        }

        // compress writes into os, which is closed afterwards; only an explicit false return takes
        // the failure branch. The dialog's context stands in for an activity that may be gone.
        if (os == null || os.use { fragment.mBitmap?.compress(
                Bitmap.CompressFormat.PNG,
                100,
                it) } == false
        ) {
            fragment.mHandler.post {
                progressDialog.dismiss()
                Toast.makeText(
                    progressDialog.context,
                    "无法保存",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            // insertImage reads the written file, so it runs only after the write has finished,
            // and the Toast appears after it returns.
            fragment.mHandler.post {
                progressDialog.dismiss()
                MediaStore.Images.Media.insertImage(
                    progressDialog.context.contentResolver,
                    outputFile.absolutePath,
                    fileName,
                    null
                )
                Toast.makeText(
                    progressDialog.context,
                    "已保存",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

}
