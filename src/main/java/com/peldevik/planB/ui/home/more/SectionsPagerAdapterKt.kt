/*
 * Holds the string resources for the tab titles, in page order.
 */
@file:JvmName("SectionsPagerAdapterKt")

package com.peldevik.planB.ui.home.more

import com.peldevik.planB.R

internal val TAB_TITLES = arrayOf(
    R.string.tab_text_1,
    R.string.tab_text_2
)
