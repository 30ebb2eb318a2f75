package com.peldevik.planB.ui.login

import android.os.Bundle

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

/**
 * Help for a user who gets no SMS code: what to check, and how to reach the service.
 */
class LoginHelperActivity : AbsBaseActivity() {

    override fun getLayoutId() = R.layout.activity_login_helper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "无法登录"
    }
}
