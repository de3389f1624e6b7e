/*
 * Runs BackOffice against a local back office server started fresh for each test, checking both
 * the answers its listeners get and the rows it leaves in DBHelper. Each test sets the server's
 * address in the backoffice.url property before building BackOffice, then fetches a token. The
 * call helper turns a callback into a return value. It runs the main looper until the single
 * answer arrives, then waits until Needle's background pool has finished the writes that answer
 * queued.
 */
package pt.aldalor.backend.services

import android.os.Looper
import com.google.gson.JsonObject
import needle.Needle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.standin.BackOfficeServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * BackOffice and DBHelper as the app uses them, against the back office stand-in on this machine.
 * BackOffice answers on the main looper and writes rows on Needle's background threads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BackOfficeTest.TestBackend::class)
class BackOfficeTest {
    class TestBackend : Backend() {
        /**
         * The application class these tests run under; only its versionCode is fixed here.
         */
        override val versionCode = 1
    }

    private lateinit var server: BackOfficeServer
    private lateinit var app: Backend
    private lateinit var backOffice: BackOffice
    /**
     * Read through app each time, because tearDown drops the helper between tests.
     */
    private val db get() = app.database

    @Before
    fun setUp() {
        server = BackOfficeServer.start(0)
        // Set before BackOffice is constructed two lines below, so that this test's server is the
        // one it talks to.
        System.setProperty("backoffice.url", server.url())
        app = RuntimeEnvironment.getApplication() as Backend
        backOffice = BackOffice(app)
        // A token answer of 0 marks success, so every test starts with a token.
        assertEquals(0, call { backOffice.getToken(it) })
    }

