/*
 * Downloads an APK in a dialog that cannot be dismissed by the user, checks its MD5 and then opens
 * the system installer for it. The dialog's onStart calls download, whose Retrofit callbacks run
 * on a single-thread executor. On that thread a file name is picked, an earlier file with a
 * matching MD5 may be reused, and otherwise the body is streamed to disk by writeFileFromIS. Every
 * DownloadListener call is posted through mHandler, so the view and install code runs on the
 * handler's thread, not the worker. dismiss drops pending posts and shuts the executor down.
 */
package com.peldevik.planB.update

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.peldevik.planB.R
import com.peldevik.planB.web.http.AppService
import com.peldevik.planB.web.http.RetrofitManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import okhttp3.ResponseBody
import org.apache.commons.codec.digest.DigestUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * url is passed to AppService.download unchanged. md5 is compared case-sensitively with
 * DigestUtils.md5Hex output, so it must be lowercase hex to ever match.
 */
class DownloadingDialog(
    context: Context,
    private var url: String,
    private var md5: String
) : AlertDialog(context) {
    val TAG: String = "DownloadingDialog"
    private var downloadProgressTextView: TextView? = null
    private var downloadProgressBar: ProgressBar? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog, which
     * is where every listener callback ends up running.
     */
    val mHandler: Handler = Handler()
    /** Runs the download's callbacks off the main thread; shut down with the dialog. */
    private val callbackExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_downloading)
        // The user cannot close the dialog while the download runs; only onFail turns cancelation
        // back on.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        downloadProgressBar = findViewById(R.id.pb_download)
        downloadProgressTextView = findViewById(R.id.tv_download)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start of the dialog, and each run builds a new Retrofit call into the
        // same apk folder.
        download(
            url,
            md5,
            File(context.getExternalFilesDir(null), "apk").absolutePath,
            object : DownloadListener {
                override fun onStart() {

                }

                override fun onFinish(path: String) {
                    // Runs on the handler thread after either a reused file or a freshly written
                    // one whose MD5 check passed.
                    installApk(File(path))
                }

                override fun onProgress(progress: Int) {
                    downloadProgressBar?.progress = progress
                    downloadProgressTextView?.setTextColor(Color.WHITE)
                    downloadProgressTextView?.text = "$progress%"
                }

                override fun onFail(errorInfo: String) {
                    downloadProgressTextView?.setTextColor(Color.RED)
                    downloadProgressTextView?.text = "下载失败，请稍后重试"
                    // Nothing more happens, so the user may close the dialog now.
                    setCancelable(true)
                }
            })
    }

    private fun installApk(newApkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", newApkFile)
            //设置为只读权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(newApkFile)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    private fun download(url: String, md5: String, parentPath: String, downloadListener: DownloadListener?) {
        // Without a converter the call yields a raw ResponseBody. callbackExecutor makes
        // onResponse, and with it the disk write, run off the main thread.
        val retrofit = Retrofit.Builder()
            .baseUrl(RetrofitManager.URL)
            .callbackExecutor(callbackExecutor)
            .build()
        val appService = retrofit.create(AppService::class.java)
        val call = appService.download(url)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: retrofit2.Response<ResponseBody>
            ) {
                if (!response.isSuccessful) {
                    mHandler.post {
                        Toast.makeText(context, "下载失败,Http code" + response.code(), Toast.LENGTH_LONG).show()
                        downloadListener?.onFail("下载失败")
                    }
                    return
                }
                // Content-Disposition is used as the source of the file name. When it is missing,
                // the fallback name is used instead.
                var fileName = response.headers()["Content-Disposition"]
                if (fileName == null){
                    fileName = "noname.apk"
                }
                // Everything after the first equals sign is kept. For example, "attachment;
                // filename=app.apk" gives "app.apk". A header without an equals sign gives index
                // 0, so the whole value is used.
                val index = fileName.indexOf("=") + 1
                fileName = fileName.substring(index)
                val path = "$parentPath/$fileName"
                val oldApkFile = File(path)
                // A name such as "../x.apk" resolves outside parentPath and fails here before
                // anything is deleted or written.
                if (!isInsideDirectory(File(parentPath), oldApkFile)) {
                    Log.e(TAG, "非法文件名: $fileName")
                    mHandler.post {
                        downloadListener?.onFail("下载失败")
                    }
                    return
                }
                if (oldApkFile.isFile && oldApkFile.exists()) {
                    var oldApkFileMd5 = ""
                    // The stored file is hashed only above P. Below that the empty digest never
                    // matches, so a leftover file is always deleted and downloaded again.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        oldApkFileMd5 = FileInputStream(oldApkFile).use { DigestUtils.md5Hex(it) }
                    }
                    if (oldApkFileMd5 != "" && oldApkFileMd5 == md5) {
                        Log.i(TAG, "Md5匹配，上次下载的apk未安装，直接安装！")
                        mHandler.post {
                            downloadListener?.onProgress(100)
                            downloadListener?.onFinish(path)
                        }
                        return
                    }
                }
                // The return value is ignored; when no file exists, nothing happens.
                oldApkFile.delete()
                // Runs synchronously on the executor thread, which stays busy until the whole body
                // is written.
                writeResponseToDisk(path, md5, response, downloadListener)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                mHandler.post {
                    Toast.makeText(context, "下载失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
                    downloadListener?.onFail("下载失败" + t.localizedMessage)
                }
            }
        })
    }

    private fun isInsideDirectory(dir: File, file: File): Boolean {
        return try {
            // The separator is appended so that a sibling such as "apk2" does not pass as being
            // inside "apk".
            val basePath = dir.canonicalPath + File.separator
            file.canonicalPath.startsWith(basePath)
        } catch (e: IOException) {
            false
        }
    }

    interface DownloadListener {
        fun onStart()

        fun onFinish(path: String)

        fun onProgress(progress: Int)

        fun onFail(errorInfo: String)
    }

    /**
     * 将 response 写入到文件(同步)
     */
    fun writeResponseToDisk(path: String, md5: String, response: Response<ResponseBody>, downloadListener: DownloadListener?) {
        val fileReader = response.body()!!.byteStream()
        // contentLength is -1 when the server sends no length, which the progress calculation
        // below handles.
        val totalLength = response.body()!!.contentLength()

        val file = File(path)
        writeFileFromIS(file, md5, fileReader, totalLength, downloadListener)
    }

    /**
     * 将输入流写入文件
     */
    private fun writeFileFromIS(file: File, md5: String, `is`: InputStream, totalLength: Long,
                                downloadListener: DownloadListener?) {
        Log.d(TAG, "开始下载")
        mHandler.post {
            downloadListener?.onStart()
        }
        //创建目录
        if (file.parentFile == null || !file.parentFile.exists()) {
            file.parentFile?.mkdir()
        }

        var os: OutputStream? = null

        var totalReadLength: Long = 0
        try {
            os = BufferedOutputStream(FileOutputStream(file))
            val data = ByteArray(8 * 1024)
            var len = 0
            // read returns the count actually filled, which may be less than 8 KiB, so only len
            // bytes are written and counted.
            while (`is`.read(data, 0, data.size).also { len = it } != -1) {
                os.write(data, 0, len)
                // With totalLength 2,000,000 and 500,000 bytes read, progress is
                // 500,000*100/2,000,000 = 25. Multiplying before dividing keeps integer division
                // from giving 0.
                totalReadLength += len.toLong()
                // Without a known length (-1 for a chunked answer) the progress stays at 0.
                val progress = if (totalLength > 0) (totalReadLength * 100 / totalLength).toInt() else 0
                Log.v(TAG, "当前已下载$progress%")

                // One message is posted per chunk. progress is a fresh val each pass, so each post
                // carries its own value.
                mHandler.post {
                    downloadListener?.onProgress(progress)
                }
            }

            // The buffered bytes must reach the file before it is reopened for hashing, or the
            // digest would cover a partial file.
            os.flush()
            // 低版本不校验，直接视为匹配
            var currentMd5 = md5
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                currentMd5 = FileInputStream(file).use { DigestUtils.md5Hex(it) }
            }
            // On versions up to P, currentMd5 still equals md5, so this branch is always taken
            // there.
            if (md5 == currentMd5) {
                Log.d(TAG, "下载完成到$file")
                mHandler.post {
                    downloadListener?.onFinish(file.absolutePath)
                }
            } else {
                Log.e(TAG, "md5不匹配，希望$md5， 但是$currentMd5")
                mHandler.post {
                    downloadListener?.onFail("MD5不匹配")
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "下载失败", e)
            mHandler.post {
                downloadListener?.onFail("下载失败" + e.localizedMessage)
            }
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            try {
                `is`.close()
            } catch (e: IOException) {
                Log.e(TAG, "any error", e)
            }

            try {
                if (os != null) {
                    os.close()
                }
            } catch (e: IOException) {
                Log.e(TAG, "any error", e)
            }

        }
    }

    override fun dismiss() {
        super.dismiss()
        // Pending posts are removed so no listener callback touches the views after dismissal.
        // shutdown rejects new tasks but does not stop a write already running.
        mHandler.removeCallbacksAndMessages(null)
        callbackExecutor.shutdown()
    }
}
