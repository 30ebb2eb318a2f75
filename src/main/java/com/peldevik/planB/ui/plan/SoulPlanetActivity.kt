/*
 * Runs a 45-second screen that shows a cloud of planets labelled with random codes, reads random
 * codes aloud, and then hands off to CodeShowActivity. onCreate starts the countdown, fills
 * SoulPlanetsView through SoulPlanetsAdapter, and sets up text-to-speech. Once the Chinese voice
 * is available, mHandler posts this activity as a Runnable and run speaks a fresh code. The length
 * of planCode decides four- or five-digit codes for both the planets and the speech. onDestroy
 * ends the loop by clearing mHandler, cancelling the timer and shutting down the speech engine.
 */
package com.peldevik.planB.ui.plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.view.ViewGroup

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.plan.forget.CodeShowActivity

import java.util.Locale
import java.util.Random

import me.haowen.soulplanet.adapter.PlanetAdapter
import me.haowen.soulplanet.utils.SizeUtils
import me.haowen.soulplanet.view.PlanetView
import me.haowen.soulplanet.view.SoulPlanetsView

class SoulPlanetActivity : AbsBaseActivity(), Runnable {

    companion object {

        private const val TAG = "SoulPlanetActivity"

        /**
         * Packs the arguments as extras that onCreate and the timer's onFinish read back under the
         * same keys, so a key renamed here must be renamed there too.
         */
        fun start(context: Context, lockAgain: Boolean, shareCode: String?, planCode: String?, planId: String?) {
            val intent = Intent(context, SoulPlanetActivity::class.java)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("plan_code", planCode)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }
    }

    private var textToSpeech: TextToSpeech? = null

    private val countDownTime = 45L * 1000
    private var timer: CountDownTimer? = null
    /**
     * Title template taking the whole seconds left, padded to two digits.
     */
    private val countDownFormat = "倒计时剩余%02d秒"

    /**
     * Only its length is used: four characters or fewer gives four-digit codes, more gives five.
     */
    private var planCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar!!
        // Set before the timer starts so the bar shows 45 at once; ticks floor the remaining
        // milliseconds, so 44999 shows as 44.
        actionBar.title = countDownFormat.format((countDownTime / 1000).toInt())

        // A missing extra falls back to a four-character code, which means four-digit output.
        planCode = intent.getStringExtra("plan_code") ?: "1234"
        val shareCode = intent.getStringExtra("share_code") ?: ""
        timer = object : CountDownTimer(countDownTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                actionBar.title = countDownFormat.format((millisUntilFinished / 1000).toInt())
            }

            override fun onFinish() {
                // Cleared so the cancel in onDestroy, reached through finish below, is skipped for
                // a timer that already ended.
                timer = null
                // Passes the constant 3 and forwards the received extras unchanged.
                CodeShowActivity.start(this@SoulPlanetActivity,
                    3,
                    intent.getBooleanExtra("lock_again", false), shareCode, planCode,
                    intent.getStringExtra("plan_id"))
                finish()
            }
        }
        timer!!.start()

        findViewById<SoulPlanetsView>(R.id.soulPlanetView).adapter = SoulPlanetsAdapter(planCode.length)

        textToSpeech = TextToSpeech(this) {
            run {
                if (TextToSpeech.SUCCESS == it) {
                    // The speaking loop starts only if the Chinese locale is available; otherwise
                    // nothing is spoken.
                    val result = textToSpeech?.setLanguage(Locale.CHINA)
                    if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_AVAILABLE) {
                        textToSpeech?.setOnUtteranceProgressListener(object :
                            UtteranceProgressListener() {
                            override fun onDone(utteranceId: String?) {
                                // Each finished utterance schedules run again after 400 ms, so
                                // speech repeats until onDestroy removes the callbacks; onError
                                // schedules nothing, so an error ends the chain.
                                mHandler.postDelayed(this@SoulPlanetActivity, 400)
                            }

                            override fun onError(utteranceId: String?) {
                            }

                            override fun onStart(utteranceId: String?) {
                            }
                        })

                        mHandler.postDelayed(this@SoulPlanetActivity, 400)
                    }
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_soul_planet

    class SoulPlanetsAdapter(private val numberLength: Int) : PlanetAdapter() {
        /**
         * Always 50 planets, positions 0 to 49.
         */
        override fun getCount() = 50

        override fun getView(context: Context, position: Int, parent: ViewGroup): View {
            val planetView = PlanetView(context)
            if (numberLength <= 4) {
                planetView.setSign("%04d".format(Random().nextInt(10000)))
            } else {
                planetView.setSign("%05d".format(Random().nextInt(100000)))
            }

            // only the "最闪耀" stars get a shadow and a colored match label
            var sign = false
            var desc = "描述"
            // Branches are tried in order, so multiples of 12 (0, 12, 24, 36, 48) take 最活跃 first.
            // That leaves 20 and 40 for 最匹配, 33 for 最新人 and only 18 for 最闪耀. Every other position
            // alternates between two colors by parity.
            var starColor = if (position % 2 == 0) 0xFBD8D8 else 0xC1F1F2
            if (position % 12 == 0) {
                sign = false
                desc = "最活跃"
                starColor = 0xFFFFFF
            } else if (position % 20 == 0) {
                desc = "最匹配"
                starColor = 0x58B4AC
            } else if (position % 33 == 0) {
                desc = "最新人"
                starColor = 0x9485D8
            } else if (position % 18 == 0) {
                sign = true
                desc = "最闪耀"
            }

            planetView.setStarColor(starColor)
            planetView.setHasShadow(sign)
            // Match percent is twice the position, from 0% to 98%.
            planetView.setMatch("${position * 2}%", desc)
            planetView.setMatchColor(if (sign) starColor else 0xFFFFFF)
            // Each planet is a fixed 50 by 85 dp with 20 dp top padding, converted to pixels for
            // the screen density.
            val width = SizeUtils.dp2px(context, 50f)
            val height = SizeUtils.dp2px(context, 85f)
            val top = SizeUtils.dp2px(context, 20f)
            planetView.layoutParams = ViewGroup.LayoutParams(width, height)
            planetView.setPadding(0, top, 0, 0)
            return planetView
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        /**
         * Popularity cycles from 0 to 9 with the position.
         */
        override fun getPopularity(position: Int): Int {
            return position % 10
        }

        override fun onThemeColorChanged(view: View, themeColor: Int) {
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending run posts so no speech is started after the activity ends.
        mHandler.removeCallbacksAndMessages(null)

        timer?.cancel()

        textToSpeech?.shutdown()
    }

    private val mHandler = Handler()

    override fun run() {
        val text = genText()
        // QUEUE_FLUSH discards anything still queued; the text doubles as the utterance id passed
        // to onDone.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    private fun genText(): String {
        return if (planCode.length <= 4) {
            // Uses the same length rule as the adapter, so spoken codes have the planets' digit
            // count.
            toComma("%04d".format(Random().nextInt(10000)))
        } else {
            toComma("%05d".format(Random().nextInt(100000)))
        }
    }

    private fun toComma(str: String): String {
        // Appends a full-width comma after each character, then replaces the trailing one with a
        // full-width period: "0427" becomes "0，4，2，7。".
        return StringBuilder().run {
            str.forEach {
                append(it)
                append("，")
            }
            this
        }.apply {
            delete(this.length - 1, this.length)
            append("。")
        }.toString()
    }
}
