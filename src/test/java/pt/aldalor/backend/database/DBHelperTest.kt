/*
 * Checks DBHelper's queries inside a Robolectric application. Items are built from JSON with Gson,
 * written with the same DAO sequence BackOffice uses, then read back through the filtered, sorted
 * and limited queries. Each test gets a fresh helper: the static instance field is cleared by
 * reflection before getHelper runs, and it is cleared again after close. The save and savePoint
 * helpers keep the write order: clear stale image links, write the item row, then write each image
 * row with its link row.
 */
package pt.aldalor.backend.database

import android.os.Parcel
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Capture
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.BackOffice

/**
 * Items come from JSON through Gson, as Retrofit hands them to BackOffice, and are stored with the
 * same DAO calls as BackOffice's writeItemToDatabase and writeItemToDatabaseInterestPoint.
 */
@RunWith(RobolectricTestRunner::class)
class DBHelperTest {
    private lateinit var db: DBHelper

    // DBHelper keeps one helper for the process; each test gets its own for its own application.
    private fun resetHelper() =
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before
    fun setUp() {
        resetHelper()
        val app = RuntimeEnvironment.getApplication()
        // getHelper fills the static instance; because it was cleared first, the helper is built
        // for this test's application.
        db = DBHelper.getHelper(app, app.getSharedPreferences("test", 0))
    }

    @After
    fun tearDown() {
        db.close()
        resetHelper()
    }

    /**
     * Because T is reified, its class can be handed to Gson, so callers just write
     * parse<InfoItem>(json).
     */
    private inline fun <reified T> parse(json: String): T = Gson().fromJson(json, T::class.java)

    /**
     * Builds an info item in Categorias and subcategory 10, updated on day id % 9 + 1, so id 3 is
     * updated on 2020-01-04. extra is spliced in as further fields; a repeated key such as
     * CATEGORY or TITLE takes the later value when Gson reads it, and the tests rely on that.
     */
    private fun info(id: Int, extra: String = "") = parse<InfoItem>(
        """{"ID":$id,"TITLE":"t$id","CATEGORY":"Categorias","SUBCATEGORY_ID":10,"LAST_UPDATE_ON":"2020-01-0${id % 9 + 1}T10:00:00"$extra}""")

    private fun save(item: Item) {
        val images = item.images
        // Old links are cleared first, so a resync that drops an image also drops its link, as
        // firstImageOfAnItem checks.
        db.clearItemImages(item, images)
        if (item is CalendarItem) {
            db.calendarDao.createOrUpdate(item)
            for (image in images) {
                db.imageDao.createOrUpdate(image)
                db.imageCalendarDao.createOrUpdate(ImageCalendar(item, image))
            }
        } else if (item is InfoItem) {
            // The subcategory row must already be stored for the item to be linked to it; if it is
            // missing, ORMLite's queryForId gives null.
            item.subCategoryItem = db.subcategoryDao.queryForId(item.subcategoryId)
            db.infoDao.createOrUpdate(item)
            for (extraOption in item.options) db.extraOptionDao.createOrUpdate(Option(item, extraOption))
            for (image in images) {
                db.imageDao.createOrUpdate(image)
                db.imageInfoDao.createOrUpdate(ImageInfo(item, image))
            }
        }
        if (item is SubCategoryItem) db.subcategoryDao.createOrUpdate(item)
    }

    /**
     * Unlike save, the point row is written before its image links are cleared, and clearing
     * happens only when the JSON brought images.
     */
    private fun savePoint(json: String): InterestPoint {
        val point = parse<InterestPoint>(json)
        db.interestPointsDao.createOrUpdate(point)
        if (point.images.isNotEmpty()) db.clearItemImages(point, point.images)
        for (image in point.images) {
            db.imageDao.createOrUpdate(image)
            db.imageInterestPointsDao.createOrUpdate(ImageInterestPoint(point, image))
        }
        return point
    }

