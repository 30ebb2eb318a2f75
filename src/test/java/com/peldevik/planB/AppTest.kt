package com.peldevik.planB

import android.content.Context
import android.content.Intent
import android.os.Looper

import backend.PlanBServer

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.RetrofitManager

import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The app's host for the tests: the backend replacement on a free loopback port, the app pointed
 * at it, and a fresh process's state (no saved user, no token).
 */
abstract class AppTest {

    lateinit var backend: PlanBServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        // Retrofit picks its Android platform, which delivers callbacks on the main looper as on a
        // device, only under the Android VM's name.
        System.setProperty("java.vm.name", "Dalvik")
        backend = PlanBServer().start(0)
        RetrofitManager.URL = "http://127.0.0.1:${backend.port()}"
        RetrofitManager.IMAGE_URL = RetrofitManager.URL
        // FileProvider keeps each authority's roots in a static cache, but every test gets new
        // app directories: a fresh process would start with an empty cache.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // A fresh process holds no lock listeners or links from an earlier test's screens.
        com.renvetix.blelibrary.WLSAPI.clearWLSCmdListener()
        com.renvetix.blelibrary.utils.BLEUtils.disconnectBLE(app)
        UserManager.context = app
        UserManager.token = ""
        UserManager.user = null
    }

    @After
    fun stopHost() {
        backend.stop()
    }

    /**
     * Runs the main looper, its clock following the real one, until the condition holds;
     * Retrofit's answers arrive from OkHttp's threads.
     */
    fun await(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper, its clock following the real one, for a while: replies that were held
     * back (the backend answers nothing while the test holds its lock) arrive and are handled.
     */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The next activity the app starts of this type (others started before it are passed over), created. */
    fun <T : android.app.Activity> started(type: Class<T>, timeoutMs: Long = 10000): T =
        startedController(type, timeoutMs).get()

    fun <T : android.app.Activity> startedController(type: Class<T>, timeoutMs: Long = 10000): ActivityController<T> {
        var intent: Intent? = null
        await(timeoutMs) {
            val next = shadowOf(app).nextStartedActivity
            if (next?.component?.className == type.name) intent = next
            intent != null
        }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** A call to the backend as another device would make it. */
    fun call(path: String, body: String, token: String = "", userId: String = ""): JsonObject {
        val connection = URL("${RetrofitManager.URL}$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("token", token)
        connection.setRequestProperty("userId", userId)
        connection.outputStream.use { it.write(body.toByteArray()) }
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
    }

    /** Registers a user on the backend as the app does, and returns (token, userInfo). */
    fun register(phone: String, inviteCode: String = ""): Pair<String, JsonObject> {
        call("/api/sms-server/sendSms", """{"phone":"$phone","countryCode":"86","smsType":"1"}""")
        val data = call("/api/user-manage/register",
            """{"phone":"$phone","smsCode":"${backend.lastSmsCode(phone)}","inviteCode":"$inviteCode"}""")
            .getAsJsonObject("data")
        return data.get("token").asString to data.getAsJsonObject("userInfo")
    }

    /** The app as a logged-in user finds it: consent given, token and user saved, started from the launcher. */
    fun <T : android.app.Activity> startLoggedIn(phone: String, role: String = "1", main: Class<T>): T {
        val user = register(phone)
        if (role == "2") changeRole(user, "2")
        return startAs(user, role, main)
    }

    fun changeRole(user: Pair<String, JsonObject>, role: String) {
        call("/api/user-manage/user-change-role", """{"userRole":"$role"}""", user.first, user.second.get("userId").asString)
    }

    fun <T : android.app.Activity> startAs(user: Pair<String, JsonObject>, role: String, main: Class<T>): T =
        startAsController(user, role, main).get()

    fun <T : android.app.Activity> startAsController(user: Pair<String, JsonObject>, role: String, main: Class<T>): ActivityController<T> {
        app.getSharedPreferences("s_PrivacyPolicyAgree", Context.MODE_PRIVATE).edit()
            .putBoolean("k_PrivacyPolicyAgree", true).apply()
        app.getSharedPreferences(UserManager.SHARED_PREFERENCES_USER, Context.MODE_PRIVATE).edit()
            .putString("shared_preferences_user_key_role", role).apply()
        UserManager.token = user.first
        UserManager.user = User(phone = user.second.get("phone").asString, userId = user.second.get("userId").asString)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return startedController(main)
    }
}
