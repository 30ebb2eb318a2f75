package com.peldevik.planB.ui.home.more

/**
 * Bundle key under which the plan id argument is stored.
 */
private const val ARG_PARAM1 = "plan_id"
