/*
 * Shows the stored last notice in a screen with a fixed title.
 */
package com.peldevik.planB.ui.profile.notice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class NoticeActivity : AbsBaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, NoticeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.let { it.title = "公告" }
        // Reads the last notice, not the current one; when none is saved the text view keeps
        // whatever the layout gives it.
        val notice = NoticeManager.lastNotice(this)
        notice?.let {
            findViewById<TextView>(R.id.tv_notice).text = notice
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_notice
    }

}
