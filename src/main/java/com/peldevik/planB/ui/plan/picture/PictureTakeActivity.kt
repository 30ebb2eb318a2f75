/*
 * Photographs the plan's secret with the camera app, shows a preview, and uploads the photo as a
 * multipart form. The data string from a successful answer goes to commitPlan, together with the
 * lock-again flag, share code and plan id read from the starting intent. Every capture writes the
 * same file in the app's external pictures folder. pictureTaken only turns true after a good
 * capture, so submitting does nothing before that. A progress dialog covers the screen while
 * Retrofit runs the upload, and its callback shows the result.
 */
package com.peldevik.planB.ui.plan.picture

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.forget.AbsCodeActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File

/**
 * Locks a plan with a photo of the lock's code: the camera takes the photo, it is uploaded, and
 * the returned path joins the plan (or re-locks it) as the plan's secret.
 */
class PictureTakeActivity : AbsCodeActivity(), View.OnClickListener {

    companion object {
        /**
         * Request code that matches the camera's answer in onActivityResult to the launch in
         * onClick.
         */
        private const val REQUEST_TAKE_PICTURE = 500

        /**
         * Puts the three values that the upload's success path needs into the intent. They are
         * read back only after the server accepts the photo.
         */
        fun start(context: Context, shareCode: String, lockAgain: Boolean, planId: String) {
            val intent = Intent(context, PictureTakeActivity::class.java)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }

        /**
         * Answer of the upload. data is the string the server returns, and it is passed on to
         * commitPlan.
         */
        class PictureUploadResponse : BaseResponse() {
            var data: String? = null
        }
    }

    /**
     * Set once in onCreate. Every capture overwrites this same file, so only the latest photo is
     * ever uploaded.
     */
    private var pictureFile: File? = null
    /**
     * Turns true only after a capture returns OK with a non-empty file. It is never reset, so a
     * later cancelled capture leaves submitting possible.
     */
    private var pictureTaken = false

    override fun getLayoutId() = R.layout.activity_picture_take

    /**
     * Skipping the memory test has no place here: without a photo nothing can lock the plan, so
     * the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returns true without calling super or inflating anything, so the menu stays empty.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "拍照上锁"
        pictureFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "plan_picture.jpg")
        // Submit starts disabled. It is enabled only in onActivityResult after a good capture.
        findViewById<TextView>(R.id.btn_submit_picture).isEnabled = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_take_picture -> {
                val file = pictureFile ?: return
                file.parentFile?.mkdirs()
                // The camera app writes through a content URI instead of a path. The URI comes
                // from the FileProvider registered under the package name plus .fileProvider, and
                // write permission is granted with it. The mkdirs call above makes sure the folder
                // exists before the camera writes.
                val uri = FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The result comes back to onActivityResult under REQUEST_TAKE_PICTURE. The photo
                // is read from pictureFile, not from the returned intent.
                startActivityForResult(intent, REQUEST_TAKE_PICTURE)
            }
            // Ignored until a capture has succeeded.
            R.id.btn_submit_picture -> if (pictureTaken) upload()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = pictureFile
        // All four checks must pass. A cancelled capture, or a file of length 0, leaves the
        // preview, the flag and the button unchanged.
        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK && file != null && file.length() > 0) {
            pictureTaken = true
            // Decodes the full-size file into a bitmap on the main thread for the preview.
            findViewById<ImageView>(R.id.iv_picture).setImageBitmap(BitmapFactory.decodeFile(file.path))
            findViewById<TextView>(R.id.btn_submit_picture).isEnabled = true
        }
    }

    private fun upload() {
        val file = pictureFile ?: return
        // With no stored user the userId part is empty. The file part is sent under the file's own
        // name, plan_picture.jpg, with type image/jpeg.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("userId", UserManager.user?.userId ?: "")
            .addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))
            .build()
        // This dialog cannot be cancelled by the user. Both callbacks dismiss it before anything
        // else.
        val dialog = ProgressDialog.show(this, "", "请求中", true)
        val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        service.uploadPicture(body).enqueue(object : Callback<PictureUploadResponse> {
            override fun onResponse(call: Call<PictureUploadResponse>, response: Response<PictureUploadResponse>) {
                dialog.dismiss()
                val res = response.body()
                // There are three outcomes. An HTTP error or an empty body shows the code. Status
                // 0 commits the plan. Any other status shows the server's message with its status.
                if (!response.isSuccessful || res == null) {
                    Toast.makeText(this@PictureTakeActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                } else if (res.status == 0) {
                    // res.data is passed on as it is, even when it is null.
                    commitPlan(
                        this@PictureTakeActivity,
                        intent.getBooleanExtra(Extra_Lock_Again, false),
                        intent.getStringExtra(Extra_Share_Code),
                        res.data,
                        intent.getStringExtra(Extra_Plan_Id)
                    )
                } else {
                    Toast.makeText(this@PictureTakeActivity, "${res.message} (code ${res.status})", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<PictureUploadResponse>, t: Throwable) {
                dialog.dismiss()
                // Covers network failures and answers that could not be parsed. The dialog is
                // already gone, so the user can submit again.
                Toast.makeText(this@PictureTakeActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        })
    }
}
