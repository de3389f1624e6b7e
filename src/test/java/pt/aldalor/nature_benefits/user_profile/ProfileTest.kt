package pt.aldalor.nature_benefits.user_profile

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.nature_benefits.AppTest
import pt.aldalor.nature_benefits.BuildConfig
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.lists.small_rows_list.ListFragment
import pt.aldalor.nature_benefits.main_menu.MainMenu
import pt.aldalor.nature_benefits.map.SimpleMap
import pt.aldalor.nature_benefits.photos.gallery.ImageGrid

/** Register, login, social sign-in and the profile, from the toolbar's user image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest : AppTest() {

    /** Taps the toolbar's user image; the register form or the profile. */
    fun openProfile(main: MainActivity): View {
        main.findViewById<View>(R.id.userimage).performClick()
        // The view is awaited too, because the fragment can be on top before it has inflated.
        until { top(main) is UserRegistry && top(main).view != null }
        return top(main).view!!
    }

    /** The profile once it shows (after a login the fragment lays itself out again). */
    fun profile(main: MainActivity): View {
        // The capture counter exists only in the profile layout, not the register form, so its
        // presence means the profile is showing.
        until { top(main).view?.findViewById<View>(R.id.capture_number) != null }
        return top(main).view!!
    }

    /** The register screen's login link; the login screen. */
    fun openLogin(main: MainActivity): View {
        openProfile(main).findViewById<View>(R.id.login_text).performClick()
        // The register screen's login link replaces the top fragment with UserLogin.
        until { top(main) is UserLogin }
        return top(main).view!!
    }

    fun submitLogin(l: View, email: String, password: String) {
        l.findViewById<EditText>(R.id.form_email).setText(email)
        l.findViewById<EditText>(R.id.form_password).setText(password)
        l.findViewById<View>(R.id.submit).performClick()
    }

    fun error(v: View) = v.findViewById<TextView>(R.id.error).text.toString()

    fun s(id: Int) = app.getString(id)

    fun fill(v: View, name: String, email: String, password: String, policy: Boolean) {
        v.findViewById<EditText>(R.id.form_username).setText(name)
        v.findViewById<EditText>(R.id.form_email).setText(email)
        v.findViewById<EditText>(R.id.form_password).setText(password)
        v.findViewById<CheckBox>(R.id.private_policy_checkbox).isChecked = policy
        // Everything is filled before submit, so each call tests one full submission and its
        // error.
        v.findViewById<View>(R.id.submit).performClick()
        settle()
    }

    fun offline(run: () -> Unit) {
        // The active network is saved, set to null while run executes, then restored.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        run()
        shadowOf(cm).setActiveNetworkInfo(network)
    }

    /**
     * True only while a progress dialog is still showing, so a finished or refused request must
     * have closed it.
     */
    fun loading() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    /** Taps a social button; the privacy-policy popup must be accepted; returns the sign-in started. */
    fun socialSignIn(main: MainActivity, v: View, button: Int): Intent {
        v.findViewById<View>(button).performClick()
        settle()
        val popup = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // The policy shown is the first info item of the second theme in the build's theme list,
        // read from the local database.
        val policy = db.getInfoItemsFiltered("category", BuildConfig.THEMES_ARRAY_NOT_PARSED[1], -1, "createdOn", false)[0]
        // The popup's WebView must have been loaded with that policy's HTML.
        assertTrue(shadowOf(popup.findViewById<WebView>(R.id.text)).lastLoadDataWithBaseURL.data.contains(policy.html!!))
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Accepting the popup starts the sign-in for a result; that intent is returned so a result
        // can be fed back to it.
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /**
     * Exact match on Email; null when no user has it.
     */
    fun userByEmail(email: String) = server.data.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it.get("Email").asString == email }

    @Test
    fun registerCreatesTheAccountLogsInAndShowsTheProfile() {
        val main = openMain()
        val v = openProfile(main)
        // The toolbar is hidden while the register form shows and comes back once logged in.
        assertEquals(View.GONE, main.findViewById<View>(R.id.toolbar).visibility)
        v.findViewById<View>(R.id.privacy_policy).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(v.findViewById<CheckBox>(R.id.private_policy_checkbox).isChecked)
        v.findViewById<EditText>(R.id.form_username).setText("Ana Lopes")
        v.findViewById<EditText>(R.id.form_email).setText("ana@example.org")
        v.findViewById<EditText>(R.id.form_password).setText("segredo1")
        v.findViewById<View>(R.id.submit).performClick()

        val p = profile(main)
        assertEquals(s(R.string.login_registado), ShadowToast.getTextOfLatestToast())
        // The stored UserId must be the User_ID the server gave the new account.
        assertEquals(userByEmail("ana@example.org")!!.get("User_ID").asInt, app.preferences.getInt("UserId", -1))
        assertEquals("Ana Lopes", app.preferences.getString("Username", ""))
        // A new account starts with zero captures.
        assertEquals("0", p.findViewById<TextView>(R.id.capture_number).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.toolbar).visibility)
    }

    @Test
    fun registerChecksEachRuleAndRefusesAUsedEmail() {
        val main = openMain()
        val v = openProfile(main)
        // Each submission breaks one rule in turn: a domain with no dot, a five-character
        // password, the policy unticked, then a two-letter name.
        fill(v, "Ana", "ana@example", "segredo1", true)
        assertEquals(s(R.string.invalid_email), error(v))
        fill(v, "Ana", "ana@example.org", "12345", true)
        assertEquals(s(R.string.password_minimum), error(v))
        fill(v, "Ana", "ana@example.org", "123456", false)
        assertEquals(s(R.string.error_private_policy), error(v))
        fill(v, "An", "ana@example.org", "123456", true)
        assertEquals(s(R.string.name_minimum), error(v))
        // All fields valid but no network gives the no-internet error.
        offline { fill(v, "Ana", "ana@example.org", "123456", true) }
        assertEquals(s(R.string.no_internet), error(v))
        // The email differs from the seed user's only in case and is still refused, so the check
        // ignores case.
        fill(v, "Ana", "Maria@example.org", "123456", true)
        until { error(v) == s(R.string.email_already_exists) }
        assertEquals(-1, app.preferences.getInt("UserId", -1))
        assertFalse(loading())
        // Nothing was stored or created: no UserId, no spinner, still one user on the server.
        assertEquals(1, server.data.getAsJsonArray("users").size())
    }

    @Test
    fun loginFromTheRegisterScreenReturnsToTheProfile() {
        val main = openMain()
        submitLogin(openLogin(main), "maria@example.org", "natureza1")

        val p = profile(main)
        assertTrue(top(main) is UserRegistry)
        assertEquals(s(R.string.login_efetuado), ShadowToast.getTextOfLatestToast())
        // The seed user's id is 1 and it has five captures.
        assertEquals(1, app.preferences.getInt("UserId", -1))
        assertEquals("5", p.findViewById<TextView>(R.id.capture_number).text.toString())
        // The password must never appear in the log.
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("natureza1") })
    }

    @Test
    fun loginRefusesAWrongPasswordAndAnUnknownEmail() {
        val main = openMain()
        val l = openLogin(main)
        // Each attempt waits for the error view to become visible, then checks its text and that
        // the spinner has closed.
        fun login(email: String, password: String, message: Int) {
            submitLogin(l, email, password)
            until { l.findViewById<TextView>(R.id.error).visibility == View.VISIBLE }
            assertEquals(s(message), error(l))
            assertFalse(loading())
        }
        login("maria@example.org", "natureza2", R.string.invalid_password)
        // An unknown email gets a different message from a wrong password.
        login("rui@example.org", "natureza1", R.string.dados_invalidos)
        login("maria@example", "natureza1", R.string.invalid_email)
        assertEquals(-1, app.preferences.getInt("UserId", -1))
        assertTrue(top(main) is UserLogin)
    }

    @Test
    fun forgotPasswordRefusesAnInvalidOrUnknownEmailAndSendsToAKnownOne() {
        val main = openMain()
        openLogin(main).findViewById<View>(R.id.forgot_password).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        fun send(email: String, message: Int) {
            // The toast is reset so the wait sees only this attempt's message.
            ShadowToast.reset()
            dialog.findViewById<EditText>(R.id.edit_text).setText(email)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            until { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(s(message), ShadowToast.getTextOfLatestToast())
        }
        send("maria@", R.string.invalid_email)
        send("rui@example.org", R.string.forgot_password_no_account)
        // The dialog stays open after a refused email.
        assertTrue(dialog.isShowing)
        // Spaces around the address are accepted, and only success closes the dialog.
        send(" maria@example.org ", R.string.forgot_password_success)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun googleSignInAfterThePolicyLogsInThroughTheServer() {
        val main = openMain()
        val signIn = socialSignIn(main, openProfile(main), R.id.google_login)
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                Intent().putExtra(GoogleSignInAccount.EXTRA, GoogleSignInAccount("Rui Costa", "rui@example.org", null)))

        profile(main)
        val user = userByEmail("rui@example.org")!!
        // Google sign-ins are stored with the login type "google+".
        assertEquals("google+", user.get("Login_Type").asString)
        assertEquals(user.get("User_ID").asInt, app.preferences.getInt("UserId", -1))
        assertEquals("Rui Costa", app.preferences.getString("Username", ""))
    }

    @Test
    fun googleSignInWithoutANameLogsIn() {
        val main = openMain()
        val signIn = socialSignIn(main, openProfile(main), R.id.google_login)
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                Intent().putExtra(GoogleSignInAccount.EXTRA, GoogleSignInAccount(null, "rui@example.org", null)))

        // Without a name there is no username to check, so the test waits on the UserId alone.
        until { app.preferences.getInt("UserId", -1) != -1 }
        assertEquals(userByEmail("rui@example.org")!!.get("User_ID").asInt, app.preferences.getInt("UserId", -1))
    }

    @Test
    fun facebookSignInAfterThePolicyLogsInThroughTheServer() {
        val main = openMain()
        val signIn = socialSignIn(main, openProfile(main), R.id.fb_login)
        // An account that shares no email signs in as id@facebook.com.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(AccessToken.EXTRA, AccessToken("77", "Rui Fb", null)))

        profile(main)
        val user = userByEmail("77@facebook.com")!!
        assertEquals("facebook", user.get("Login_Type").asString)
        assertEquals(user.get("User_ID").asInt, app.preferences.getInt("UserId", -1))
    }

    @Test
    fun policyCloseAndSignInCancelsLeaveTheScreenUsable() {
        val main = openMain()
        val v = openProfile(main)
        v.findViewById<View>(R.id.google_login).performClick()
        settle()
        // Closing the policy popup instead of accepting it starts no sign-in.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.close_bt).performClick()
        settle()
        assertNull(shadowOf(main).nextStartedActivityForResult)

        for (button in listOf(R.id.google_login, R.id.fb_login)) {
            // A cancelled result from either provider must close the spinner and leave no toast
            // and no login.
            shadowOf(main).receiveResult(socialSignIn(main, v, button), Activity.RESULT_CANCELED, null)
            settle()
            assertFalse(loading())
        }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(-1, app.preferences.getInt("UserId", -1))
        // The register form still validates after the cancels.
        fill(v, "Ana", "ana@example", "segredo1", true)
        assertEquals(s(R.string.invalid_email), error(v))
    }

    @Test
    fun profileShowsCountsTabsAndTheGalleryPopup() {
        val main = openMain()
        loginSeedUser()
        val p = openProfile(main)
        // The seed user has five captures of five different species.
        assertEquals(listOf("5", "5"), listOf(R.id.capture_number, R.id.species_number).map { p.findViewById<TextView>(it).text.toString() })
        val pages = top(main).childFragmentManager.fragments
        // The list page holds one row per capture.
        assertEquals(5, (pages.first { it is ListFragment } as ListFragment).listAdapter.count)
        assertTrue(pages.first { it is SimpleMap }.view != null)
        p.findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        settle()

        val grid = pages.first { it is ImageGrid }.view!!.findViewById<GridView>(R.id.gridview)
        assertEquals(5, grid.adapter.count)
        // Tapping the first photo opens the card with the species, its scientific name and a
        // change button.
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        val card = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(texts(card).containsAll(listOf("White stork", "Ciconia ciconia", s(R.string.change))))

        // A point with no image stored says so
        val point = grid.adapter.getItem(1) as InterestPoint
        // Removes every stored image of the second point, so tapping it has no picture to show.
        db.imageInterestPointsDao.delete(db.imageInterestPointsDao.queryForEq("interestPoint_id", point.id))
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        // A point with no stored image gives the generic error toast.
        assertEquals(s(R.string.error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshSyncsTheUsersPoints() {
        val main = openMain()
        loginSeedUser()
        val p = openProfile(main)
        // Point 406 is a second white stork for user 1, so the capture count rises to 6 while the
        // species count stays 5.
        server.put("points", JsonParser().parse("""{"ID":406,"APPROVED":true,"USERID":1,"OPT2":"203","OPT1":"2025-07-01",
            "LATITUDE":"38.76","LONGITUDE":"-9.09","CREATED_ON":"2025-07-01T10:00:00","LAST_UPDATE_ON":"2025-07-01T10:00:00",
            "TITLE":{"pt":"Cegonha-branca","en":"White stork"},"IMAGES":[{"ID":4061,"SOURCE_LINK":"x"}]}""").asJsonObject)
        // The offline tap is refused with a toast and syncs nothing.
        offline { p.findViewById<View>(R.id.refresh).performClick() }
        assertEquals(s(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        p.findViewById<View>(R.id.refresh).performClick()

        // a second capture of the same species
        until { p.findViewById<TextView>(R.id.capture_number).text == "6" }
        assertEquals("5", p.findViewById<TextView>(R.id.species_number).text.toString())
        val pages = top(main).childFragmentManager.fragments
        assertEquals(6, (pages.first { it is ListFragment } as ListFragment).listAdapter.count)
    }

    /**
     * Writes a 64×64 PNG of one solid colour to the cache dir, named after the colour's int value.
     */
    fun png(color: Int) = java.io.File(app.cacheDir, "$color.png").also { f ->
        val b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        b.eraseColor(color)
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The colour at the middle of what the image view shows. */
    fun shown(v: ImageView): Int {
        // The drawable is drawn into a 40×40 bitmap and the centre pixel is sampled.
        val b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        v.drawable.setBounds(0, 0, 40, 40)
        v.drawable.draw(Canvas(b))
        // Setting the low four bits of each RGB channel absorbs small scaling and compression
        // errors: Color.RED 0xFFFF0000 becomes 0xFFFF0F0F, and so does any red within 15 of each
        // channel.
        return b.getPixel(20, 20) or 0x0f0f0f
    }

    @Test
    fun changePhotoFromTheGalleryOrTheCameraUploadsAndShowsIt() {
        val main = openMain()
        loginSeedUser()
        val p = openProfile(main)
        // Menu item 0 is the camera and item 1 the gallery.
        fun pick(item: Int) {
            p.findViewById<View>(R.id.browse_photo).performClick()
            val menu = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
            menu.performItemClick(menu.getChildAt(item), item, item.toLong())
            settle()
        }
        fun uploaded(color: Int) {
            until { ShadowToast.getTextOfLatestToast() == s(R.string.photo_updated) }
            ShadowToast.reset()
            // The preference must hold the same picture reference the server stored for the user.
            assertEquals(userByEmail("maria@example.org")!!.get("Picture").asString, app.preferences.getString("ProfilePicture", ""))
            until { shown(p.findViewById(R.id.userphoto)) == color or 0x0f0f0f }
        }
        // The device asks for the permissions first
        pick(1)
        // The first pick only requests permissions; the gallery starts after the result is
        // delivered.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An all-zero result array means every permission was granted, since PERMISSION_GRANTED is
        // 0.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val gallery = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, gallery.action)
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(Color.RED))))
        uploaded(Color.RED)

        // The camera app writes where it is asked to
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Camera" } })
        pick(0)
        val camera = shadowOf(main).nextStartedActivityForResult.intent
        // The red-free blue PNG is served at the EXTRA_OUTPUT URI the app gave the camera, as if
        // the camera had written it there.
        shadowOf(app.contentResolver).registerInputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), png(Color.BLUE).inputStream())
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        uploaded(Color.BLUE)

        main.onBackPressed()
        // Back on the main screen the toolbar's user image shows the new blue photo.
        until { shown(main.findViewById(R.id.userimage)) == Color.BLUE or 0x0f0f0f }
    }

    @Test
    fun logoutClearsTheUserAndReturns() {
        val main = openMain()
        loginSeedUser()
        val refresh = openProfile(main).findViewById<View>(R.id.refresh)
        // Waits for the profile's own refresh to finish so a leftover animation cannot pass the
        // last check.
        until { refresh.animation == null }
        val logo = main.findViewById<ImageView>(R.id.iconLogo)
        // On the profile the logo acts as the logout button.
        logo.performClick()
        settle()

        assertEquals(s(R.string.logout_efetuado), ShadowToast.getTextOfLatestToast())
        assertTrue(top(main) is MainMenu)
        assertEquals(-1, app.preferences.getInt("UserId", -1))
        assertEquals("", app.preferences.getString("Username", ""))
        // Back home the logo is no logout button any more
        assertNull(logo.drawable)
        // At home the logo has no drawable, and performClick returns false because no click
        // listener is set.
        assertFalse(logo.performClick())
        assertNotEquals(View.GONE, main.findViewById<View>(R.id.bottom_navigation).visibility)
        // The closed profile no longer takes the refresh broadcast
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("nature"))
        settle()
        assertNull(refresh.animation)
    }
}
