@file:JvmName("CardPickupResultFragmentKt")

package com.peldevik.planB.ui.home

/**
 * Same key strings as those used literally in CardPickupResultFragment.
 */
private const val ARG_PARAM_CARD_DESC = "arg_param_card_desc"
private const val ARG_PARAM_CARD_NAME = "arg_param_card_name"
