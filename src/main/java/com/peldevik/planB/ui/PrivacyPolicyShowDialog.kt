/*
 * Shows an agreement dialog whose text embeds two tappable links, to the user agreement and
 * privacy policy pages under RetrofitManager.URL, each opened with an ACTION_VIEW intent. The host
 * context receives the user's choice through OnAgreementClickListener, which is captured in
 * onAttach. The agree and disagree buttons each dismiss the dialog before reporting true or false.
 */
package com.peldevik.planB.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.peldevik.planB.R
import com.peldevik.planB.web.http.RetrofitManager

class PrivacyPolicyShowDialog : DialogFragment() {

    private var onAgreementClickListener: OnAgreementClickListener? = null

    /**
     * The host context must implement OnAgreementClickListener; otherwise this cast throws
     * ClassCastException when the dialog attaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAgreementClickListener = context as OnAgreementClickListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Without an attached activity the dialog cannot be built, so an IllegalStateException is
        // thrown instead.
        return activity?.let {
            val builder = AlertDialog.Builder(it)

            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.dialog_privacy_policy_show, null)
            view.findViewById<View>(R.id.tv_agree)
                .setOnClickListener {
                    dismiss()
                    if (onAgreementClickListener != null) {
                        onAgreementClickListener!!.onAgreementClick(true)
                    }
                }
            view.findViewById<View>(R.id.tv_disagree)
                .setOnClickListener {
                    dismiss()
                    if (onAgreementClickListener != null) {
                        onAgreementClickListener!!.onAgreementClick(false)
                    }
                }
            val tvContent = view.findViewById<TextView>(R.id.tv_content)
            // LinkMovementMethod is what lets the ClickableSpans below receive taps; without it
            // the links would be drawn in colour but could not be tapped.
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            val ss = SpannableStringBuilder()
            ss.append("请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：为了向你提供临时通讯、内容分享等服务，我们需要收集你的设备信息，操作日志等个人信息。你可以在“设置”中查看、变更、删除个人信息并管理你的授权。你可阅读")
            val s1 = SpannableString("《用户协议》")
            // The span range 0 to 6 covers all six characters of the bracketed link text, so the
            // whole title is tappable.
            s1.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val uri =
                            Uri.parse(RetrofitManager.URL + "/api/sys-manage/user-agreement")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        // super applies the default link style, such as the underline, and then
                        // the text colour is overridden with the fixed value.
                        ds.color = Color.parseColor("#007AFF")
                    }
                }, 0, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            ss.append(s1)
            ss.append("及")
            val s2 = SpannableString("《隐私政策》")
            s2.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val uri =
                        Uri.parse(RetrofitManager.URL + "/api/sys-manage/privacy-policy")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#007AFF")
                }
            }, 0, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            ss.append(s2)
            ss.append("了解详细信息。如你同意，请点击“同意”并开始接受我们的服务。")
            // Hides the highlight that is otherwise drawn behind a link while it is pressed.
            tvContent.highlightColor = Color.TRANSPARENT
            tvContent.text = ss
            builder.setView(view)
            val dialog = builder.create()
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    interface OnAgreementClickListener {
        fun onAgreementClick(agree: Boolean)
    }

}
