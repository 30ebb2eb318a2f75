/*
 * Supplies the two pages of the plan detail screen. Page 0 is an info fragment whose kind depends
 * on the plan's type, and page 1 is a change record fragment; both are given only the plan id. Tab
 * titles come from TAB_TITLES, indexed by the same position, so that array must hold at least
 * getCount entries.
 */
package com.peldevik.planB.ui.home.more

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.peldevik.planB.R
import com.peldevik.planB.ui.home.BasePlanModel

/*
 * Holds the string resources for the tab titles, in page order.
 */
internal val TAB_TITLES = arrayOf(
    R.string.tab_text_1,
    R.string.tab_text_2
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(
    private val context: Context,
    fm: FragmentManager,
    private val participator: BasePlanModel) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        if (position == 0) {
            // Only a planType equal to "1" selects InfoCardFragment; every other value selects
            // InfoTimeFragment.
            if (participator.planType == "1") {
                return InfoCardFragment.newInstance(participator.planId)
            } else {
                return InfoTimeFragment.newInstance(participator.planId)
            }
        } else {
            return ChangeRecordFragment.newInstance(participator.planId)
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Position 0 or 1 maps to tab_text_1 or tab_text_2.
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        // Show 2 total pages.
        return 2
    }
}
