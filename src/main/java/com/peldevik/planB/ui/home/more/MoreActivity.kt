/*
 * Shows a tabbed detail screen for one plan. The plan arrives as a parcelable extra and is handed
 * to SectionsPagerAdapter, which builds the pages, and TabLayout mirrors the ViewPager's pages as
 * tabs. Callers should launch through start so the extra is present; without it the screen shows a
 * short toast and closes at once.
 */
package com.peldevik.planB.ui.home.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.home.BasePlanModel

class MoreActivity : AbsBaseActivity() {
    companion object {
        private const val TAG = "MoreActivity"

        const val EXTRA_DATA = "extra_data"

        /**
         * Stores the plan under EXTRA_DATA, the same key onCreate reads back.
         */
        fun start(context: Context, participator: BasePlanModel) {
            val starter = Intent(context, MoreActivity::class.java)
                .putExtra(EXTRA_DATA, participator)
            context.startActivity(starter)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_more

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "更多"

        val data: BasePlanModel? = intent.getParcelableExtra(
            EXTRA_DATA)

        // A missing extra ends the activity before any view wiring, so the adapter never receives
        // a null plan.
        if (null != data) {
            val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager, data)
            val viewPager: ViewPager = findViewById(R.id.view_pager)
            viewPager.adapter = sectionsPagerAdapter
            val tabs: TabLayout = findViewById(R.id.tabs)
            // Creates one tab per adapter page, each titled by the adapter's getPageTitle.
            tabs.setupWithViewPager(viewPager)
        } else {
            Toast.makeText(this, "未知错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
    }
}
