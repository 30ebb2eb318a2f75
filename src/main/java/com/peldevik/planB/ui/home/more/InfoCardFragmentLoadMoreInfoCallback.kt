/*
 * Receives the result of the card detail request started by InfoCardFragment.loadMoreInfo and
 * routes it. An HTTP success whose body has status 0 posts a ChangeRecordRefreshEvent on the
 * default EventBus. It then queues a CardDetailRunnable, given the root view, this callback and
 * the response, on the fragment's root view. Other outcomes are logged or shown to the user.
 * showCus rewrites one custom slot's count and share in the fragment, adding a given number to the
 * stored count.
 */
package com.peldevik.planB.ui.home.more

import android.app.ProgressDialog
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the card detail request; dismisses the progress dialog on every outcome
 * and reports errors through a toast, unless the fragment has left its activity by then.
 */
class InfoCardFragmentLoadMoreInfoCallback(
    val fragment: InfoCardFragment,
    private val progressDialog: ProgressDialog
) : Callback<CardDetailShowResponse>{
    /**
     * The dialog is dismissed before the response is examined. Only an HTTP success with status 0
     * triggers the refresh, and a non-zero status shows the server's message with its code.
     */
    override fun onResponse(
        call: Call<CardDetailShowResponse>,
        response: Response<CardDetailShowResponse>
    ) {
        progressDialog.dismiss()
        if (response.isSuccessful){
            val res = response.body() as CardDetailShowResponse
            if (res.status == 0){
                EventBus.getDefault().post(ChangeRecordRefreshEvent())
                // The runnable is queued only while the fragment still has a view, but the refresh
                // event is posted either way.
                fragment.view?.let { view -> view.post(CardDetailRunnable(view, this, res)) }
            }else{
                fragment.activity?.let { Toast.makeText(it,"${res.message} (code ${res.status})",Toast.LENGTH_LONG).show() }

            }
        }else{
            Log.e(AbsInfoFragment.TAG,"onResponse failure ${response.code()}")
            fragment.activity?.let { Toast.makeText(it,"服务器错误 HTTP code ${response.code()}",Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Finds the slot whose customCards entry matches which and shows the stored count plus num:
     * custom2 at 3 with num 2 shows (5). If which matches no enabled card, nothing changes.
     */
    fun showCus(which: String,num: Int){
        for (i in fragment.customCards.indices){
            if (which == fragment.customCards[i].card){
                val textView = fragment.customNumberCardsView[i]
                val numbers = when(fragment.customCards[i].card){
                    "custom1" -> "${fragment.participator?.cardCustom1Name ?: ""}\n(${num + (fragment.participator?.cardCustom1 ?: 0) })"
                    "custom2" ->  "${fragment.participator?.cardCustom2Name ?: ""}\n(${num + (fragment.participator?.cardCustom2 ?: 0)})"
                    "custom3" -> "${fragment.participator?.cardCustom3Name ?: ""}\n(${num + (fragment.participator?.cardCustom3 ?: 0)})"
                    "custom4" -> "${fragment.participator?.cardCustom4Name ?: ""}\n(${num + (fragment.participator?.cardCustom4 ?: 0)})"
                    "custom5" -> "${fragment.participator?.cardCustom5Name ?: ""}\n(${num + (fragment.participator?.cardCustom5 ?: 0)})"
                    else -> ""
                }
                textView.text = numbers
                val total =  (fragment.getTotalCardNumber() + num).coerceAtLeast(1)
                val textView2 = fragment.customProbabilityCardsView[i]
                // The percentage uses the same count as the label over the total with num, e.g.
                // 5 of total 15 gives "33%"; an empty pool counts as 1, so it gives "0%".
                val probability = when(fragment.customCards[i].card){
                    "custom1" -> "${String.format("%.0f%%",(num + (fragment.participator?.cardCustom1 ?: 0)).toFloat() / total * 100 )}"
                    "custom2" ->  "${String.format("%.0f%%",(num + (fragment.participator?.cardCustom2 ?: 0)).toFloat() / total * 100 )}"
                    "custom3" -> "${String.format("%.0f%%",(num + (fragment.participator?.cardCustom3 ?: 0)).toFloat() / total * 100 )}"
                    "custom4" -> "${String.format("%.0f%%",(num + (fragment.participator?.cardCustom4 ?: 0)).toFloat() / total * 100 )}"
                    "custom5" -> "${String.format("%.0f%%",(num + (fragment.participator?.cardCustom5 ?: 0)).toFloat() / total * 100 )}"
                    else -> ""
                }
                textView2.text = probability
            }
        }
    }

    /**
     * Network and conversion failures arrive here. The throwable is logged under the fragment's
     * tag before the dialog closes.
     */
    override fun onFailure(call: Call<CardDetailShowResponse>, t: Throwable) {
        Log.e(AbsInfoFragment.TAG,"onFailure",t)
        progressDialog.dismiss()
        fragment.activity?.let { Toast.makeText(it,"请求失败${t.localizedMessage}",Toast.LENGTH_LONG).show() }
    }

}
