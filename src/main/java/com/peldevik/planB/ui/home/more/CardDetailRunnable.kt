/*
 * Applies a card-detail response to the fragment owned by `callback`. First it switches the
 * fragment's detail panels and shows the detail at `anchor`. If the response carries data, it also
 * shows a line naming how many cards of which kind were added. It then queues a block on `anchor`
 * that updates that colour's count label and percentage, or hands custom cards to
 * `callback.showCus`, and posts a `RefreshEvent` on the default EventBus. All views and counts
 * touched here belong to `callback.fragment`, so each one is skipped when it is null.
 */
package com.peldevik.planB.ui.home.more

import android.view.View
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.AbsHomeFragment
import org.greenrobot.eventbus.EventBus

/**
 * `anchor` is both the view passed to `showCardDetail` and the view that queues the counter block.
 * `body.data` decides whether anything past the panel switch happens.
 */
class CardDetailRunnable(
    private val anchor: View,
    private val callback: InfoCardFragmentLoadMoreInfoCallback,
    private val body: CardDetailShowResponse
) : Runnable {
    /**
     * The panel switch and `showCardDetail` run even when `data` is null. Only the added-info
     * text, the counters and the refresh event depend on it.
     */
    override fun run() {
        callback.fragment.detailView?.visibility = View.VISIBLE
        callback.fragment.detailShowView?.visibility = View.GONE
        callback.fragment.showCardDetail(anchor)
        val data = body.data
        if (data != null) {
            // This is skipped if the fragment has no view or no such `TextView`. A card with no
            // entry in `readableCardNameMap` concatenates as the word null in the text.
            callback.fragment.view?.findViewById<TextView>(R.id.tv_show_card_add_info)
                ?.apply {
                    visibility = View.VISIBLE
                    text = "增加了${data.num}张" +
                            callback.fragment.readableCardNameMap[data.card] +
                            "色卡"
                }
            // Update the counters of the card colour that was added once the view is laid out
            anchor.post(object : Runnable {
                // The participator's counts are also read when this block runs, so each label
                // shows the participator's value at that moment plus `data.num`.
                override fun run() {
                    // Read when the posted block runs, not when this runnable was built. The added
                    // cards count too, and an empty pool counts as 1 so that every share reads 0%.
                    val total: Int = (callback.fragment.getTotalCardNumber() + data.num).coerceAtLeast(1)
                    // Each colour key drives one count label and one percentage view, and
                    // `"reset"` drives the gray pair. `"custom1"` to `"custom5"` go to
                    // `callback.showCus` with no label or percentage set here. Any other card
                    // value matches no branch and changes nothing.
                    when (data.card) {
                        "red" -> {
                            // The count is the added `num` plus `participator.cardRed`, or `num`
                            // alone when `participator` is null. For example, `num` 2 with
                            // `cardRed` 3 shows "(5)", and with a total of 20 the percentage line
                            // shows 25%.
                            callback.fragment.redCardNumberTextView?.text =
                                "红色卡牌\n(" + (data.num + (callback.fragment.participator?.cardRed
                                    ?: 0)) + ")"
                            // The percentage uses the same count as the label over the total,
                            // and "%.0f%%" rounds it to a whole number. For example, 5 of 15
                            // shows "33%".
                            callback.fragment.redProbabilityTextView?.text = String.format(
                                "%.0f%%",
                                (data.num + (callback.fragment.participator?.cardRed ?: 0)) / total.toFloat() * 100
                            )
                        }

                        "yellow" -> {
                            // This uses the same count and percentage rule as red, with
                            // `cardYellow`.
                            callback.fragment.yellowCardNumberTextView?.text =
                                "黄色卡牌\n(" + (data.num + (callback.fragment.participator?.cardYellow
                                    ?: 0)) + ")"
                            callback.fragment.yellowProbabilityTextView?.text = String.format(
                                "%.0f%%",
                                (data.num + (callback.fragment.participator?.cardYellow
                                    ?: 0)) / total.toFloat() * 100
                            )
                        }

                        "blue" -> {
                            // This uses the same rule with `cardBlue`.
                            callback.fragment.blueCardNumberTextView?.text =
                                "蓝色卡牌\n(" + (data.num + (callback.fragment.participator?.cardBlue
                                    ?: 0)) + ")"
                            callback.fragment.blueProbabilityTextView?.text = String.format(
                                "%.0f%%",
                                (data.num + (callback.fragment.participator?.cardBlue
                                    ?: 0)) / total.toFloat() * 100
                            )
                        }

                        "green" -> {
                            // This uses the same rule with `cardGreen`.
                            callback.fragment.greenCardNumberTextView?.text =
                                "绿色卡牌\n(" + (data.num + (callback.fragment.participator?.cardGreen
                                    ?: 0)) + ")"
                            callback.fragment.greenProbabilityTextView?.text = String.format(
                                "%.0f%%",
                                (data.num + (callback.fragment.participator?.cardGreen
                                    ?: 0)) / total.toFloat() * 100
                            )
                        }

                        "purple" -> {
                            // This uses the same rule with `cardPurple`.
                            callback.fragment.purpleCardNumberTextView?.text =
                                "紫色卡牌\n(" + (data.num + (callback.fragment.participator?.cardPurple
                                    ?: 0)) + ")"
                            callback.fragment.purpleProbabilityTextView?.text = String.format(
                                "%.0f%%",
                                (data.num + (callback.fragment.participator?.cardPurple
                                    ?: 0)) / total.toFloat() * 100
                            )
                        }

                        "black" -> {
                            // This uses the same rule with `cardBlack`.
                            callback.fragment.blackCardNumberTextView?.text =
                                "黑色卡牌\n(" + (data.num + (callback.fragment.participator?.cardBlack
                                    ?: 0)) + ")"
                            callback.fragment.blackProbabilityTextView?.text = String.format(
                                "%.0f%%",
                                (data.num + (callback.fragment.participator?.cardBlack
                                    ?: 0)) / total.toFloat() * 100
                            )
                        }

                        "reset" -> {
                            // The `"reset"` card is counted from `cardReset` but written to the
                            // gray views.
                            callback.fragment.grayCardNumberTextView?.text =
                                "灰色卡牌\n(" + (data.num + (callback.fragment.participator?.cardReset
                                    ?: 0)) + ")"
                            callback.fragment.grayProbabilityTextView?.text = String.format(
                                "%.0f%%",
                                (data.num + (callback.fragment.participator?.cardReset
                                    ?: 0)) / total.toFloat() * 100
                            )
                        }

                        in arrayOf(
                            "custom1",
                            "custom2",
                            "custom3",
                            "custom4",
                            "custom5"
                        ) -> callback.showCus(data.card, data.num)
                    }
                }
            })
            // This is sent only when `data` is non-null. It is sent right after the counter block
            // is queued on `anchor`, without waiting for that block to run.
            EventBus.getDefault().post(AbsHomeFragment.RefreshEvent())
        }
    }

}
