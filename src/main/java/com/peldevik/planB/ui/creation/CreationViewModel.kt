/*
 * Holds a fixed text value, set when the view model is built, and exposes it to observers only as
 * read-only LiveData.
 */
package com.peldevik.planB.ui.creation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CreationViewModel : ViewModel() {

    private val mText: MutableLiveData<String> = MutableLiveData()

    init {
        mText.value = "This is dashboard fragment"
    }

    val text: LiveData<String>
        get() = mText
}
