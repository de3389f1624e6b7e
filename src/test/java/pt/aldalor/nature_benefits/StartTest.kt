/*
 * Runs a first start from the launcher's sync through the tutorial to the home screen, printing
 * each screen's texts and the path of its saved picture. Each activity is built from the Intent
 * the previous one started. Native graphics mode lets the pictures be rendered.
 */
package pt.aldalor.nature_benefits

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start, as the README runs it: App and the launcher against the stand-in; prints what each
 * screen shows and writes its picture to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    @Test
    fun freshStartSyncsPassesTheTutorialAndShowsTheNews() {
        // A fresh start must go from the sync to the tutorial, not straight to MainActivity.
        val next = syncFromLauncher()
        assertEquals(Tutorial::class.java.name, next.component!!.className)

        val tutorial = Robolectric.buildActivity(Tutorial::class.java, next).setup().get()
        println("Tutorial: " + texts(tutorial.window.decorView))
        println("  picture: " + picture(tutorial, "tutorial"))
        tutorial.findViewById<android.view.View>(R.id.skip).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, org.robolectric.Shadows.shadowOf(tutorial).nextStartedActivity).setup().get()
        settle()

        println("Home: " + texts(main.window.decorView))
        println("  picture: " + picture(main, "home"))
        val news = main.findViewById<ListView>(R.id.main_listview)
        // Titles come from the adapter's Item objects rather than from the row views, so items not
        // laid out on screen count as well.
        val titles = (0 until news.adapter.count).map { (news.adapter.getItem(it) as pt.aldalor.backend.database.tables.Item).title }
        assertEquals(3, titles.size)
        assertTrue(titles.toString(), titles.contains("Storks return to the estuary"))
    }
}
