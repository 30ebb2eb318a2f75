/*
 * Encodes the invitation URL into a QR code and lets the user save it as a poster image. The URL
 * arrives through arguments in newInstance and is read in onCreate. onViewCreated encodes it into
 * a 480×480 bitmap, keeps it in qrBitmap, and shows it in iv_qr_code. Tapping save_to_album either
 * asks for storage permission with request code 1 or calls generateAlbumPhoto directly; a granted
 * result also ends in that call. generateAlbumPhoto paints text, the QR code and an icon onto a
 * background drawable, writes the result to app storage, and registers it in the media gallery.
 */
package com.peldevik.planB.ui.profile.award

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.peldevik.planB.R

import java.io.File
import java.io.FileOutputStream

/**
 * This is the arguments key shared by newInstance, which writes it, and onCreate, which reads it.
 */
private const val ARG_PARAM_QR_CODE = "arg_param_qr_code"

/**
 * A simple [Fragment] subclass.
 * Use the [InvitationQrCodeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InvitationQrCodeFragment : Fragment(), View.OnClickListener {
    private var qrCode: String? = null
    /**
     * This is the encoded QR image. It is reused by generateAlbumPhoto instead of encoding the URL
     * again.
     */
    private var qrBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            qrCode = it.getString(ARG_PARAM_QR_CODE)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invitation_qr_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.save_to_album).setOnClickListener(this)
        // If encoding throws, the exception is swallowed and qrBitmap stays null. The image view
        // is then left empty, and the poster is saved without the QR code, caption or icon block.
        try {
            // 最后两个参数为宽和高
            qrBitmap = BarcodeEncoder().encodeBitmap(qrCode, BarcodeFormat.QR_CODE, 480, 480)
            view.findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(qrBitmap)
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.save_to_album) {
            if (ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1);
            } else {
                generateAlbumPhoto()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked. An empty grantResults array, which happens when the
        // request is cancelled, counts as a denial and shows the error toast.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "无法保存二维码文件", Toast.LENGTH_LONG).show()
        } else {
            generateAlbumPhoto()
        }
    }

    private fun generateAlbumPhoto() {
        val options = BitmapFactory.Options();
        val decodeResource = BitmapFactory.decodeResource(resources, R.drawable.bg_save_album_n, options)
        // Bitmaps decoded from resources are immutable. This mutable ARGB_8888 copy is needed so
        // the Canvas can draw on it, and it is the bitmap that gets saved.
        val config = decodeResource.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(config)
        val width = config.width
        val height = config.height
        val paint = Paint()
        paint.isAntiAlias = true;
        paint.textSize = 42f
        paint.color = Color.WHITE
        // Text is centred with x = (width − text width) / 2. For example, a 750 px wide background
        // and 300 px of text give x = 225. The baseline is the glyph height plus 69, which places
        // the top of the title about 69 px from the top edge.
        canvas.drawText("时·间·管·理·锁", (width - textWidth("时·间·管·理·锁", paint)) / 2f, textHeight("时·间·管·理·锁", paint) + 69f, paint)
        paint.textSize = 36f
        // The baselines use fixed offsets of 213 and 297 px plus each line's height, so the lines
        // stack at fixed positions that suit the background's pixel size.
        canvas.drawText("1.使用微信或浏览器扫码即可下载", (width - textWidth("1.使用微信或浏览器扫码即可下载", paint)) / 2f, textHeight("1.使用微信或浏览器扫码即可下载", paint) + 213f, paint)
        canvas.drawText("2.现在扫码下载即可获得7天VIP体验特权", (width - textWidth("2.现在扫码下载即可获得7天VIP体验特权", paint)) / 2f, textHeight("2.现在扫码下载即可获得7天VIP体验特权", paint) + 297f, paint)

        qrBitmap?.let {
            // The QR code is centred horizontally with its top at y = 400. At 480 px tall, it
            // covers y 400–880, and the caption below it is placed at 920 plus the text height.
            canvas.drawBitmap(it, (width - it.width).toFloat() / 2f, 400f, null)
            paint.textSize = 42f
            canvas.drawText("立即扫码下载", (width - textWidth("立即扫码下载", paint)) / 2f, textHeight("立即扫码下载", paint) + 920f, paint)

            val temp = BitmapFactory.decodeResource(resources, R.drawable.ic_plan_lock_n, options)
            // The icon is centred on the QR code's centre. With a 480 px QR code, y = 240 + 400 −
            // iconHeight / 2 = 640 − iconHeight / 2.
            canvas.drawBitmap(temp, (width - temp.width).toFloat() / 2f, it.height.toFloat() / 2f + 400f - temp.height / 2f, null)
        }

        // 保存图片到相册
        val file = File(activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "invitation_qr_code.jpg")
        // The same fixed file name is used every time, so each save overwrites the previous poster
        // in the app's external pictures directory.
        if (!FileOutputStream(file).use { outputStream -> config.compress(Bitmap.CompressFormat.PNG, 100, outputStream) }
        ) {
            Toast.makeText(activity, "无法保存二维码文件", Toast.LENGTH_LONG).show()
        } else {
            // insertImage adds the saved file to the shared image collection, so it appears in the
            // gallery.
            MediaStore.Images.Media.insertImage(activity?.getContentResolver(),
                    file.absolutePath, "invitation_qr_code.jpg", null);
            Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * getTextBounds returns the tight box around the drawn glyphs, and its width is used here for
     * centring.
     */
    private fun textWidth(text: String, paint: Paint):Int {
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width()
    }

    /**
     * This is the glyph box height from getTextBounds. The drawing code adds it to each fixed top
     * offset to get the text baseline.
     */
    private fun textHeight(text: String, paint: Paint): Int {
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        return bounds.height()
    }

    companion object {
        /**
         * @param qrCode Content encoded into the QR code.
         * @return A new instance of fragment InvitationQrCodeFragment.
         */
        @JvmStatic
        fun newInstance(qrCode: String): InvitationQrCodeFragment {
            // Storing the URL in arguments lets onCreate read it again when the system recreates
            // the fragment.
            return InvitationQrCodeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM_QR_CODE, qrCode)
                }
            }
        }
    }
}
