/*
 * Declares the Retrofit endpoints the app calls on its backend, along with the Gson-mapped classes
 * those calls send and receive. Sync endpoints take a date string, a page and a record count. They
 * answer with an UpdatesAndDeletes subclass that pairs a typed list of changed rows with deleted
 * ids and a date. Feed, like, comment and rating calls mostly send raw JsonObject bodies or return
 * Call<Any>, leaving the caller to unpack them. Several model classes override getters to reformat
 * stored date text on read, while Gson reads and writes the backing fields unchanged. Each method
 * returns an unexecuted Call, so nothing is sent until the caller executes or enqueues it.
 */
package pt.aldalor.backend.services

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit generates the implementation from these annotations; each method only describes a
 * request, and the base URL and converters come from the Retrofit instance that creates it.
 */
interface APIInterface {

    /**
     * Reply of getToken. Gson matches these fields by their own names, access_token and
     * expires_in, because no SerializedName is given, and leaves null and 0 when the keys are
     * absent.
     */
    class AccessToken {
        internal var access_token: String? = null
        internal var expires_in: Int = 0
    }

    /**
     * Counters for one agenda or info item from the GetReport calls; the -1 id and zero totals
     * remain whenever the server omits a key.
     */
    class Report {
        @SerializedName("ITEM_ID")
        var itemId: Int = -1
        @SerializedName("TOTAL_LIKES")
        var totalLikes: Int = 0
        @SerializedName("TOTAL_COMMENTS")
        var totalComments: Int = 0
        @SerializedName("AVERAGE_RATING")
        var averageRating: Double = 0.0
    }

    /**
     * Base of every sync reply. Gson sets fields reflectively and skips Kotlin's lateinit checks,
     * so a reply missing "deletes" or "date" leaves the field null, and reading it then throws
     * UninitializedPropertyAccessException.
     */
    open class UpdatesAndDeletes {
        lateinit var deletes: List<Delete>
        lateinit var date: String
    }