    @Test
    fun newsListAndHighlights() {
        save(info(1, ""","ORDER_VALUE":2,"CATEGORY":"Noticias""""))
        save(info(2, ""","ORDER_VALUE":1,"CATEGORY":"Noticias","HIGHLIGHTED":true"""))
        save(info(3, ""","CATEGORY":"Noticias","HIGHLIGHTED":true"""))
        save(info(4, ""","ORDER_VALUE":0,"CATEGORY":"Noticias""""))
        save(info(5))
        save(parse<CalendarItem>("""{"ID":2,"HIGHLIGHTED":true,"START_DATE":"2020-01-04T09:00:00","TIME":"01:00:00"}"""))

        // Positive order values first, then unset, then the rest; the theme is matched without accents
        val news = db.getInfoItemsFiltered("category", "Notícias", DBHelper.NO_LIMIT, "orderValue", true)
        // Worked: id 2 has order value 1 and id 1 has 2, so they lead; id 3 has none and id 4 has
        // 0. Id 5 is in Categorias and is left out.
        assertEquals(listOf(2, 1, 3, 4), news.map { it.id })
        assertEquals(listOf(2, 1), db.getInfoItemsFiltered("category", "Noticias", 2, "orderValue", true).map { it.id })

        // Both kinds merged newest first: info 3 updated on the 4th at 10:00, the event on the 4th at 9:00
        val highlights = db.getHighlights(DBHelper.NO_LIMIT)
        assertEquals(listOf(InfoItem::class.java, CalendarItem::class.java, InfoItem::class.java), highlights.map { it.javaClass })
        // The middle 2 is the event. Info 2 was updated on day 2 % 9 + 1 = 3, the oldest of the
        // three, so it comes last; infos 1, 4 and 5 are not highlighted.
        assertEquals(listOf(3, 2, 2), highlights.map { it.id })
    }

    @Test
    fun speciesOfASubcategory() {
        val birds = parse<SubCategoryItem>("""{"ID":10,"TITLE":"AVES"}""")
        // The theme is stored without its accent; getInfoSub below is given the accented form and
        // still finds the items.
        birds.theme = BackOffice.stripAccents("Categorías")
        save(birds)
        save(info(3, ""","TITLE":"b","OPTIONS":[{"ID":30,"NAME":"Title_EN","VALUE":"Zebra finch"}]"""))
        save(info(1, ""","TITLE":"c","OPTIONS":[{"ID":10,"NAME":"Title_EN","VALUE":"Avocet"},{"ID":11,"NAME":"Subtitle","VALUE":"s"}]"""))
        save(info(2, ""","TITLE":"a""""))
        // This item is in subcategory 11, so every subcategory-10 query below leaves it out.
        save(info(4, ""","SUBCATEGORY_ID":11"""))
        // A later sync of the same item replaces its options instead of adding more
        save(info(1, ""","TITLE":"c","OPTIONS":[{"ID":10,"NAME":"Title_EN","VALUE":"Avocet"},{"ID":11,"NAME":"Subtitle","VALUE":"s"}]"""))

        assertEquals(10, db.getSubcategoryDaoThemeFilteredTitle("Categorias", "AVES")!!.id)
        // Title matching is case-sensitive: Aves does not find AVES.
        assertNull(db.getSubcategoryDaoThemeFilteredTitle("Categorias", "Aves"))

        val pt = db.getInfoSub("Categorías", 10)
        assertEquals(listOf("a", "b", "c"), pt.map { it.title })
        // The subcategory object comes from the lookup that save does before writing the item.
        assertEquals("AVES", pt[0].subCategoryItem.title)
        // Only items with an English title, sorted by it
        val en = db.getInfoSubEN("Categorias", 10)
        // Item 2 has no options and item 4 is in subcategory 11. Avocet sorts before Zebra finch,
        // so 1 comes before 3.
        assertEquals(listOf(1, 3), en.map { it.id })
        // Exactly the two options of the last sync come back, with no copies left from the first.
        assertEquals(mapOf("Title_EN" to "Avocet", "Subtitle" to "s"), en[0].optionsStored.associate { it.name to it.value })
    }

    @Test
    fun pointsOfInterest() {
        savePoint("""{"ID":1,"APPROVED":true,"USERID":7,"distance":800}""")
        savePoint("""{"ID":2,"APPROVED":true,"USERID":8,"distance":300}""")
        savePoint("""{"ID":3,"APPROVED":false,"USERID":7,"distance":100}""")
        savePoint("""{"ID":4,"APPROVED":true,"USERID":7,"distance":400}""")
        // Point 2 keeps no start date; points 1, 4 and 3 get 01, 02 and 03 Jan.
        for ((id, day) in listOf(1 to "01", 3 to "03", 4 to "02")) {
            val point = db.interestPointsDao.queryForId(id)
            point.startDate = "$day Jan 2020"
            db.interestPointsDao.update(point)
        }

        // Point 3 is not approved and is never listed. The approved points come 2, 4, 1, which
        // also matches their rising distances of 300, 400 and 800.
        assertEquals(listOf(2, 4, 1), db.getPOIs(0).map { it.id })
        assertEquals(listOf(2, 4), db.getPOIs(2).map { it.id })
        // Point 3, at distance 100, is unapproved and point 1, at 800, is beyond 400, which leaves
        // 2 and 4.
        assertEquals(listOf(2, 4), db.getNearestPOIs(400, 5).map { it.id })
        // The user's own points, approved or not, latest first
        assertEquals(listOf(3, 4, 1), db.getPoisFiltered(7).map { it.id })
    }

    @Test
    fun capturesOfAUser() {
        val dao = db.captureDao
        dao.createOrUpdate(Capture(7, 1000L, "a.jpg", "AVES", 38.5, -9.1, 3, "pin", "Pardal", "Sparrow"))
        dao.createOrUpdate(Capture(7, 2000L, "b.jpg", "AVES", 38.5, -9.1, 3, "pin", "Pardal", "Sparrow"))
        dao.createOrUpdate(Capture(8, 3000L, "c.jpg", "AVES", 38.5, -9.1, 3, "pin", "Pardal", "Sparrow"))
        // Editing saves again under the same date, replacing the row
        dao.createOrUpdate(Capture(7, 1000L, "d.jpg", "REPTEIS", 38.5, -9.1, 4, "pin", "Lagarto", "Lizard"))

        // User 8's capture is left out, and the two remaining dates come newest first.
        val captures = db.getCaptures(7)
        assertEquals(listOf(2000L, 1000L), captures.map { it.date })
        // The row found by this capture's id holds the edited path d.jpg, not a.jpg.
        assertEquals("d.jpg", dao.queryForId(captures[1].idToString.toLong()).path)

        // The list opens a capture for editing through an Intent
        val parcel = Parcel.obtain()
        captures[1].writeToParcel(parcel, 0)
        // Rewinds the parcel so that reading starts at the first value written.
        parcel.setDataPosition(0)
        val copy = Capture.CREATOR.createFromParcel(parcel)
        // The edited capture's date, subcategory, position and English name all survive the round
        // trip.
        assertEquals(listOf<Any>(1000L, "REPTEIS", 38.5, -9.1, "Lizard"), listOf(copy.date, copy.subCat, copy.latitude, copy.longitude, copy.specieEN))
        parcel.recycle()
    }

    @Test
    fun likes() {
        val item = info(1)
        val event = parse<CalendarItem>("""{"ID":1}""")
        db.likeItem(item, 7)
        // A second like by the same user adds no row, as the count of 1 shows.
        db.likeItem(item, 7)
        assertEquals(1L, db.userLikesDao.countOf())
        assertTrue(db.userLikesItem(item, 7))
        assertFalse(db.userLikesItem(item, 8))

        // A dislike only removes the like of its own item type
        db.dislikeItem(event, 7)
        assertTrue(db.userLikesItem(item, 7))
        db.dislikeItem(item, 7)
        assertFalse(db.userLikesItem(item, 7))

        // Likes fetched at login are stored per item type
        db.userLikesDao.create(UserLike(1, "Calendar", 7))
        assertTrue(db.userLikesItem(event, 7))
    }

    @Test
    fun anUpgradeEmptiesEveryTable() {
        save(parse<CalendarItem>("""{"ID":1,"IMAGES":[{"ID":8,"SOURCE_LINK":"https://img.example/8.jpg"}]}"""))
        // An upgrade from version 1 to 2 on the open database; the image link written just above
        // is gone afterwards.
        db.onUpgrade(db.writableDatabase, db.connectionSource, 1, 2)
        assertEquals(0L, db.imageCalendarDao.countOf())
    }

    @Test
    fun firstImageOfAnItem() {
        val image = { id: Int -> """{"ID":$id,"SOURCE_LINK":"https://img.example/$id.jpg"}""" }
        save(info(1, ""","IMAGES":[${image(5)},${image(6)}]"""))
        save(info(2))
        val point = savePoint("""{"ID":1,"IMAGES":[${image(7)}]}""")

        // Image 5 is the first of item 1's two images. The query is given a newly parsed copy of
        // item 1, not the saved object.
        assertEquals(5, db.lookupFirstImageFor(info(1))!!.id)
        assertEquals(7, db.lookupFirstImageFor(point)!!.id)
        assertNull(db.lookupFirstImageFor(info(2)))
        assertNull(db.lookupFirstImageFor(null))

        // A later sync without image 5 drops its link, and the unused image row goes too
        save(info(1, ""","IMAGES":[${image(6)}]"""))
        assertEquals(6, db.lookupFirstImageFor(info(1))!!.id)
        db.clearUnusedImages()
        // After the resync image 5 is linked to nothing, so it is removed; image 7 is still linked
        // to the point and stays.
        assertNull(db.imageDao.queryForId(5))
        assertEquals("https://img.example/7.jpg", db.imageDao.queryForId(7).sourceLink)
    }
}
