/*
 * Displays a share code received through the intent and lets the user copy it to the clipboard,
 * after which it goes on to MainActivity. start stores the code under the extra key that onCreate
 * reads. onCreate must run before the copy click so that shareCode and the clipboard manager are
 * set.
 */
package com.peldevik.planB.ui.plan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class SharePlanNumberActivity : AbsBaseActivity(), View.OnClickListener {

    private var shareCode = ""
    private var cm: ClipboardManager? = null

    companion object {
        private const val TAG = "SharePlanNumberActivity"

        fun start(context: Context, shareCode: String) {
            val starter = Intent(context, SharePlanNumberActivity::class.java)
            starter.putExtra("extra_card_create_share_code", shareCode)
            context.startActivity(starter)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_share_plan_number
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "分享码"

        cm = ContextCompat.getSystemService(applicationContext, ClipboardManager::class.java)

        // A missing extra leaves an empty code, and that empty code is what gets shown and copied.
        shareCode = intent.getStringExtra("extra_card_create_share_code") ?: ""
        val codeTv: TextView = findViewById(R.id.tv_share_code)
        codeTv.text = shareCode
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_copy_number -> {
                val clip = ClipData.newPlainText("share-code", shareCode)
                // Nothing is copied if the clipboard service was not obtained, but the toast and
                // the navigation still happen.
                cm?.setPrimaryClip(clip)

                Toast.makeText(this, "复制成功，快去分享吧", Toast.LENGTH_LONG).show()

                MainActivity.start(this@SharePlanNumberActivity)
            }
        }
    }
}