    /**
     * Each subclass adds only the typed "updates" list; Gson also fills the inherited deletes and
     * date, so one reply yields changed rows, removed ids and the date together.
     */
    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    class InterestPointsUpdates: UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }

    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    class SubcategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<SubCategoryItem>
    }

    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }

    /**
     * When reading, Gson accepts the value name or any alternate; when writing it always uses the
     * value name, so a User sent back carries "User_ID", "Picture" and "Trace".
     */
    class User {
        @SerializedName(value = "User_ID", alternate = arrayOf("ID", ""))
        var user_id: Int = 0

        @SerializedName("Email")
        var email: String? = null

        @SerializedName(value = "Picture", alternate = arrayOf("PICTURE"))
        var picture: String? = null
        @SerializedName(alternate = arrayOf("TRACED"), value = "Trace")
        var trace: String? = null
        @SerializedName(value = "Name")
        var name: String? = null

        @SerializedName(value = "PHONE")
        var phone: String? = null

        /**
         * A reply without IS_PUBLIC reads as false.
         */
        @SerializedName(value = "IS_PUBLIC")
        var isPublic: Boolean = false

        @SerializedName("OPT1")
        var opt1: String? = null

        @SerializedName("OPT2")
        var opt2: String? = null
    }

    /**
     * Shared by Comment and Rating. The -1 ids mean "not set", and because Gson includes
     * superclass fields, these four keys go out with every posted Comment or Rating.
     */
    open class CommentRatingCommon {
        @SerializedName("USER_ID")
        var user_id: Int = -1

        @SerializedName("ITEM_ID")
        var itemId: Int = -1

        @SerializedName("USER_IMAGE")
        var picture: String? = null

        @SerializedName("USER_NAME")
        var name: String? = null
    }

    class Comment : CommentRatingCommon() {
        @SerializedName("COMMENT")
        var text: String? = null

        @SerializedName("CREATED_ON")
        var createdOn: String? = null
            get() {
                return try {
                    BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field))
                } catch (ignored: Exception) {
                    field
                }
            }

        @SerializedName("ID")
        var commentId: Int = -1

        /**
         * Stays true when the server sends no APPROVED key.
         */
        @SerializedName("APPROVED")
        var approved: Boolean = true
    }

    class Rating : CommentRatingCommon() {
        @SerializedName("RATING")
        var rating: Int = 0

        @SerializedName("LAST_UPDATED")
        var lastUpdated: String? = null
            get() {
                return try {
                    SimpleDateFormat("dd/MM", Locale.getDefault()).format(BackOffice.dateFormat.parse(field))
                } catch (ignored: Exception) {
                    field
                }
            }
    }

    class Delete {
        /**
         * Accepts the key in either upper or lower case.
         */
        @SerializedName(value = "DELETED_ID", alternate = arrayOf("deleted_id"))
        var id: Int = 0
    }

    @SuppressLint("ParcelCreator")
    class FeedComment : Parcelable {

        @SerializedName("CREATED_ON")
        var created: String = ""
            get() {
                return try {
                    BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
                } catch (ignored: Exception) {
                    field
                }
            }

        @SerializedName("USER_ID")
        var user_id: Int = 0
        @SerializedName("USER_PHOTO")
        var user_photo: String? = null
        @SerializedName("TEXT")
        var text: String? = null
        @SerializedName("USER_NAME")
        var user_name: String? = null
        /**
         * Created per instance, so parsing one comment never shares formatter state with another;
         * SimpleDateFormat itself is not thread-safe.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            TODO("not implemented")
        }

        override fun describeContents(): Int {
            TODO("not implemented")
        }

        /**
         * Fills all five fields and returns the same instance for chained building, as in
         * FeedComment().setComment(...). created is stored exactly as given and is reformatted
         * only when read through its getter.
         */
        fun setComment(user_id: Int, user_photo: String?, text: String, user_name: String?, created: String) :FeedComment {
            this.user_id = user_id
            this.user_photo = user_photo
            this.text = text
            this.user_name = user_name
            this.created = created
            return this
        }
    }

    /**
     * One feed post. When Gson builds it, each nested "Comments" entry becomes a FeedComment, and
     * the empty list remains if the key is absent.
     */
    class FeedElement {
        @SerializedName("ID")
        var post_id: Int = 0

        @SerializedName("USER_ID")
        var user_id: Int = 0
        /**
         * Not annotated; used only by the date getter below.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        @SerializedName("USER_PICTURE")
        var user_photo: String? = null
        @SerializedName("TEXT")
        var text: String? = null
        @SerializedName("PHOTO")
        var photo: String? = null
        @SerializedName("LIKED")
        var liked: Boolean = false
        @SerializedName("LIKES")
        var likes: Int = 0
        @SerializedName("Comments")
        var comments: List<FeedComment> = ArrayList()
        @SerializedName("USER_NAME")
        var user_name: String? = null

        @SerializedName("STATE")
        var state: Int = 0

        @SerializedName("CREATED_ON")
        var date: String? = ""
            get() {
                return try {
                    BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
                } catch (ignored: Exception) {
                    field
                }
            }
    }

    /**
     * Type and ContentID are nullable, so a missing key stays null instead of reading as 0, while
     * a missing ID gives -1.
     */
    class NotificationObj {
        @SerializedName(value = "Body")
        var body: String? = null

        @SerializedName(value = "ID")
        var notificationId: Int = -1

        @SerializedName(value = "Type")
        var type: Int? = null

        @SerializedName(value = "ContentID")
        var contentID: Int? = null

        @SerializedName(value = "Title")
        var title: String? = null

        @SerializedName(value = "Subtitle")
        var subtitle: String? = null

        @SerializedName(value = "Theme")
        var theme: String? = null
    }

    @GET("InterestPoint/GetUpdatesAndDeletes/21")
    @Headers("Content-Type: application/json")
    fun getInterestPoints(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String,
        @Query("user_id") userId: String?
    ): Call<InterestPointsUpdates>

    /**
     * A null tag likewise drops the tag parameter.
     */
    @GET("Info/GetUpdatesAndDeletesHighlights/21")
    @Headers("Content-Type: application/json")
    fun getHighlights(@Query("date") date: String,
                      @Query("tag") tag: String?,
                      @Query("page") page: Int,
                      @Query("records") rows: Int,
                      @Query("lang") language: String): Call<InfoUpdates>

    /**
     * Both overloads share one path; this one sends no user_id. With Call<Any>, Gson returns plain
     * maps and lists, with numbers as Double, and the caller must cast them.
     */
    @GET("Feed/GetFeedPosts/21")
    @Headers("Content-Type: application/json")
    fun getUserPosts(
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<Any>

    @GET("Feed/GetFeedPosts/21")
    @Headers("Content-Type: application/json")
    fun getUserPosts(
        @Query("user_id") userId: String?,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<Any>

    /**
     * Same paging as getUserPosts, on the per-user path.
     */
    @GET("Feed/GetFeedPostsFromUser/21")
    @Headers("Content-Type: application/json")
    fun getUserPostsFromUser(
        @Query("user_id") userId: String?,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<Any>

    /**
     * With no Content-Type annotation, the body's media type is whatever the registered converter
     * assigns.
     */
    @POST("Feed/PostFeedPost/21")
    fun postNewPublish(
        @Body jsonObject: JsonObject
    ): Call<JsonObject>

    /**
     * post_id goes in the URL and the comment content in the JSON body; Call<Void> discards any
     * reply body.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedComment")
    fun commentPosts(
        @Query("post_id") postId: Int,
        @Body jsonObject: JsonObject
    ): Call<Void>

    /**
     * Like and dislike differ only by path; both pass the two ids as query parameters.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedLike")
    fun likePosts(
        @Query("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedDislike")
    fun dislikePosts(
        @Query("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<Void>

    /**
     * The body holds the edited content, and the post and user ids ride in the query.
     */
    @POST("Feed/EditFeedPost/21")
    fun postEdit(
        @Body jsonObject: JsonObject,
        @Query("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<Void>

    /**
     * The path already holds event_id; Retrofit appends post_id and user_id after it, and this
     * delete is sent as a GET.
     */
    @GET("Feed/DeleteFeedPost?event_id=21")
    fun deleteFeedPost(
        @Query("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<Void>

    /**
     * theme is non-null here, so the parameter is always sent.
     */
    @GET("Info/GetUpdatesAndDeletes/21")
    @Headers("Content-Type: application/json")
    fun getInfos(@Query("date") date: String,
                 @Query("theme") theme: String,
                 @Query("page") page: Int,
                 @Query("records") rows: Int,
                 @Query("lang") language: String): Call<InfoUpdates>

    @GET("Info/GetUpdatesAndDeletesSubcategories/21")
    @Headers("Content-Type: application/json")
    fun getSubcategories(@Query("date") date: String,
                         @Query("theme") theme: String,
                         @Query("page") page: Int,
                         @Query("records") rows: Int,
                         @Query("lang") language: String): Call<SubcategoriesUpdates>

    @GET("Agenda/GetUpdatesAndDeletes/21")
    @Headers("Content-Type: application/json")
    fun getCalendar(@Query("date") date: String,
                    @Query("page") page: Int,
                    @Query("records") rows: Int,
                    @Query("lang") language: String): Call<CalendarUpdates>

    /**
     * Carries a width parameter and, unlike the other sync calls, no language.
     */
    @GET("Publicity/GetUpdatesAndDeletes/21")
    @Headers("Content-Type: application/json")
    fun getPublicity(@Query("date") date: String,
                     @Query("width") width: Int,
                     @Query("page") page: Int,
                     @Query("records") rows: Int): Call<PublicityUpdates>

    /**
     * Comments and ratings come back untyped via Call<Any>; only the report maps to a class.
     */
    @GET("Agenda/GetComments/21")
    @Headers("Content-Type: application/json")
    fun getCalendarComments(@Query("agenda_id") id: Int, @Query("user_id") userId: String?): Call<Any>

    @GET("Agenda/GetRatings/21")
    @Headers("Content-Type: application/json")
    fun getRatingsAgenda(@Query("id") id: Int): Call<Any>

    @GET("Agenda/GetReport/21")
    @Headers("Content-Type: application/json")
    fun getCalendarReport(@Query("id") id: Int): Call<Report>

    /**
     * Login and register both post a free-form JsonObject and read the reply into User through its
     * alternate keys.
     */
    @Headers("Content-Type: application/json")
    @POST("User/Login")
    fun loginUser(@Body user: JsonObject): Call<User>

    @Headers("Content-Type: application/json")
    @POST("User/Register2")
    fun registerUser(@Body user: JsonObject): Call<User>

    /**
     * The user id goes in the query, and the changed fields in the body.
     */
    @Headers("Content-Type: application/json")
    @POST("User/UpdateUser/21")
    fun updateUser(
        @Query("user_id") userId: Int, @Body user: JsonObject): Call<User>

    @Headers("Content-Type: application/json")
    @POST("User/UpdateUserPicture")
    fun updateUserPhoto(@Body user: JsonObject): Call<String>

    @GET("User/GetAllUsers/21")
    @Headers("Content-Type: application/json")
    fun getAllUsers(): Call<Any>

    @GET("Info/GetComments/21")
    @Headers("Content-Type: application/json")
    fun getInfoComments(@Query("info_id") id: Int, @Query("user_id") userId: String?): Call<Any>

    @GET("Info/GetRatings/21")
    @Headers("Content-Type: application/json")
    fun getRatingsInfo(@Query("id") id: Int): Call<Any>

    @GET("Info/GetReport/21")
    @Headers("Content-Type: application/json")
    fun getInfoReport(@Query("id") id: Int): Call<Report>

    /**
     * Agenda and info likes come back as a JsonArray, user likes as a JsonObject.
     */
    @GET("Agenda/GetLikesByUser/21")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserAgendaLikes(@Query("user_id") userId: Int): Call<JsonArray>

    @GET("Info/GetLikesByUser/21")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserInfoLikes(@Query("user_id") userId: Int): Call<JsonArray>

    @GET("User/GetLikesByUser/21")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserLikes(@Query("user_id") userId: Int): Call<JsonObject>

    /**
     * The like and dislike posts send a JsonObject, and Gson reads the reply as a single Int.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostLike")
    fun postItemLike(@Body like: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostDislike")
    fun postItemDislike(@Body dislike: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostLike")
    fun postAgendaLike(@Body like: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostDislike")
    fun postAgendaDislike(@Body dislike: JsonObject): Call<Int>

    /**
     * Gson serializes Rating from its fields, including the inherited USER_ID, ITEM_ID, USER_IMAGE
     * and USER_NAME keys. lastUpdated is sent as stored, not as the "dd/MM" text its getter
     * returns.
     */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostRating")
    fun postRatingAgenda(@Body rating: Rating): Call<Int>

    /**
     * Uses HTTP DELETE with both ids in the query.
     */
    @DELETE("Agenda/DeleteComment/21")
    fun deleteCalendarComment(@Query("comment_id") commentId: Int, @Query("user_id") userId: Int): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostComment")
    fun postCalendarComment(@Body comment: Comment): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostComment")
    fun postInfoComment(@Body comment: Comment): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostRating")
    fun postRatingInfo(@Body rating: Rating): Call<Int>

    @DELETE("Info/DeleteComment/21")
    fun deleteInfoComment(@Query("comment_id") commentId: Int, @Query("user_id") userId: Int): Call<Int>

    @GET("Trace/GetUsersCoords/21")
    @Headers("Content-Type: application/json")
    fun getUserCoords(): Call<JsonArray>

    /**
     * The coordinates go as strings, so their precision and decimal separator are whatever the
     * caller formatted.
     */
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/21")
    fun postUserCoords(
        @Query("id") id: Int,
        @Query("user_id") userId: Int,
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("created_by") createdBy: Int
    ): Call<Void>

    /**
     * Retrofit keeps the emp_id already written in the path and adds theme after it.
     */
    @POST("Info/PostInfo/21?emp_id=82")
    fun postInfo(
        @Query("theme") theme: String,
        @Body jsonObject: JsonObject
    ): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("InterestPoint/PostInterestPoint/21?emp_id=82")
    fun postCapture(@Body jsonObject: JsonObject, @Query("lang") language: String): Call<Void>

    /**
     * Retrofit writes editImage into the query as "true" or "false".
     */
    @Headers("Content-Type: application/json")
    @POST("InterestPoint/EditPostInterestPoint/21?emp_id=82")
    fun updateCapture(@Body jsonObject: JsonObject,
                      @Query("pointId") pointId: String,
                      @Query("lang") language: String,
                      @Query("editImage") editImage: Boolean): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("Publicity/PostClicksAndImpressions")
    fun postPublicityClicksAndImpressions(@Body ads: JsonObject): Call<Void>

    @POST("Token/PostTokenV2")
    fun postNotificationToken(@Body jsonObject: JsonObject): Call<Void>

    @GET("User/GetStoreLink/21")
    fun getStoreLink(@Query("platform") platform: String): Call<JsonObject>

    @POST("Notifications/DeliveryReport/21")
    fun postNotificationDeliveryReport(@Body jsonObject: JsonObject): Call<Void>

    @POST("Notifications/ReadReport/21")
    fun postNotificationReadReport(@Body jsonObject: JsonObject): Call<Void>

    @FormUrlEncoded
    @POST("security/token?21")
    fun getToken(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String
    ): Call<AccessToken>

    /**
     * Returns the untyped history for one device token.
     */
    @GET("Notifications/NotificationHistory/21")
    fun getNotificationHistory(@Query("device_token") deviceToken: String): Call<Any>

    @GET("Parameter/GetParamsByEvent/21")
    @Headers("Content-Type: application/json")
    fun getParamsItem(): Call<JsonArray>

    /**
     * The reply is a single integer; a null userId omits user_id.
     */
    @GET("User/GetUpdatePriority/21")
    fun getUpdatePriority(
        @Query("version") version: Int,
        @Query("platform") platform: String,
        @Query("user_id") userId: String?
    ): Call<Int>


    /**
     * The email travels in the query string, not in a body.
     */
    @POST("User/RecoverPassword/21")
    fun recoverPassword(@Query("email") email: String): Call<Void>

}
