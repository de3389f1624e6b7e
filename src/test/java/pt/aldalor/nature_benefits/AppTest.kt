/*
 * Base class for app tests under Robolectric. Before each test it starts a local back office
 * server, points the backoffice.url property at it and has App rebuild its backend. After each
 * test it stops the server and discards DBHelper's static helper. The waiting helpers run the main
 * looper and drain Needle's background pool together. launch runs the launcher's sync before
 * MainActivity is built, so the database is filled first.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import needle.Needle
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.standin.BackOfficeServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The app as it runs under Robolectric, against the back office stand-in started on this machine
 * for each test (fresh seed data), with helpers to wait for the app's network and database work.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
abstract class AppTest {
    lateinit var server: BackOfficeServer
    val app: App get() = App.instance
    /**
     * Read each time, because stopServer drops the helper.
     */
    val db: DBHelper get() = app.database

    @Before
    fun startServer() {
        server = BackOfficeServer.start(0)
        System.setProperty("backoffice.url", server.url())
        // App made its back office before this test's server existed.
        app.initBackend()
    }

    @After
    fun stopServer() {
        server.stop()
        db.close()
        // The next test's application then opens a new helper.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper, while the network and the background writes go on, until condition holds. */
    fun until(condition: () -> Boolean) {
        // The test fails after 15 seconds without the condition holding.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // settle then lets the writes queued by the last answer finish.
        settle()
    }

    /** Lets the rows queued on Needle's three background threads be written, then runs the main looper. */
    fun settle() {
        // Two rounds: the looper run after the first round may queue more background work, which
        // the second round drains.
        repeat(2) {
            val started = CountDownLatch(3)
            val release = CountDownLatch(1)
            // Three blocking tasks fill the three threads, so once all three have started, every
            // earlier task is done.
            repeat(3) { Needle.onBackgroundThread().execute { started.countDown(); release.await() } }
            assertTrue(started.await(10, TimeUnit.SECONDS))
            release.countDown()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The launcher's sync, as a start runs it; returns the screen it opens next. */
    fun syncFromLauncher(): Intent {
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is polled until the sync starts
        // a screen.
        until { next = shadowOf(loading).nextStartedActivity; next != null }
        return next!!
    }

    /** The app after its launcher's sync, past the tutorial, with no started screen left over. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        syncFromLauncher()
        // Set after the sync and before MainActivity is built, so the tutorial is not opened.
        app.preferences.edit().putBoolean("FIRST_TIME", false).apply()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            settle()
            // Leaves no activity started during the launch for the test to see.
            shadowOf(it.get()).clearNextStartedActivities()
        }
    }

    fun openMain() = launch().get()

    /** The screen on top in MainActivity. */
    fun top(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.main_container)!!

    /** Logs in as the stand-in's seed user (maria@example.org, id 1). */
    fun loginSeedUser() {
        // A marker different from null, because a successful login answers null.
        var answer: Any? = "none"
        val user = com.google.gson.JsonObject()
        user.addProperty("email", "maria@example.org")
        user.addProperty("password", "natureza1")
        user.addProperty("social_network", false)
        app.backOffice.loginUser(object : pt.aldalor.backend.services.Listener<Any> {
            override fun onResponse(response: Any?) {
                answer = response
            }
        }, user)
        until { answer != "none" }
    }

    /** The texts of the visible text views under view, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Writes a picture of the activity's screen to target/screens/name.png. */
    fun picture(activity: Activity, name: String): File {
        // Glide decodes on its own threads: give the images time to arrive.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        // At least 1 pixel each way, because Bitmap.createBitmap rejects a zero size and the
        // window may not be laid out yet.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        // Creates target/screens if it does not exist.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
