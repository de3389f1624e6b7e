/*
 * Opens and versions the app's SQLite database through OrmLite. On first run it creates fourteen
 * entity tables. On upgrade it clears the shared preferences, drops those same tables and
 * recreates them, so all stored content is lost. A single process-wide instance hands out DAOs
 * that are built on first request and cached in fields, and every query and delete helper reaches
 * its table through those getters. Most helpers catch SQLException, print it and return an empty
 * list, null or false, so callers see a database failure as no data. Images are tied to calendar
 * items, info items and interest points through three separate link tables.
 */
package pt.aldalor.backend.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import pt.aldalor.backend.database.tables.Beacon;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.Capture;
import pt.aldalor.backend.database.tables.Image360Item;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.SubCategoryItem;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.image.ImageCalendar;
import pt.aldalor.backend.database.tables.image.ImageDao;
import pt.aldalor.backend.database.tables.image.ImageInfo;
import pt.aldalor.backend.database.tables.image.ImageInterestPoint;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.services.BackOffice;

/**
 * Singleton helper. The constructor is private, so getHelper is the only way to obtain an
 * instance.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Set once by getHelper and never cleared here, so it lives as long as the process.
     */
    private static DBHelper instance;
    /**
     * getInfoItemsFiltered and the info-item query of getHighlights compare limits against this
     * exact value to mean "no LIMIT". The other query helpers treat any value not above zero as
     * unlimited.
     */
    public static final long NO_LIMIT = -1;
    /**
     * Column name used in the where clauses of getHighlights for both info items and calendar
     * items.
     */
    private static String HIGHLIGHTED = "HIGHLIGHTED";
    // Positive order values first, then unset ones, then the rest
    private static String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 " +
            "WHEN orderValue IS NULL THEN 2 ELSE 3 end";
    private static final String DB_NAME = "azapp.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which wipes every table and
     * the shared preferences.
     */
    private static final int DB_VERSION = 2;
    /**
     * Each DAO field starts null and is filled by its getter on first use. Callers should go
     * through the getters rather than read the fields directly.
     */
    private Dao<CalendarItem, Integer> calendarDao;
    private Dao<InterestPoint, Integer> interestPointDao;
    private Dao<InfoItem, Integer> infoDao;
    private Dao<SubCategoryItem, Integer> subcategoryDao;
    private Dao<Capture, Long> captureDao;
    private Dao<Publicity, Integer> publicityDao;
    private Dao<Option, Integer> extraOptionDao;
    /**
     * Typed as ImageDao, and getImageDao casts the OrmLite DAO to it. The DAO registered for Image
     * must therefore be an ImageDao, or that cast throws.
     */
    private ImageDao<Image, Integer> imageDao;
    private Dao<ImageCalendar, String> imageCalendarDao;
    private Dao<ImageInfo, String> imageInfoDao;
    private Dao<ImageInterestPoint, String> imageInterestPointDao;
    private Dao<Beacon, Integer> beaconDao;
    private Dao<Image360Item, Integer> image360Dao;
    private Dao<UserLike, String> userLikesDao;

    /**
     * Kept so onUpgrade can clear it whenever the schema version rises.
     */
    private SharedPreferences preferences;

    /**
     * Passing null as the cursor factory makes SQLite use its default cursors.
     */
    private DBHelper(Context context, SharedPreferences sharedPreferences) {
        super(context, DB_NAME, null, DB_VERSION);
        preferences = sharedPreferences;
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. Later calls ignore both
     * arguments and return the existing instance, so the preferences passed on the very first call
     * are the ones onUpgrade clears.
     */
    public static synchronized DBHelper getHelper(Context context, SharedPreferences sharedPreferences) {
        if (instance == null) {
            instance = new DBHelper(context, sharedPreferences);
        }
        return instance;
    }

    /**
     * Uses createTableIfNotExists, so running it again over existing tables does not fail;
     * onUpgrade relies on this when it calls onCreate after dropping. Any SQLException is rethrown
     * unchecked because this override cannot declare it, so opening the database fails instead of
     * continuing without tables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(DBHelper.class.getName(), "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, CalendarItem.class);
            TableUtils.createTableIfNotExists(connectionSource, InfoItem.class);
            TableUtils.createTableIfNotExists(connectionSource, SubCategoryItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Option.class);
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCalendar.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, Beacon.class);
            TableUtils.createTableIfNotExists(connectionSource, Image360Item.class);
            TableUtils.createTableIfNotExists(connectionSource, UserLike.class);
            TableUtils.createTableIfNotExists(connectionSource, InterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, Publicity.class);
            TableUtils.createTableIfNotExists(connectionSource, Capture.class);
        } catch (SQLException e) {
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The two version numbers are only logged, so every upgrade does the same thing: clear
     * preferences, drop the same fourteen tables and rebuild them. The true flag on each drop
     * ignores errors such as a missing table. Any exception, not just SQLException, is rethrown
     * unchecked.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int olderVersion, int newVersion) {
        try {
            Log.i(DBHelper.class.getName(), "onUpgrade + olderVersion: " + olderVersion + " newVersion: " + newVersion);
            // apply writes asynchronously, so the cleared preferences may reach disk after the
            // tables below are already dropped.
            preferences.edit().clear().apply();
            TableUtils.dropTable(connectionSource, CalendarItem.class, true);
            TableUtils.dropTable(connectionSource, InfoItem.class, true);
            TableUtils.dropTable(connectionSource, SubCategoryItem.class, true);
            TableUtils.dropTable(connectionSource, Option.class, true);
            TableUtils.dropTable(connectionSource, Image.class, true);
            TableUtils.dropTable(connectionSource, ImageCalendar.class, true);
            TableUtils.dropTable(connectionSource, ImageInfo.class, true);
            TableUtils.dropTable(connectionSource, Beacon.class, true);
            TableUtils.dropTable(connectionSource, Image360Item.class, true);
            TableUtils.dropTable(connectionSource, UserLike.class, true);
            TableUtils.dropTable(connectionSource, InterestPoint.class, true);
            TableUtils.dropTable(connectionSource, ImageInterestPoint.class, true);
            TableUtils.dropTable(connectionSource, Publicity.class, true);
            TableUtils.dropTable(connectionSource, Capture.class, true);
            // Recreates exactly the set of tables dropped above, leaving the new database empty.
            onCreate(sqLiteDatabase, connectionSource);
        } catch (Exception e) {
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazy getter, and the same pattern repeats for every DAO below. It is not synchronized, so
     * two threads calling it for the first time may each fetch a DAO, and the last one is stored.
     */
    public Dao<CalendarItem, Integer> getCalendarDao() throws SQLException {
        if (calendarDao == null) {
            calendarDao = getDao(CalendarItem.class);
        }
        return calendarDao;
    }

    public Dao<InterestPoint, Integer> getInterestPointsDao() throws SQLException {
        if (interestPointDao == null) {
            interestPointDao = getDao(InterestPoint.class);
        }
        return interestPointDao;
    }

    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        if (publicityDao == null) {
            publicityDao = getDao(Publicity.class);
        }
        return publicityDao;
    }

    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {
        if (infoDao == null) {
            infoDao = getDao(InfoItem.class);
        }
        return infoDao;
    }

    public Dao<SubCategoryItem, Integer> getSubcategoryDao() throws SQLException {
        if (subcategoryDao == null) {
            subcategoryDao = getDao(SubCategoryItem.class);
        }
        return subcategoryDao;
    }

    /**
     * Capture is keyed by Long, unlike most entities here, which use Integer ids.
     */
    public Dao<Capture, Long> getCaptureDao() throws SQLException {
        if (captureDao == null) {
            captureDao = getDao(Capture.class);
        }
        return captureDao;
    }

    /**
     * Matches the theme column against the argument with its accents stripped, so the stored
     * themes are compared in that stripped form. Results are ordered by orderValue ascending. An
     * SQLException is caught and an empty list returned, so the declared throws clause is not
     * reached from inside the try.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFiltered(String theme) throws SQLException {
        try {
            QueryBuilder<SubCategoryItem, Integer> queryBuilder = getSubcategoryDao().queryBuilder();
            queryBuilder.orderBy("orderValue", true);
            queryBuilder.where().eq("theme", BackOffice.Companion.stripAccents(theme));
            return getSubcategoryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<SubCategoryItem>();
    }

    /**
     * Same lookup as the theme variant, but on the title column, with accents stripped from the
     * argument before comparison.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFilteredTitle(String title) throws SQLException {
        try {
            QueryBuilder<SubCategoryItem, Integer> queryBuilder = getSubcategoryDao().queryBuilder();
            queryBuilder.orderBy("orderValue", true);
            queryBuilder.where().eq("title", BackOffice.Companion.stripAccents(title));
            return getSubcategoryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<SubCategoryItem>();
    }

    /**
     * This overload matches both theme and title and returns the row with the lowest orderValue.
     * It returns null when nothing matches or on SQLException. Only the theme argument is
     * accent-stripped; the title is compared exactly as given.
     */
    public SubCategoryItem getSubcategoryDaoThemeFilteredTitle(String theme, String title) {
        try {
            QueryBuilder<SubCategoryItem, Integer> queryBuilder = getSubcategoryDao().queryBuilder();
            queryBuilder.orderBy("orderValue", true);
            queryBuilder.where().eq("theme", BackOffice.Companion.stripAccents(theme)).and().eq("title", title);
            List<SubCategoryItem> subCategoryItems = getSubcategoryDao().query(queryBuilder.prepare());
            if (subCategoryItems.isEmpty()) {
                return null;
            }
            return subCategoryItems.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the info items of one category and subcategory, sorted alphabetically by title. The
     * category name is accent-stripped before comparison, as in the other category lookups.
     */
    public List<InfoItem> getInfoSub(String categoryName, int subcategoryId) {
        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();
            queryBuilder.where().eq("category", BackOffice.Companion.stripAccents(categoryName)).and().eq("subcategoryId", subcategoryId);
            queryBuilder.orderBy("title", true);
            return getInfoDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<InfoItem>();
    }

    /**
     * English-title variant. It inner-joins each info item with its Option rows named Title_EN and
     * sorts by that option's value, so items without such an option are left out. The raw ORDER BY
     * names the Option table directly, so it depends on the table name OrmLite assigns to that
     * entity.
     */
    public List<InfoItem> getInfoSubEN(String categoryName, int subcategoryId) {
        try {
            QueryBuilder<Option, Integer> complementaryQuery = getExtraOptionDao().queryBuilder();
            complementaryQuery.where().eq("name", "Title_EN");

            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();
            queryBuilder.where().eq("category", BackOffice.Companion.stripAccents(categoryName)).and().eq("subcategoryId", subcategoryId);
            queryBuilder.join(complementaryQuery);
            queryBuilder.orderByRaw("Option.value asc");
            return getInfoDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<InfoItem>();
    }

    public Dao<Option, Integer> getExtraOptionDao() throws SQLException {
        if (extraOptionDao == null) {
            extraOptionDao = getDao(Option.class);
        }
        return extraOptionDao;
    }

    /**
     * The unchecked generic cast still checks the runtime class. It works only if the DAO
     * registered for Image implements ImageDao.
     */
    public Dao<Image, Integer> getImageDao() throws SQLException {
        if (imageDao == null) {
            imageDao = (ImageDao<Image, Integer>) getDao(Image.class);
        }
        return imageDao;
    }

    public Dao<ImageInfo, String> getImageInfoDao() throws SQLException {
        if (imageInfoDao == null) {
            imageInfoDao = getDao(ImageInfo.class);
        }
        return imageInfoDao;
    }

    public Dao<ImageCalendar, String> getImageCalendarDao() throws SQLException {
        if (imageCalendarDao == null) {
            imageCalendarDao = getDao(ImageCalendar.class);
        }
        return imageCalendarDao;
    }

    public Dao<ImageInterestPoint, String> getImageInterestPointsDao() throws SQLException {
        if (imageInterestPointDao == null) {
            imageInterestPointDao = getDao(ImageInterestPoint.class);
        }
        return imageInterestPointDao;
    }

    public Dao<Beacon, Integer> getBeaconDao() throws SQLException {
        if (beaconDao == null) {
            beaconDao = getDao(Beacon.class);
        }
        return beaconDao;
    }

    public Dao<Image360Item, Integer> getImage360Dao() throws SQLException {
        if (image360Dao == null) {
            image360Dao = getDao(Image360Item.class);
        }
        return image360Dao;
    }

    public Dao<UserLike, String> getUserLikesDao() throws SQLException {
        if (userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }
        return userLikesDao;
    }


    /**
     * Enables SQLite foreign-key enforcement on every writable connection, since SQLite leaves it
     * off by default. Read-only handles are skipped.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if (!db.isReadOnly()) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Picks the link table that matches the owner's type, filters it to that owner's id and joins
     * Image rows on Image.id equal to the link's image_id. For example, an InfoItem with id 7
     * yields the images whose id appears in ImageInfo rows with infoItem_id 7. Any other owner
     * type, including null, returns an empty list without querying.
     */
    public List<Image> lookupImagesFor(Object owner) throws SQLException {
        QueryBuilder<Image, Integer> imageQueryBuilder = getImageDao().queryBuilder();

        QueryBuilder<?, ?> relationshipQueryBuilder = null;
        if (owner instanceof CalendarItem) {
            relationshipQueryBuilder = getImageCalendarDao().queryBuilder();
            relationshipQueryBuilder.where().eq("calendarItem_id", ((CalendarItem) owner).getId());
            relationshipQueryBuilder.orderBy("order", true);
        } else if (owner instanceof InfoItem) {
            relationshipQueryBuilder = getImageInfoDao().queryBuilder();
            relationshipQueryBuilder.where().eq("infoItem_id", ((InfoItem) owner).getId());
            relationshipQueryBuilder.orderBy("order", true);
        } else if (owner instanceof InterestPoint) {
            relationshipQueryBuilder = getImageInterestPointsDao().queryBuilder();
            relationshipQueryBuilder.where().eq("interestPoint_id", ((InterestPoint) owner).getId());
            relationshipQueryBuilder.orderBy("order", true);
        }
        if (relationshipQueryBuilder != null) {

            return imageQueryBuilder.join("id", "image_id", relationshipQueryBuilder).query();
        }
        return new ArrayList<>();
    }


    /**
     * Uses the same owner dispatch as lookupImagesFor, but caps the image query at one row.
     * Returns null for a null or unsupported owner and when the owner has no linked image.
     */
    public Image lookupFirstImageFor(Object owner) throws SQLException {
        QueryBuilder<Image, Integer> imageQueryBuilder = getImageDao().queryBuilder();
        imageQueryBuilder.limit(1L);
        QueryBuilder<?, ?> relationshipQueryBuilder = null;
        if (owner != null) {
            if (owner instanceof CalendarItem) {
                relationshipQueryBuilder = getImageCalendarDao().queryBuilder();
                relationshipQueryBuilder.where().eq("calendarItem_id", ((CalendarItem) owner).getId());
                relationshipQueryBuilder.orderBy("order", true);
            } else if (owner instanceof InfoItem) {
                relationshipQueryBuilder = getImageInfoDao().queryBuilder();
                relationshipQueryBuilder.where().eq("infoItem_id", ((InfoItem) owner).getId());
                relationshipQueryBuilder.orderBy("order", true);
            } else if (owner instanceof InterestPoint) {
                relationshipQueryBuilder = getImageInterestPointsDao().queryBuilder();
                relationshipQueryBuilder.where().eq("interestPoint_id", ((InterestPoint) owner).getId());
                relationshipQueryBuilder.orderBy("order", true);
            }
        }
        if (relationshipQueryBuilder != null) {
            List<Image> images = imageQueryBuilder.join("id", "image_id", relationshipQueryBuilder).query();
            if (!images.isEmpty()) {
                return images.get(0);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Deletes every Option row whose infoItem_id equals this item's id. Errors are printed and
     * swallowed, so the caller cannot tell whether anything was removed.
     */
    public void clearItemExtraOptions(InfoItem infoItem) {
        try {
            DeleteBuilder<Option, Integer> extraOptionDeleteQueryBuilder = getExtraOptionDao().deleteBuilder();
            extraOptionDeleteQueryBuilder.where().eq("infoItem_id", infoItem.getId());
            extraOptionDeleteQueryBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes interest points whose approved column is false and logs the count. Rows where
     * approved is NULL do not satisfy the equality and are kept.
     */
    public void deletePointsNotApproved() {
        try {
            DeleteBuilder<InterestPoint, Integer> interestPointDeleteQueryBuilder = getInterestPointsDao().deleteBuilder();
            interestPointDeleteQueryBuilder.where().eq("approved", false);
            int rows = interestPointDeleteQueryBuilder.delete();
            Log.e("DB", "Deleted points nr: " + rows);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * For the item's type, deletes link rows belonging to that item whose image is not in
     * associatedImages, so links to images that are still attached survive. Image rows themselves
     * are never removed here; clearUnusedImages can delete those left orphaned. Items of any other
     * type are ignored.
     */
    public void clearItemImages(Object item, ArrayList<Image> associatedImages) {
        try {
            if (item instanceof InfoItem && getImageInfoDao() != null) {
                DeleteBuilder<ImageInfo, String> imageInfoDeleteQueryBuilder = getImageInfoDao().deleteBuilder();
                imageInfoDeleteQueryBuilder.where().eq("infoItem_id", ((Item) item).getId()).and().notIn("image_id", associatedImages);
                imageInfoDeleteQueryBuilder.delete();
            } else if (item instanceof CalendarItem && getImageCalendarDao() != null) {
                DeleteBuilder<ImageCalendar, String> imageCalendarDeleteImageQueryBuilder = getImageCalendarDao().deleteBuilder();
                imageCalendarDeleteImageQueryBuilder.where().eq("calendarItem_id", ((Item) item).getId()).and().notIn("image_id", associatedImages);
                imageCalendarDeleteImageQueryBuilder.delete();
            } else if (item instanceof InterestPoint && getImageInterestPointsDao() != null) {
                DeleteBuilder<ImageInterestPoint, String> imageInterestPointDeleteImageQueryBuilder = getImageInterestPointsDao().deleteBuilder();
                imageInterestPointDeleteImageQueryBuilder.where().eq("interestPoint_id", ((InterestPoint) item).getId()).and().notIn("image_id", associatedImages);
                imageInterestPointDeleteImageQueryBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every image id referenced by any of the three link tables, then deletes Image rows
     * whose id is not among them. Duplicate ids in the list do not affect the NOT IN test. A link
     * row whose getImage returns null throws inside the loop; the broad catch swallows it, and no
     * image is deleted.
     */
    public void clearUnusedImages() {
        List<Integer> usedImages = new ArrayList<>();

        try {
            for (ImageInfo imageInfo : getImageInfoDao().queryForAll()) {
                usedImages.add(imageInfo.getImage().getId());
            }
            for (ImageCalendar imageCalendar : getImageCalendarDao().queryForAll()) {
                usedImages.add(imageCalendar.getImage().getId());
            }
            for (ImageInterestPoint imageInterestPoint : getImageInterestPointsDao().queryForAll()) {
                usedImages.add(imageInterestPoint.getImage().getId());
            }
            DeleteBuilder<Image, Integer> imageDeleteQueryBuilder = getImageDao().deleteBuilder();
            imageDeleteQueryBuilder.where().notIn("id", usedImages);
            imageDeleteQueryBuilder.prepare();
            Log.i("Deleted ", imageDeleteQueryBuilder.delete() + " unused imaged");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all 360 images by order_value ascending. On SQLException it returns null rather than
     * an empty list, so callers need a null check.
     */
    public List<Image360Item> getImages360() {
        try {
            QueryBuilder<Image360Item, Integer> image360ItemQueryBuilder = getImage360Dao().queryBuilder();
            image360ItemQueryBuilder.orderBy("order_value", true);
            return getImage360Dao().query(image360ItemQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the equality filter only when filterBy and filterValue are both non-null. The
     * category filter is accent-stripped like the other category lookups. sortBy is dereferenced
     * without a check, so a null value throws NullPointerException, which the SQLException catch
     * does not handle.
     */
    public List<InfoItem> getInfoItemsFiltered(String filterBy, String filterValue, long limit, String sortBy, boolean isAscending) {
        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();
            if (filterBy != null && filterValue != null) {
                if (filterBy.equals("category")) {
                    queryBuilder.where().eq(filterBy, BackOffice.Companion.stripAccents(filterValue));
                } else {
                    queryBuilder.where().eq(filterBy, filterValue);
                }

            }
            // When sorting by orderValue, the CASE bucket sorts first, then orderValue in the
            // requested direction within each bucket. Example: values 3, NULL, 1 and 0 sorted
            // ascending come out as 1, 3, NULL, 0.
            if (sortBy.equals("orderValue"))
                queryBuilder.orderByRaw(caseOrderBy);
            queryBuilder.orderBy(sortBy, isAscending);
            // Only the exact NO_LIMIT value skips the LIMIT clause; any other value is passed to
            // limit as given.
            if (limit != NO_LIMIT) queryBuilder.limit(limit);
            return getInfoDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<InfoItem>();
    }

    /**
     * Fetches highlighted info items by start date and hour descending, and highlighted calendar
     * items by begin time descending, then merges and re-sorts them. Each query is capped
     * separately, so a positive maxItems can yield up to twice that many items. The result is
     * never null; an SQLException returns whatever was collected before it.
     */
    @NotNull
    public List<Item> getHighlights(long maxItems) {
        List<Item> highlights = new ArrayList<>();
        try {
            QueryBuilder<InfoItem, Integer> infoItemQueryBuilder = getInfoDao().queryBuilder();
            infoItemQueryBuilder.where().eq(HIGHLIGHTED, true);
            infoItemQueryBuilder.orderBy("start_date", false);
            infoItemQueryBuilder.orderBy("start_hour", false);

            if (maxItems != NO_LIMIT) {
                infoItemQueryBuilder.limit(maxItems);
            }
            highlights.addAll(getInfoDao().query(infoItemQueryBuilder.prepare()));

            QueryBuilder<CalendarItem, Integer> calendarItemQueryBuilder = getCalendarDao().queryBuilder();
            calendarItemQueryBuilder.where().eq(HIGHLIGHTED, true);
            calendarItemQueryBuilder.orderBy("beginTimeInMillis", false);

            // Unlike the info-item query above, this cap applies only when maxItems is positive.
            if (maxItems > 0) {
                calendarItemQueryBuilder.limit(maxItems);
            }

            highlights.addAll(getCalendarDao().query(calendarItemQueryBuilder.prepare()));

            // Compares info items by their lastUpdate text and calendar items by their JSON start
            // date, both parsed as yyyy-MM-dd'T'HH:mm:ss in the device's default locale and time
            // zone. A fresh formatter is built for each comparison. A ParseException makes that
            // comparison return 1.
            Collections.sort(highlights, new Comparator<Item>() {
                @Override
                public int compare(Item leftItem, Item rightItem) {
                    Date leftDate = null;
                    Date rightDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    try {
                        if (leftItem instanceof InfoItem && rightItem instanceof InfoItem) {
                            leftDate = sdf.parse(((InfoItem) leftItem).getLastUpdate());
                            rightDate = sdf.parse(((InfoItem) rightItem).getLastUpdate());
                        } else if (leftItem instanceof CalendarItem && rightItem instanceof CalendarItem) {
                            leftDate = sdf.parse(((CalendarItem) leftItem).getStartDateFromJson());
                            rightDate = sdf.parse(((CalendarItem) rightItem).getStartDateFromJson());
                        } else if (leftItem instanceof InfoItem && rightItem instanceof CalendarItem) {
                            leftDate = sdf.parse(((InfoItem) leftItem).getLastUpdate());
                            rightDate = sdf.parse(((CalendarItem) rightItem).getStartDateFromJson());
                        } else if (leftItem instanceof CalendarItem && rightItem instanceof InfoItem) {
                            leftDate = sdf.parse(((CalendarItem) leftItem).getStartDateFromJson());
                            rightDate = sdf.parse(((InfoItem) rightItem).getLastUpdate());
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 1;
                    }
                    return rightDate.compareTo(leftDate); // Newest first
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return highlights;
    }

    /**
     * Empties the info item, calendar item, option and interest point tables while keeping their
     * schema. Images, link rows, likes, captures, beacons, subcategories and publicity are left
     * untouched.
     */
    public void deleteLanguageDependentContent() {
        try {
            TableUtils.clearTable(this.getConnectionSource(), InfoItem.class);
            TableUtils.clearTable(this.getConnectionSource(), CalendarItem.class);
            TableUtils.clearTable(this.getConnectionSource(), Option.class);
            TableUtils.clearTable(this.getConnectionSource(), InterestPoint.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calendar items are looked up with itemType Calendar, and every other Item with Info. Returns
     * true when at least one UserLike row matches the item id, the user and that type, and false
     * on SQLException.
     */
    public boolean userLikesItem(Item item, int userId) {
        String entity = "Info";
        if (item instanceof CalendarItem) {
            entity = "Calendar";
        }
        try {
            QueryBuilder<UserLike, String> userLikeQueryBuilder = getUserLikesDao().queryBuilder();
            userLikeQueryBuilder.where().eq("itemId", item.getId()).and().eq("userId", userId)
                    .and().eq("itemType", entity);
            List<UserLike> likes = getUserLikesDao().query(userLikeQueryBuilder.prepare());
            return likes.size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the item back through the DAO of its concrete type, matching the row by id. Items of
     * any other type are ignored, and errors are printed and swallowed.
     */
    public void updateItem(Item item) {
        try {

            if (item instanceof InfoItem) {
                getInfoDao().update((InfoItem) item);
            } else if (item instanceof CalendarItem) {
                getCalendarDao().update((CalendarItem) item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate updates the row whose id matches the new UserLike and inserts only when no
     * such row exists. Whether a repeated like adds a row therefore depends on the id the UserLike
     * constructor assigns.
     */
    public void likeItem(Item item, int userID) {
        try {
            getUserLikesDao().createOrUpdate(new UserLike(item, userID));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes likes matching the item id, the user and the same Info/Calendar type mapping that
     * userLikesItem uses, so a like check after this returns false. Errors from building or
     * running the delete are printed and swallowed.
     */
    public void dislikeItem(Item item, int userID) {
        String entity = "Info";
        if (item instanceof CalendarItem) {
            entity = "Calendar";
        }
        try {
            DeleteBuilder<UserLike, String> dislikeDeleteQueryBuilder = getUserLikesDao().deleteBuilder();
            try {
                dislikeDeleteQueryBuilder.where()
                        .eq("itemId", item.getId())
                        .and().eq("userId", userID)
                        .and().eq("itemType", entity);
                getUserLikesDao().delete(dislikeDeleteQueryBuilder.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns approved points only, sorted by stored distance ascending; the CASE bucket and
     * orderValue only break ties between equal distances. A limit of zero or less returns all
     * rows. Any exception leaves the list empty, never null.
     */
    public List<InterestPoint> getPOIs(long limit) {
        List<InterestPoint> pointsOfInterest = new ArrayList<>();
        try {
            QueryBuilder<InterestPoint, Integer> interestPointQueryBuilder = getInterestPointsDao().queryBuilder();
            interestPointQueryBuilder.where().eq("approved", true);
            interestPointQueryBuilder.orderBy("distance", true);
            interestPointQueryBuilder.orderByRaw(caseOrderBy);
            interestPointQueryBuilder.orderBy("orderValue", true);
            if (limit > 0) {
                interestPointQueryBuilder.limit(limit);
            }
            pointsOfInterest.addAll(getInterestPointsDao().query(interestPointQueryBuilder.prepare()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pointsOfInterest;
    }

    /**
     * With upcomingOnly set, keeps only events whose beginTimeInMillis is at or after the current
     * wall-clock time. Results are sorted by begin time ascending. maxItems is unboxed for the
     * comparison, so a null argument throws NullPointerException, which the SQLException catch
     * does not handle.
     */
    public List<CalendarItem> getCurrentCalendarEvents(Long maxItems, boolean upcomingOnly) {
        long now = System.currentTimeMillis();
        try {
            QueryBuilder<CalendarItem, Integer> calendarItemQueryBuilder = getCalendarDao().queryBuilder();
            if (upcomingOnly) {
                calendarItemQueryBuilder.where().ge("beginTimeInMillis", now);
            }
            calendarItemQueryBuilder.orderBy("beginTimeInMillis", true);

            if (maxItems > 0) {
                calendarItemQueryBuilder.limit(maxItems);
            }

            return getCalendarDao().query(calendarItemQueryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns active publicity of the given type, in ascending order column order, whose start and
     * end bounds enclose the current moment. A null bound counts as open-ended. The current local
     * time is formatted as text and compared as a string with SQLite's date() of each bound. A
     * null maxItems throws on unboxing, as in getCurrentCalendarEvents.
     */
    public List<Publicity> queryForActivePublicityWithType(Integer type, Long maxItems) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String todaysDate = sdf.format (new Date());
        try {
            QueryBuilder<Publicity, Integer> publicityQueryBuilder = getPublicityDao().queryBuilder();
            publicityQueryBuilder.orderBy("order", true)
                    .where()
                    .eq("type", type)
                    .and()
                    .eq("active", true)
                    .and()
                    .raw("( startDate is null OR  '" + todaysDate + "' >= date(startDate)) " +
                            "and ( endDate is null OR  '" + todaysDate + "' <= date(endDate))");

            if (maxItems > 0) {
                publicityQueryBuilder.limit(maxItems);
            }
            return getPublicityDao().query(publicityQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns approved points whose stored distance is at most range, nearest first. It reads the
     * distance already saved in each row, so results are only as current as that column. A limit
     * of zero or less means no limit.
     */
    public List<InterestPoint> getNearestPOIs(long range, long limit) {
        try {
            QueryBuilder<InterestPoint, Integer> pointOfInterestQueryBuilder = getInterestPointsDao().queryBuilder();
            pointOfInterestQueryBuilder.where().le("distance", range).and().eq("approved", true);
            pointOfInterestQueryBuilder.orderBy("distance", true);
            if (limit > 0) {
                pointOfInterestQueryBuilder.limit(limit);
            }
            return getInterestPointsDao().query(pointOfInterestQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Returns every point whose userId matches, approved or not, ordered by start date and then
     * start hour, newest first. Returns an empty list on SQLException.
     */
    public List<InterestPoint> getPoisFiltered(int userId) {

        try {
            QueryBuilder<InterestPoint, Integer> pointOfInterestQueryBuilder = getInterestPointsDao().queryBuilder();
            pointOfInterestQueryBuilder.where().eq("userId", userId);
            pointOfInterestQueryBuilder.orderBy("start_date", false);
            pointOfInterestQueryBuilder.orderBy("start_hour", false);
            return getInterestPointsDao().query(pointOfInterestQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();

    }

    /**
     * Returns the user's captures, newest date first. Never null; an SQLException yields an empty
     * list.
     */
    @NotNull
    public List<Capture> getCaptures(int userId) {
        try {
            QueryBuilder<Capture, Long> capturesQueryBuilder = getCaptureDao().queryBuilder();
            capturesQueryBuilder.where().eq("userId", userId);
            capturesQueryBuilder.orderBy("date", false);

            return getCaptureDao().query(capturesQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
