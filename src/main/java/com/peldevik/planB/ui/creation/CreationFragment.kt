/*
 * Shows a lock-type picker and three plan-mode cards, then opens the matching plan-creation
 * activity. The three lock panels act as a single-choice selector that writes lockType, and every
 * mode launch passes that value on. A participator who picked the Bluetooth lock goes through
 * checkLock first: it fetches their bound locks, and the activity starts only if one of them is
 * free of a plan. Any other role or lock type starts the activity at once. The tip icons open
 * PlanTipsFragment with four numbered steps for each lock type.
 */
package com.peldevik.planB.ui.creation

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.plan.AbsPlanCreateBaseActivity
import com.peldevik.planB.ui.plan.card.CardModeCreateActivity
import com.peldevik.planB.ui.plan.picture.PlanTipsFragment
import com.peldevik.planB.ui.plan.time.TimeModeCreateActivity
import com.peldevik.planB.ui.plan.time.TimeSimpleModeCreateActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockListResponse
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.RetrofitManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreationFragment : AbsFragment(), View.OnClickListener {

    /**
     * The lock kind currently selected, password until a panel is tapped. It is read on every
     * mode-card click and again inside checkLock's callback when the response arrives.
     */
    private var lockType: Int = AbsPlanCreateBaseActivity.TypeLockPassword
    /**
     * The three selectable panels are kept as fields because each selection tap repaints all of
     * them. They are null until onViewCreated runs.
     */
    private var codePlanView: View? = null
    private var picturePlanView: View? = null
    private var lockPlanView: View? = null

    override fun onAttach(context: Context) {
        // Assigned before delegating to the base class, and later used as the log tag on
        // checkLock's HTTP error path.
        TAG = "CreationFragment"
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_creation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.cv_simple_time_mode).setOnClickListener(this)
        view.findViewById<View>(R.id.cv_card_mode).setOnClickListener(this)
        view.findViewById<View>(R.id.cv_time_mode).setOnClickListener(this)

        view.findViewById<View>(R.id.iv_code_plan_tips).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_picture_plan_tips).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_lock_plan_tips).setOnClickListener(this)

        // Unlike the cards and tip icons, the panels are stored because the selection branches
        // restyle them later.
        codePlanView = view.findViewById(R.id.ll_code_plan)
        codePlanView?.setOnClickListener(this)
        picturePlanView = view.findViewById(R.id.ll_picture_plan)
        picturePlanView?.setOnClickListener(this)
        lockPlanView = view.findViewById(R.id.ll_lock_plan)
        lockPlanView?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cv_simple_time_mode -> {
                // Only a participator with the Bluetooth lock selected needs the server check. For
                // example, a participator with the picture lock selected gets
                // CardModeCreateActivity immediately.
                if (RoleManager.getCurrentUserRole(requireContext()) == USER_ROLE_PARTICIPATOR
                    && lockType == AbsPlanCreateBaseActivity.TypeLockBluetoothLock) {
                    // The codes 0, 1 and 3 are matched in checkLock's callback to start the same
                    // activity this branch would.
                    checkLock(0)
                } else {
                    // If the fragment is detached, activity is null and the click does nothing.
                    TimeSimpleModeCreateActivity.start(activity ?: return, lockType)
                }
            }
            R.id.cv_card_mode -> {
                if (RoleManager.getCurrentUserRole(requireContext()) == USER_ROLE_PARTICIPATOR
                    && lockType == AbsPlanCreateBaseActivity.TypeLockBluetoothLock) {
                    checkLock(1)
                } else {
                    CardModeCreateActivity.start(activity ?: return, lockType)
                }
            }
            R.id.cv_time_mode -> {
                if (RoleManager.getCurrentUserRole(requireContext()) == USER_ROLE_PARTICIPATOR
                    && lockType == AbsPlanCreateBaseActivity.TypeLockBluetoothLock) {
                    checkLock(3)
                } else {
                    TimeModeCreateActivity.start(activity ?: return, lockType)
                }
            }
            R.id.ll_code_plan -> {
                // The chosen panel gets the stroked drawable and the other two get the plain one,
                // so exactly one looks selected. No activity starts here; only lockType changes.
                codePlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_stroke_7d1cc3c8_r10)
                picturePlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_r10)
                lockPlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_r10)
                lockType = AbsPlanCreateBaseActivity.TypeLockPassword
            }
            R.id.ll_picture_plan -> {
                codePlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_r10)
                picturePlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_stroke_7d1cc3c8_r10)
                lockPlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_r10)
                lockType = AbsPlanCreateBaseActivity.TypeLockPicture
            }
            R.id.ll_lock_plan -> {
                codePlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_r10)
                picturePlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_r10)
                lockPlanView?.setBackgroundResource(R.drawable.shape_rectangle_solid_80ebebeb_stroke_7d1cc3c8_r10)
                lockType = AbsPlanCreateBaseActivity.TypeLockBluetoothLock
            }
            R.id.iv_code_plan_tips -> {
                PlanTipsFragment.show(
                    "1.首先需要准备一个密码锁盒或密码锁+钥匙锁扣（4位或5位密码",
                    "2.根据需求创建一个上锁计划（可选“卡牌模式”或“时间模式”），并在“锁详情”界面检查无误后点击“下一步”",
                    "3.在“设置密码”界面中，将系统给出的密码设置成密码锁的密码，然后将想锁的物品或钥匙放入密码锁盒或钥匙锁扣并打乱密码，完成后点击“下一步”，在之后的流程中根据提示，尽可能多的记住屏幕中的数字，以便忘记密码锁的密码",
                    "4.当上锁计划完成后，密码将会再次显示，然后使用密码即可开锁",
                    parentFragmentManager
                )
            }
            R.id.iv_picture_plan_tips -> {
                // The third step is built from two strings joined by a newline so the warning sits
                // on its own line.
                val text = "3.在“拍照”界面中，先在不看到密码锁密码的情况下把密码进行随机设置，然后点击“拍照”键拍下密码后点击“上传”作为密码图片。最后在不看到密码的情况下，将想锁的物品或钥匙放入密码锁盒或钥匙锁扣并打乱密码" +
                        "\n*请确认在图片上传完成，并且加入计划成功后，再打乱密码"
                val notesText = SpannableString(text)
                // Highlight the trailing warning line in red
                notesText.setSpan(ForegroundColorSpan(Color.RED), 100, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The third step is passed as the styled SpannableString instead of a plain string
                // so the red span survives.
                PlanTipsFragment.show(
                    "1.首先需要准备一个密码锁盒或密码锁+钥匙锁扣（4位或5位密码）",
                    "2.根据需求创建一个上锁计划（可选“卡牌模式”或“时间模式”），并在“锁详情”界面检查无误后点击“下一步”",
                    notesText,
                    "4.当上锁计划完成后，将能再次查看所拍摄的密码图片，然后使用密码即可开锁",
                    parentFragmentManager
                )
            }
            R.id.iv_lock_plan_tips -> {
                PlanTipsFragment.show(
                    "1.首先需要准备一个蓝牙锁，并在“我的蓝牙锁”中绑定设备",
                    "2.根据需求创建一个上锁计划（可选“卡牌模式”或“时间模式”），并在“锁详情”界面检查无误后点击“下一步”",
                    "3.在“蓝牙锁”界面中选择蓝牙锁并点击“连接设备”，连接成功后将想锁的物品或钥匙放入蓝牙锁并上锁，完成后点击“上锁完成”",
                    "4.当上锁计划完成后，点击计划中的“开锁”即可连接蓝牙锁开锁",
                    parentFragmentManager
                )
            }
        }
    }

    /**
     * Checks that the current user has a free bound Bluetooth lock before starting the creation
     * activity that planType selects. Every outcome ends in either a launch or a toast.
     */
    private fun checkLock(planType: Int) {
        // The modal dialog stays up for the whole request. Both callbacks close it before anything
        // else runs, and toast through its context, which outlives the fragment's attachment.
        val dialog = ProgressDialog.show(requireContext(), "正在检测", "")
        // A new service instance is built on each call, and nothing is cached across clicks.
        val bluetoothLockService = RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
        // With no logged-in user, the request is still sent, using an empty id.
        val userId = UserManager.user?.userId ?: ""
        bluetoothLockService.lockList(CommonRequest(userId = userId)).enqueue(object : Callback<BleLockListResponse> {
            override fun onResponse(call: Call<BleLockListResponse>, response: Response<BleLockListResponse>) {
                dialog.dismiss()
                // There are three outcomes: a non-2xx HTTP response, a business status other than
                // 0, and status 0, which is the only one that can launch.
                if (response.isSuccessful) {
                    val body = response.body()!!
                    if (body.status == 0) {
                        // A null data list is treated as empty, which leads to the "bind a device"
                        // toast.
                        val data = body.data ?: listOf()
                        // Look for a bound lock that is not yet used by a plan
                        var availableLock: BluetoothLock? = null
                        // Takes the first lock whose planCode is null or blank. For example, with
                        // [A (planCode "x"), B (planCode null)], B is chosen. Only whether one
                        // exists matters; the lock itself is not passed on.
                        for (lock in data) {
                            if (lock.planCode.isNullOrBlank()) {
                                availableLock = lock
                                break
                            }
                        }
                        if (availableLock == null) {
                            Toast.makeText(dialog.context, "请先绑定设备", Toast.LENGTH_LONG).show()
                        } else {
                            // Any planType other than 0, 1 or 3 matches no branch and nothing
                            // happens after the dialog closes.
                            when (planType) {
                                0 -> {
                                    // Returning from onResponse here skips the launch if the
                                    // fragment was detached while the request was pending.
                                    TimeSimpleModeCreateActivity.start(activity ?: return, lockType)
                                }
                                1 -> {
                                    CardModeCreateActivity.start(activity ?: return, lockType)
                                }
                                3 -> {
                                    TimeModeCreateActivity.start(activity ?: return, lockType)
                                }
                            }
                        }
                    } else {
                        // Shows the server's own message with the numeric status appended.
                        Toast.makeText(dialog.context, body.message + " (code ${body.status})", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // This branch handles non-2xx responses, whose body is not read.
                    Log.e(TAG, "onResponse failure ${response.code()}")
                    Toast.makeText(dialog.context, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<BleLockListResponse>, t: Throwable) {
                // Called for network errors or a response that could not be converted. The dialog
                // is closed and the exception text is shown.
                dialog.dismiss()
                Toast.makeText(dialog.context, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String) = CreationFragment().apply {
            // Puts the title into the arguments bundle under "arguments_key_title".
            arguments = Bundle().apply {
                putString("arguments_key_title", title)
            }
        }
    }
}
