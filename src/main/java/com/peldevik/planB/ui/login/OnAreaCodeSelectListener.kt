/*
 * Callback interface for handing a chosen AreaCode to a listener.
 */
package com.peldevik.planB.ui.login

import com.peldevik.planB.ui.login.AreaCodeSelectActivity.AreaCode

interface OnAreaCodeSelectListener {
    fun onAreaCodeSelect(areaCode: AreaCode)
}