    @After
    fun tearDown() {
        server.stop()
        db.close()
        // Clears DBHelper's static helper so that the next test's application gets a new one.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs a call, waits for its answer and for the rows it queued. */
    private fun call(block: (Listener<Any>) -> Unit): Any? {
        // The listener only appends; single() below then fails if no answer or more than one came.
        val answers = ArrayList<Any?>()
        block(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                answers.add(response)
            }
        })
        until { answers.isNotEmpty() }
        // The pool is three threads in order: once three new tasks all run, the earlier ones are done.
        val started = CountDownLatch(3)
        val release = CountDownLatch(1)
        repeat(3) { Needle.onBackgroundThread().execute { started.countDown(); release.await() } }
        assertTrue(started.await(10, TimeUnit.SECONDS))
        // Frees the three blocking tasks so the pool is idle for the next call.
        release.countDown()
        return answers.single()
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // BackOffice posts its answers on the main looper, which under Robolectric runs queued
            // work only when idled here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        // Booleans and numbers keep their JSON types; anything else is cast to String?, so a value
        // of any other type throws.
        for ((k, v) in pairs) if (v is Boolean) addProperty(k, v) else if (v is Number) addProperty(k, v) else addProperty(k, v as String?)
    }

    private fun login(email: String, password: String) =
        call { backOffice.loginUser(it, json("email" to email, "password" to password, "social_network" to false)) }

    private fun title(id: Int) = db.infoDao.queryForId(id)?.title

    @Test
    fun syncFillsTheDatabaseThenTakesOnlyChangesAndDeletes() {
        // Subcategories are synced first so that the species synced next can be linked to AVES and
        // the others.
        assertNull(call { backOffice.getSubcategories(it, "Categorias", 0, 100) })
        // Ten species in pages of three: four requests.
        assertNull(call { backOffice.getInfos(it, "Categorias", 0, 3) })
        assertEquals(10, db.infoDao.queryForEq("category", "Categorias").size)
        assertEquals("AVES", db.infoDao.queryForId(203).subCategoryItem.title)
        // Only the subcategory-12 species that have an English title, sorted by that title.
        assertEquals(listOf("Common kingfisher", "White stork"), db.getInfoSubEN("Categorias", 12).map { valueOf(it, "Title_EN") })

        assertNull(call { backOffice.getInfos(it, "Notícias", 0, 100) })
        // With a limit of -1 all three rows come, newest created first.
        assertEquals(listOf(103, 102, 101), db.getInfoItemsFiltered("category", "Noticias", -1, "createdOn", false).map { it.id })
        assertEquals("Storks return to the estuary", title(101))

        db.infoDao.deleteById(101)
        server.put("infos", json("ID" to 102, "TITLE" to "Trail opened"))
        server.delete("infos", 103)
        // The unaccented Noticias syncs the same rows as the accented name did.
        assertNull(call { backOffice.getInfos(it, "Noticias", 0, 100) })
        // Only the edit to 102 and the deletion of 103 come back; 101, deleted here but unchanged
        // on the server, stays gone.
        assertNull("unchanged rows are not sent again", title(101))
        assertEquals("Trail opened", title(102))
        assertNull(title(103))
    }

    private fun valueOf(item: InfoItem, name: String) = item.optionsStored.first { it.name == name }.value

    @Test
    fun registerThenLoginWithTheirRefusals() {
        val user = json("Email" to "ana@example.org", "Name" to "Ana", "Password" to "segredo1")
        assertNull(call { backOffice.registerUser(it, user) })
        // Registration stores the new user's id in preferences.
        val id = app.preferences.getInt("UserId", -1)
        assertTrue(id > 1)
        // A second registration with the same email gets the server's error body as a string.
        assertEquals("{\"Message\":\"Email already in use.\"}", call { backOffice.registerUser(it, user) })

        assertEquals("{\"Message\":\"Invalid Password\"}", login("ana@example.org", "errado12"))
        // An unknown email answers not found rather than an error body.
        assertEquals("not found", login("rui@example.org", "segredo1"))
        app.preferences.edit().remove("UserId").apply()
        // Login writes the removed id back, and stores the user's name as well.
        assertNull(login("ana@example.org", "segredo1"))
        assertEquals(id, app.preferences.getInt("UserId", -1))
        assertEquals("Ana", app.preferences.getString("Username", null))
    }

    @Test
    fun aRefusedTokenRequestAnswersWithTheRefusal() {
        server.data.getAsJsonObject("account").addProperty("password", "changed")
        // Removing the token date forces a new token request, which the server refuses because the
        // password was changed.
        app.preferences.edit().remove("MY_TOKEN_DATE").apply()
        assertEquals("{\"error\":\"invalid_grant\"}", call { backOffice.getToken(it) })
    }

    @Test
    fun likePostedCountedAndReadBack() {
        assertNull(call { backOffice.getInfos(it, "Noticias", 0, 100) })
        assertNull(login("maria@example.org", "natureza1"))
        val item = db.infoDao.queryForId(101)

        assertEquals(4, call { backOffice.postItemLike(it, 1, item) })
        assertEquals(4, call { backOffice.postItemLike(it, 1, item) })
        // Not run through call: getUserLikes takes no listener, so until polls the database
        // instead.
        backOffice.getUserLikes(1)
        until { db.userLikesItem(item, 1) }

        assertEquals(3, call { backOffice.postItemDislike(it, 1, item) })
        backOffice.getUserLikes(1)
        until { !db.userLikesItem(item, 1) }
    }

    @Test
    fun captureComesOnTheNextPointsSyncOfItsUserOnly() {
        assertNull(call { backOffice.registerUser(it, json("Email" to "rui@example.org", "Name" to "Rui", "Password" to "segredo1")) })
        val user = app.preferences.getInt("UserId", -1)
        assertNull(call { backOffice.getInterestPoints(it, 0, 100) })
        assertEquals(5, db.getPOIs(-1).size)

        assertNull(call { backOffice.postCapture("AQID", "Lontra", "Eurasian otter", "15-12-2026", 38.7, -9.1, 205, server.url(), it) })
        assertNull(call { backOffice.getInterestPoints(it, 0, 100) })
        // A sync without a user id leaves out the new, unapproved capture.
        assertTrue(db.getPoisFiltered(user).isEmpty())

        assertNull(call { backOffice.getInterestPoints(it, 0, 100, user) })
        val point = db.getPoisFiltered(user).single()
        // The number 205 is stored as the text 205 in option2, and the capture stays unapproved.
        assertEquals(listOf("Eurasian otter", "205", "38.7", false), listOf(point.title, point.option2, point.latitude, point.isApproved))
        // The uploaded image is served under images/, beside the server's api/ path.
        assertTrue(db.lookupFirstImageFor(point).sourceLink.startsWith(server.url().removeSuffix("api/") + "images/"))

        // The image string is empty; the edited fields still reach the point on the next sync for
        // this user.
        assertNull(call { backOffice.updateCapture(point.id, "", "Raposa", "Red fox", "15-12-2026", 39.5, -8.0, 206, server.url(), it) })
        assertNull(call { backOffice.getInterestPoints(it, 0, 100, user) })
        val edited = db.interestPointsDao.queryForId(point.id)
        assertEquals(listOf("Red fox", "206", "39.5"), listOf(edited.title, edited.option2, edited.latitude))
    }
}
