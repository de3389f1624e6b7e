/*
 * Connects the Android client to the back-office REST service. It fetches a bearer token with a
 * password grant, syncs calendar items, infos, subcategories, highlights, interest points and
 * publicity into the local ORMLite database, and posts user actions such as likes, comments,
 * ratings, captures and notification reports. Every request goes through one Retrofit instance,
 * whose OkHttp interceptor reads the stored token from SharedPreferences on each call, so a
 * refreshed token applies at once. Successes store data or answer a Listener, and HTTP and network
 * failures go through serverError and clientError. Paged syncs recurse page by page, queue row
 * writes on Needle background threads and save the server's date so the next sync asks only for
 * later changes.
 */
package pt.aldalor.backend.services

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.j256.ormlite.table.TableUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.sql.SQLException
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import needle.Needle
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONException
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.APIInterface.AccessToken
import pt.aldalor.backend.services.APIInterface.CalendarUpdates
import pt.aldalor.backend.services.APIInterface.Comment
import pt.aldalor.backend.services.APIInterface.InfoUpdates
import pt.aldalor.backend.services.APIInterface.InterestPointsUpdates
import pt.aldalor.backend.services.APIInterface.PublicityUpdates
import pt.aldalor.backend.services.APIInterface.Rating
import pt.aldalor.backend.services.APIInterface.Report
import pt.aldalor.backend.services.APIInterface.SubcategoriesUpdates
import pt.aldalor.backend.services.APIInterface.User
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Wraps one Backend and reuses its SharedPreferences and DBHelper. Building an instance also
 * builds the Retrofit client and the API proxy in init, so the Backend's preferences must already
 * be usable at that point.
 */
class BackOffice(private val backendInstance: Backend) {
    /**
     * Set once by the client getter and then kept. Later reads of client return this same
     * instance, so the OkHttpClient built on those later reads is never used by any request.
     */
    private var retrofit: Retrofit? = null
    /**
     * The store shared with the rest of the backend. Keys read and written here include MY_TOKEN,
     * MY_TOKEN_DATE, UserId, Language, NotificationCode, the cached profile fields and the
     * per-feed Last...Update dates.
     */
    private val preferences: SharedPreferences = backendInstance.preferences
    /**
     * Retrofit proxy for APIInterface, assigned in init. Every network method in this class goes
     * through it, so it must exist before any of them is called.
     */
    private var apiInterface: APIInterface

    /**
     * hourFormat and dayFormat use the device time zone and the default locale when this is made,
     * so "MMM" gives localised month names.
     */
    private val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * parseDate uses this to fill startDate and lastDate from timestamps that dateFormat has
     * parsed as UTC.
     */
    private val dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    private val dayFormatEU = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    private val database: DBHelper = backendInstance.database
    /**
     * Byte ceiling for the JPEG that getImageBase64 encodes. The compression quality keeps
     * dropping until the output is no larger than this.
     */
    private val MB_3 = 3194304

    /**
     * Read fresh on each access, so a language change applies to the next request without
     * rebuilding anything. Returns "en" when no Language is stored.
     */
    private val currentLanguage: String
        get() = preferences.getString("Language", "en")

    /**
     * Sets the shared dateFormat to UTC so the server's timestamps parse as UTC, then builds the
     * API proxy. This is the first read of client, so this is where the Retrofit instance is
     * created.
     */
    init {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        apiInterface = client.create(APIInterface::class.java)
    }

    /**
     * Each read builds a new OkHttpClient, but only the first read, while retrofit is still null,
     * hands it to Retrofit. The connection pool keeps no idle connections, so each call opens a
     * new one; connect and read each time out after 15 seconds. The base URL comes from the
     * backoffice.url system property and falls back to BuildConfig.SERVICE_URL when that property
     * is unset.
     */
    private val client: Retrofit
        get() {
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
            httpClient.addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    // The token is read on every request rather than when the client is built, so
                    // a token saved later by getTokenFromService is used by the very next call.
                    // With no stored token, the header is "Bearer " followed by an empty string.
                    val token = preferences.getString("MY_TOKEN", "")
                    val original = chain.request()
                    val request = original.newBuilder().header("Authorization", "Bearer ${token!!}").build()
                    return chain.proceed(request)
                }
            })
            val client = httpClient.build()
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                        .baseUrl(System.getProperty("backoffice.url", pt.aldalor.backend.BuildConfig.SERVICE_URL))
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build()
            }
            return retrofit!!
        }

    /**
     * Answers with the stored token while the current time is before MY_TOKEN_DATE, and otherwise
     * requests a new one. The two paths hand the listener different values: the token string here,
     * and the Int update priority from getUpdatePriority after a refresh. For example, a token
     * saved at time T has the deadline T + 1,800,000 ms, so a call at T + 20 minutes reuses it and
     * a call at T + 31 minutes refreshes it.
     */
    fun getToken(listener: Listener<Any>?) {
        val expiringDate = preferences.getLong("MY_TOKEN_DATE", 0)
        val token = preferences.getString("MY_TOKEN", null)
        // Both conditions are needed. The default deadline of 0 always forces a refresh, and so
        // does a missing token, even when a deadline is still stored.
        if (System.currentTimeMillis() < expiringDate && token != null) {
            listener?.onResponse(token)
        } else {
            getTokenFromService(listener)
        }
    }

    /**
     * Requests a new token with the password grant and stores it with a deadline 30 minutes ahead
     * (1,800,000 ms). It then chains into getUpdatePriority with the same listener. A server error
     * or a network failure reaches the listener.
     */
    private fun getTokenFromService(listener: Listener<Any>?) {
        apiInterface.getToken(pt.aldalor.backend.BuildConfig.USER, pt.aldalor.backend.BuildConfig.PASS, "password").enqueue(object : Callback<AccessToken> {
            override fun onResponse(call: Call<AccessToken>, response: retrofit2.Response<AccessToken>) {
                if (response.isSuccessful) {
                    // The body is taken as non-null here, so a successful answer must carry an
                    // AccessToken.
                    val token = response.body()!!.access_token
                    val deadline = System.currentTimeMillis() + 30 * 60 * 1000 //30 minutes of expiration
                    val preferencesEditor: SharedPreferences.Editor = preferences.edit()
                    preferencesEditor.putString("MY_TOKEN", token)
                    preferencesEditor.putLong("MY_TOKEN_DATE", deadline)
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once. The interceptor therefore sends the new token on the next request,
                    // including the getUpdatePriority call below.
                    preferencesEditor.apply()

                    // The refresh path ends in this call, so the listener's answer comes from
                    // getUpdatePriority: the priority, an error body or "error".
                    getUpdatePriority(listener)
                } else {
                    // A 401 here does not start another token request, because serverError skips
                    // paths ending in security/token.
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<AccessToken>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Asks the service for the update priority of this build. It sends the Backend's versionCode,
     * the platform name "android" and the stored user id, or null when the stored id is the
     * default -1. On success the listener receives the Int body.
     */
    private fun getUpdatePriority(listener: Listener<Any>?) {
        val userId: Int = preferences.getInt("UserId", -1)
        val userIdQuery = if (userId == -1) null else userId.toString()

        apiInterface.getUpdatePriority(backendInstance.versionCode, "android", userIdQuery).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    Log.d("BO", "Update priority: ${response.body()!!}")
                    Log.d("UpdatePriorityService", "successful")
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Fetches the store link for android and saves it as STORE_LINK only when the body holds a
     * non-empty android_link. An absent or empty value leaves any earlier link in place. There is
     * no listener, so errors are only logged.
     */
    fun getStoreLink() {

        apiInterface.getStoreLink("android").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: retrofit2.Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {

                    var storelink: String? = null
                    if (response.body()!!.has("android_link")) {
                        storelink = response.body()!!["android_link"].asString
                    }

                    if (!storelink.isNullOrEmpty())
                        preferences.edit().putString("STORE_LINK", storelink).apply()

                    Log.d("StoreLinkService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })

    }

    /**
     * Creates a JsonObject with information about the report and execute a post instruction to the callabble.
     * @param themeToParse  the themeToParse chosen by the user
     * @param answersToSend the list of answers to question taken from view
     * @param listener      a listener to pass the information
     */
    fun postInfo(themeToParse: String, answersToSend: String, listener: Listener<Any>?) {
        // Accents are removed from the theme before it is sent, so a theme such as "Notícias" goes
        // out as "Noticias".
        val strippedTheme = stripAccents(themeToParse)

        val jsonObject = JsonObject()
        // TITLE names the platform and the installed version code, so version 42 gives "android
        // (42)". LANGUAGE and TAG both carry the stored language, "en" by default.
        jsonObject.addProperty("TITLE", "android (" + getVersionCode(backendInstance.context).toString() + ")")
        jsonObject.addProperty("LANGUAGE", preferences.getString("Language", "en"))
        jsonObject.addProperty("DESCRIPTION", answersToSend)
        jsonObject.addProperty("TAG", preferences.getString("Language","en"))

        // The listener receives null on success, the error body text on an HTTP error and "error"
        // on a network failure.
        apiInterface.postInfo(strippedTheme, jsonObject).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("postInfoService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Reads versionCode from the package manager for the context's own package. If that package
     * cannot be found, it logs the exception and returns 1.
     */
    fun getVersionCode(context: Context): Int {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return 1
    }

    /**
     * Registers the push token with the service. user_id is added only when a user id is stored,
     * so an anonymous device still registers. The call has no listener, so errors are only logged.
     */
    fun postNotificationToken(refreshedToken: String) {
        val jsonObject = JsonObject()
        val userId = preferences.getInt("UserId", -1)
        if (userId != -1) {
            jsonObject.addProperty("user_id", userId)
        }
        // The same fixed event_id and employee_id values are also sent by the like, dislike and
        // feed post methods.
        jsonObject.addProperty("event_id", 21)
        jsonObject.addProperty("token", refreshedToken)
        jsonObject.addProperty("platform", "android")
        jsonObject.addProperty("employee_id", 82)
        jsonObject.addProperty("LANGUAGE", preferences.getString("Language", "en"))
        Log.d("Backoffice", "JSON " + jsonObject.toString())

        apiInterface.postNotificationToken(jsonObject).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("postNotCode", "notification code sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Reports which notifications were read. DeviceToken is added even when NotificationCode is
     * unset; Gson then stores it as a JSON null. The delivery report below leaves the key out in
     * that case. Every id goes into the Notifications array in order, and an empty array is still
     * sent.
     */
    fun postNotificationReadReport(notificationIds: IntArray) {
        val jsonObject = JsonObject()
        val userId = preferences.getInt("UserId", -1)
        if (userId != -1) {
            jsonObject.addProperty("User_id", userId)
        }
        jsonObject.addProperty("Emp_id", 82)
        jsonObject.addProperty("DeviceToken", preferences.getString("NotificationCode", null))

        val notifications = JsonArray()

        for (i in notificationIds) {
            notifications.add(i)
        }
        jsonObject.add("Notifications", notifications)

        apiInterface.postNotificationReadReport(jsonObject).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("reportSent", "Report sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Builds the same body as postNotificationReadReport, except that DeviceToken is left out
     * entirely when no NotificationCode is stored. Errors are only logged.
     */
    fun postNotificationDeliveryReport(notificationIds: IntArray) {
        val jsonObject = JsonObject()
        val userId = preferences.getInt("UserId", -1)
        if (userId != -1) {
            jsonObject.addProperty("User_id", userId)
        }
        jsonObject.addProperty("Emp_id", 82)
        val token = preferences.getString("NotificationCode", null)
        if (token != null) {
            jsonObject.addProperty("DeviceToken", token)
        }
        val notifications = JsonArray()

        for (i in notificationIds) {
            notifications.add(i)
        }
        jsonObject.add("Notifications", notifications)

        apiInterface.postNotificationDeliveryReport(jsonObject).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("DeliveryReportSent", "Report sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Looks up the history by the stored NotificationCode, which is null when none was saved. The
     * body is declared as Any, so Gson builds plain collections, and it is cast to List before it
     * reaches the listener. The service must therefore answer with a JSON array.
     */
    fun getNotificationHistory(listener: Listener<Any>?) {
        val token = preferences.getString("NotificationCode", null)
        apiInterface.getNotificationHistory(token).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!! as List<*>)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Registers a user and caches the profile. Username and Email come from the request's
     * capitalised "Name" and "Email" fields, so the caller's JsonObject must contain both. The id,
     * picture, visibility and trace come from the returned User. The listener is answered with
     * null only after editor.apply(), so anything that reads the preferences after that sees the
     * new profile.
     */
    fun registerUser(listener: Listener<Any>?, user: JsonObject) {
        apiInterface.registerUser(user).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: retrofit2.Response<User>) {
                if (response.isSuccessful) {
                    val editor = preferences.edit()
                    editor.putString("Username", user.get("Name").asString)
                    editor.putString("Email", user.get("Email").asString)
                    try {
                        val userProfile = response.body()!!
                        editor.putInt("UserId", userProfile.user_id)
                        editor.putString("ProfilePicture", userProfile.picture)
                        editor.putBoolean("IsPublic", userProfile.isPublic)
                        editor.putString("Trace", userProfile.trace)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    Log.d("registerUser BO", "successful")
                    editor.apply()
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Logs in and replaces the cached profile with the server's. Email is taken from the request's
     * lowercase "email" field, and everything else comes from the returned User. The listener is
     * answered before the user's likes are fetched, so the like table may still hold the previous
     * rows when the listener runs.
     */
    fun loginUser(listener: Listener<Any>?, user: JsonObject) {
        Log.i("user", "" + user.get("email"))
        apiInterface.loginUser(user).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: retrofit2.Response<User>) {
                if (response.isSuccessful) {
                    val userProfile = response.body()!!
                    val userId = userProfile.user_id
                    val editor = preferences.edit()
                    editor.putInt("UserId", userId)
                    editor.putString("Username", userProfile.name)
                    editor.putString("Email", user.get("email").asString)
                    editor.putString("ProfilePicture", userProfile.picture)
                    editor.putString("Trace", userProfile.trace)
                    editor.putString("Phone", userProfile.phone)
                    editor.putString("Option1", userProfile.opt1)
                    editor.putString("Option2", userProfile.opt2)
                    editor.putBoolean("IsPublic", userProfile.isPublic)
                    Log.d("loginUser BO", "successful")
                    editor.apply()
                    listener?.onResponse(null)
                    // Runs after the profile is saved and uses the id from the response, not
                    // whatever id was stored before the login.
                    getUserLikes(userId)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Replaces the local like table with the server's view. The table is cleared first. Each id in
     * AGENDAS is then stored with the type "Calendar" and each id in INFOS with the type "Info".
     * If clearing fails, it is only logged and the inserts still run. Both arrays must be present
     * in the body. There is no listener, so errors are only logged.
     */
    fun getUserLikes(userId: Int) {
        apiInterface.getUserLikes(userId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: retrofit2.Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    try {
                        TableUtils.clearTable(database.connectionSource, UserLike::class.java)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    Log.i("UserLikes", response.body()!!.toString())

                    val jsonObject = response.body()!!
                    val agendas = jsonObject.getAsJsonArray("AGENDAS")
                    val infos = jsonObject.getAsJsonArray("INFOS")
                    for (element in agendas) {
                        database.userLikesDao.create(UserLike(element.asInt, "Calendar", userId))
                    }
                    for (element in infos) {
                        database.userLikesDao.create(UserLike(element.asInt, "Info", userId))
                    }

                    Log.d("ServiceUserLikes", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Passes the raw JsonArray body to the listener without storing anything.
     */
    fun getUserCoords(listener: Listener<Any>?) {
        apiInterface.getUserCoords().enqueue(object : Callback<JsonArray> {
            override fun onResponse(call: Call<JsonArray>, response: retrofit2.Response<JsonArray>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful) {
                        listener?.onResponse(response.body())
                    }
                    Log.d("UserCoordsService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends a like for an info. The body carries the user, the item's id as info_id and the fixed
     * event and employee ids. The listener receives the Int body, the error text or "error".
     */
    fun postItemLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_id", userId)
        jsonObject.addProperty("event_id", 21)
        jsonObject.addProperty("employee_id", 82)
        jsonObject.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON " + jsonObject.toString())

        apiInterface.postItemLike(jsonObject).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Builds exactly the same body as postItemLike, with the item id still under info_id; only the
     * endpoint differs.
     */
    fun postAgendaLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_id", userId)
        jsonObject.addProperty("event_id", 21)
        jsonObject.addProperty("employee_id", 82)
        jsonObject.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON " + jsonObject.toString())

        apiInterface.postAgendaLike(jsonObject).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Same body as postItemLike, sent to the info dislike endpoint.
     */
    fun postItemDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_id", userId)
        jsonObject.addProperty("event_id", 21)
        jsonObject.addProperty("employee_id", 82)
        jsonObject.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON " + jsonObject.toString())

        apiInterface.postItemDislike(jsonObject).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Same body as postItemLike, sent to the agenda dislike endpoint.
     */
    fun postAgendaDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_id", userId)
        jsonObject.addProperty("event_id", 21)
        jsonObject.addProperty("employee_id", 82)
        jsonObject.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON " + jsonObject.toString())

        apiInterface.postAgendaDislike(jsonObject).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Hands the Report body to the listener. HTTP errors go to serverError with a null listener,
     * so the listener is never called in that case.
     */
    fun getInfoReport(listener: Listener<Any>?, itemId: Int) {
        apiInterface.getInfoReport(itemId).enqueue(object : Callback<Report> {
            override fun onResponse(call: Call<Report>, response: retrofit2.Response<Report>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetInfoReportService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Works like getInfoReport for a calendar item. On an HTTP error the listener is never called.
     */
    fun getCalendarReport(listener: Listener<Any>?, id: Int) {
        apiInterface.getCalendarReport(id).enqueue(object : Callback<Report> {
            override fun onResponse(call: Call<Report>, response: retrofit2.Response<Report>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetAgendaReportService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Sends the item id together with the stored user id, or null when none is stored. The
     * listener receives the body as Gson builds it for Any. On an HTTP error the listener is never
     * called.
     */
    fun getInfoComments(listener: Listener<Any>?, itemId: Int) {
        val userId: Int = preferences.getInt("UserId", -1)
        val userIdQuery = if (userId == -1) null else userId.toString()

        apiInterface.getInfoComments(itemId, userIdQuery).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetInfoCommentsService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Works like getInfoComments for a calendar item, including the null user id when no user is
     * stored.
     */
    fun getCalendarComments(listener: Listener<Any>?, itemId: Int) {
        val userId: Int = preferences.getInt("UserId", -1)
        val userIdQuery = if (userId == -1) null else userId.toString()

        apiInterface.getCalendarComments(itemId, userIdQuery).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetAgendaCommentsServi", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Hands the info's ratings body to the listener. On an HTTP error the listener is never
     * called.
     */
    fun getRatingsInfo(listener: Listener<Any>?, itemId: Int) {
        apiInterface.getRatingsInfo(itemId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetRatingsService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Works like getRatingsInfo for a calendar item.
     */
    fun getRatingsAgenda(listener: Listener<Any>?, itemId: Int) {
        apiInterface.getRatingsAgenda(itemId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetRatingsService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Builds a Comment from the arguments and posts it. On success the listener gets null and the
     * Int body is not used.
     */
    fun postInfoComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {
        val comment = Comment()
        comment.user_id = userId
        comment.itemId = itemId
        comment.text = text

        apiInterface.postInfoComment(comment).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Works like postInfoComment but sends the comment to the calendar endpoint.
     */
    fun postCalendarComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {
        val comment = Comment()
        comment.user_id = userId
        comment.itemId = itemId
        comment.text = text
        apiInterface.postCalendarComment(comment).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Deletes an info comment by its id and the user's id. On success the listener gets null.
     */
    fun deleteInfoComment(listener: Listener<Any>?, commentId: Int, userId: Int) {
        apiInterface.deleteInfoComment(commentId, userId).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Works like deleteInfoComment for a calendar comment.
     */
    fun deleteCalendarComment(listener: Listener<Any>?, commentId: Int, userId: Int) {
        apiInterface.deleteCalendarComment(commentId, userId).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {

                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Posts a rating for an info. On success the listener receives the Int body.
     */
    fun postItemRatingInfo(listener: Listener<Any>?, userId: Int, itemId: Int, ratingNum: Int) {
        val rating = Rating()
        rating.user_id = userId
        rating.itemId = itemId
        rating.rating = ratingNum

        apiInterface.postRatingInfo(rating).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Works like postItemRatingInfo but sends the rating to the agenda endpoint.
     */
    fun postItemRatingAgenda(listener: Listener<Any>?, userId: Int, itemId: Int, ratingNum: Int) {
        val rating = Rating()
        rating.user_id = userId
        rating.itemId = itemId
        rating.rating = ratingNum

        apiInterface.postRatingAgenda(rating).enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Loads one page of posts written by the stored user, nRows per page; a missing user is sent
     * as null. The body is cast to List for the listener, and on an HTTP error the listener is
     * never called.
     */
    fun getFeedByUser(listener: Listener<Any>?, page: Int, nRows: Int) {
        val userId: Int = preferences.getInt("UserId", -1)
        val userIdQuery = if (userId == -1) null else userId.toString()

        apiInterface.getUserPostsFromUser(userIdQuery, page, nRows).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val feed = response.body()!! as List<*>
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(feed)
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Chooses between two getUserPosts overloads. With a stored user it sends that id; without one
     * it calls the overload that takes only the page and nRows. Both paths cast the body to List
     * and skip the listener on HTTP errors.
     */
    fun getFeedPosts(listener: Listener<Any>?, page: Int, nRows: Int) {
        val userId: Int = preferences.getInt("UserId", -1)
        val userIdQuery = if (userId == -1) null else userId.toString()

        if (userId != -1) {
            apiInterface.getUserPosts(userIdQuery, page, nRows).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful) {
                        val feed = response.body()!! as List<*>
                        Log.d("URL", "" + response.raw().request().url())
                        listener?.onResponse(feed)
                    } else {
                        serverError(call, response, null)
                    }
                }
            })
        } else {
            apiInterface.getUserPosts(page, nRows).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful) {
                        val feed = response.body()!! as List<*>
                        Log.d("URL", "" + response.raw().request().url())
                        listener?.onResponse(feed)
                    } else {
                        serverError(call, response, null)
                    }
                }
            })
        }
    }

    /**
     * Likes a feed post. On success the listener gets null; an HTTP error is only logged.
     */
    fun likePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        apiInterface.likePosts(postId, userId).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Deletes a feed post for the given user. On success the listener gets null; an HTTP error is
     * only logged.
     */
    fun deletePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        apiInterface.deleteFeedPost(postId, userId).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Removes a like from a feed post. On success the listener gets null.
     */
    fun dislikePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        apiInterface.dislikePosts(postId, userId).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * The comment body carries the user, the text and the fixed employee id. The post id travels
     * as a separate argument.
     */
    fun commentPost(postId: Int, userId: Int, text: String, listener: Listener<Any>?) {
        val jsonObject = JsonObject()
        try {
            jsonObject.addProperty("user_id", userId)
            jsonObject.addProperty("text", text)
            jsonObject.addProperty("employee_id", 82)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        apiInterface.commentPosts(postId, jsonObject).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * The url string is built only for the log line. The request itself goes through postEdit with
     * the caller's JsonObject, the post id and the user id. On success the listener gets null;
     * both HTTP and network errors skip it.
     */
    fun editPost(postId: Int, userId: Int, jsonObject: JsonObject, listener: Listener<Any>?) {
        val url = "https://backoffice.example/api/Feed/EditFeedPost?event_id=21&user_id=$userId&post_id=$postId"
        try {
            Log.e("BO", "POST "+url+" " +jsonObject.get("employee_id")+" "+
                    jsonObject.get("user_id")+" "+
                    jsonObject.get("text")+" "+
                    jsonObject.get("photo"))
        }catch (e: JSONException) {
            e.printStackTrace()
        }

        apiInterface.postEdit(jsonObject, postId, userId).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Adds employee_id and user_id to the caller's own JsonObject before sending, so the caller's
     * object changes too. user_id is -1 when no user is stored. On success the listener receives
     * the created post as the server's JsonObject.
     */
    fun addNewPost(jsonObject: JsonObject, listener: Listener<Any>?) {
        try {
            jsonObject.addProperty("employee_id", 82)
            jsonObject.addProperty("user_id", preferences.getInt("UserId", -1))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            Log.e("BO", "POST https://backoffice.example/api/Feed/PostFeedPost/21 " + jsonObject.get("employee_id") + " " +
                    jsonObject.get("user_id") + " " +
                    jsonObject.get("text") + " " +
                    jsonObject.get("photo"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        apiInterface.postNewPublish(jsonObject).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: retrofit2.Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val newPost: JsonObject = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(newPost)
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Incremental sync of calendar items. The request sends the stored LastCalendarUpdate date, or
     * the built-in default when none is stored. Each full page leads to a request for the next
     * page, and only the last, shorter page saves the server's date and answers the listener. For
     * example, with nRows 100 and 250 changes, pages 0, 1 and 2 return 100, 100 and 50 rows. If
     * any page fails, the date is not saved, so the next sync starts from the old date again and
     * createOrUpdate rewrites the same rows.
     */
    fun getCalendar(listener: Listener<Any>?, page: Int, nRows: Int) {
        val date = preferences.getString("LastCalendarUpdate", "2004-02-11T00:00:00.000Z")
        val language = currentLanguage

        apiInterface.getCalendar(date, page, RECORDS, language).enqueue(object : Callback<CalendarUpdates> {
            override fun onResponse(call: Call<CalendarUpdates>, response: retrofit2.Response<CalendarUpdates>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    // writeItemToDatabase queues its work on a background thread and returns at
                    // once, so the listener is answered only once the queued rows are stored.
                    for (item in updates) {
                        // parseDate has to run here, before the write is queued, because the
                        // background write stores the fields that parseDate fills.
                        parseDate(item!!)
                        writeItemToDatabase(item)
                    }
                    try {
                        // The deletes run directly on the callback thread. A failing delete ends
                        // the remaining deletes of this page, and the failure is only logged.
                        for (delete in response.body()!!.deletes) {
                            database.calendarDao.deleteById(delete!!.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    // A page as long as nRows counts as full. When the last page happens to hold
                    // exactly nRows rows, one more request returns an empty page, and that request
                    // saves the date.
                    if (updates.size >= nRows) {
                        getCalendar(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastCalendarUpdate", response.body()!!.date).apply()

                        answerWhenStored(listener)
                        Log.d("CalendarService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<CalendarUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Executes information collection from backend and stores it into database
     * @param listener  a listener that communicates server response to the observer (Usually the view)
     */
    fun getSubcategories(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        // The theme is stripped before it is used. Recursive calls pass the already stripped
        // theme, and stripping it again changes nothing. Each theme keeps its own date under
        // LastInfoSubcategory plus the theme, for example LastInfoSubcategoryNoticias.
        val theme = stripAccents(themeToParse)
        val date = preferences.getString("LastInfoSubcategory$theme", "2004-02-11T00:00:00.000Z")
        val language = currentLanguage

        apiInterface.getSubcategories(date, theme, page, nRows, language).enqueue(object : Callback<SubcategoriesUpdates> {
            override fun onResponse(call: Call<SubcategoriesUpdates>, response: retrofit2.Response<SubcategoriesUpdates>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        // The stripped theme is set on each row here because writeItemToDatabase
                        // stores the item as it receives it.
                        item!!.theme = theme
                        parseDate(item)
                        writeItemToDatabase(item)
                    }

                    try {
                        for (delete in response.body()!!.deletes) {
                            database.subcategoryDao.deleteById(delete!!.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getSubcategories(listener, theme, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastInfoSubcategory$theme", response.body()!!.date).apply()
                        answerWhenStored(listener)
                        Log.d("InfoCategoriesService", "$theme successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<SubcategoriesUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Executes information collection from backend and stores it into database
     * @param themeToParse  the theme requested in the server
     * @param listener  a listener that communicates server response to the observer (Usually the view)
     */
    fun getInfos(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        // Syncs the infos of one theme, with the date kept under LastInfo plus the stripped theme.
        // Paging, deletes and the saved date follow the same rules as getCalendar.
        val theme = stripAccents(themeToParse)
        val date = preferences.getString("LastInfo$theme", "2004-02-11T00:00:00.000Z")
        val language = currentLanguage

        apiInterface.getInfos(date, theme, page, nRows, language).enqueue(object : Callback<InfoUpdates> {
            override fun onResponse(call: Call<InfoUpdates>, response: retrofit2.Response<InfoUpdates>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        parseDate(item!!)
                        writeItemToDatabase(item)
                    }

                    try {
                        for (delete in response.body()!!.deletes) {
                            database.infoDao.deleteById(delete!!.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getInfos(listener, theme, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastInfo$theme", response.body()!!.date).apply()
                        answerWhenStored(listener)
                        Log.d("InfoService", "$theme successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<InfoUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Executes highlights collection from backend and stores it into database
     * @param listener  a listener that communicates server response to the observer (Usually the view)
     */
    fun getHighlights(listener: Listener<Any>?, tag: String?, page: Int, nRows: Int) {
        // One LastHighlights date serves every tag. A completed sync for one tag therefore moves
        // the date that the next sync for any other tag starts from. Highlights are stored and
        // deleted as infos.
        val date = preferences.getString("LastHighlights", "2004-02-11T00:00:00.000Z")
        val language = currentLanguage

        apiInterface.getHighlights(date, tag, page, nRows, language).enqueue(object : Callback<InfoUpdates> {
            override fun onResponse(call: Call<InfoUpdates>, response: retrofit2.Response<InfoUpdates>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        parseDate(item!!)
                        writeItemToDatabase(item)
                    }

                    try {
                        for (delete in response.body()!!.deletes) {
                            database.infoDao.deleteById(delete!!.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    //Recursive call if there are more pages to download
                    if (updates.size >= nRows) {
                        getHighlights(listener, tag, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastHighlights", response.body()!!.date).apply()
                        answerWhenStored(listener)
                        Log.d("HighlightsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<InfoUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Executes interest points collection from backend and stores it into database
     * @param listener  a listener that communicates server response to the observer (Usually the view)
     */
    fun getInterestPoints(listener: Listener<Any>?, page: Int, nRows: Int, userId: Int = -1) {
        // With the default userId of -1, the shared LastPointsUpdate date is used and no user is
        // sent. Any other id keeps its own date; user 7, for example, uses LastUser7PointsUpdate,
        // and the id is sent as a string.
        val lastUpdateKey = if (userId == -1) "LastPointsUpdate" else "LastUser" + userId + "PointsUpdate"
        val date = preferences.getString(lastUpdateKey, "2004-02-11T00:00:00.000Z")
        val language = currentLanguage

        apiInterface.getInterestPoints(date, page, nRows, language, if (userId == -1) null else userId.toString()).enqueue(object : Callback<InterestPointsUpdates> {
            override fun onResponse(call: Call<InterestPointsUpdates>, response: retrofit2.Response<InterestPointsUpdates>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (point in updates) {
                        parseDate(point!!)
                        // The point's images are written by the same queued task as the point
                        // itself, after the point row.
                        writeItemToDatabaseInterestPoint(point)
                    }

                    try {
                        for (delete in response.body()!!.deletes) {
                            database.interestPointsDao.deleteById(delete!!.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        // The recursive call passes userId on, so every page uses the same date
                        // key and the same user filter.
                        getInterestPoints(listener, page + 1, nRows, userId) //Recursive call if there are more pages to download
                    } else {
                        val editor = preferences.edit()
                        editor.putString(lastUpdateKey, response.body()!!.date).apply()
                        answerWhenStored(listener)
                        Log.d("InterestPointsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<InterestPointsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Replaces every PARAMS_ preference with the server's list. The old keys are removed first.
     * Each entry with a non-null VALUE is then saved under PARAMS_ plus its THEME_NAME in upper
     * case, so a THEME_NAME of "maps" gives PARAMS_MAPS. An entry with a null VALUE leaves no key
     * at all. The listener gets null once all entries are applied.
     */
    fun getParamsItem(listener: Listener<Any>?) {
        apiInterface.getParamsItem().enqueue(object : Callback<JsonArray> {
            override fun onResponse(call: Call<JsonArray>, response: retrofit2.Response<JsonArray>) {

                if (response.isSuccessful) {
                    val responseArray = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    for (e in preferences.all.entries) {
                        if (e.key.startsWith("PARAMS_")) {
                            preferences.edit().remove(e.key).apply()
                        }
                    }

                    for (i in 0 until responseArray.size()) {
                        val item = responseArray[i].asJsonObject
                        if (!item.get("VALUE").isJsonNull) {
                            Log.d("PREF", "" + item.get("THEME_NAME").asString.toUpperCase())
                            // Each put is applied on its own, so a crash partway through keeps the
                            // entries written so far.
                            preferences.edit().putString("PARAMS_" + item.get("THEME_NAME").asString.toUpperCase(), item.get("VALUE").asString).apply()
                        }
                    }

                    listener?.onResponse(null)
                    Log.d("ParamsItemService", "successful")

                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * First sends the stored click and print counts without waiting for that request, then syncs
     * publicity in pages like the other feeds. The stored WIDTH, 1080 when unset, is sent with
     * each page request. The rows are written on the callback thread, so unlike the other syncs
     * the listener is answered directly.
     */
    fun getPublicity(listener: Listener<Any>?, page: Int, nRows: Int) {
        postClicksAndPrintsOfPublicity(null)
        val date = preferences.getString("LastPublicityUpdate", "2004-02-11T00:00:00.000Z")
        val width = preferences.getInt("WIDTH", 1080)

        apiInterface.getPublicity(date, width, page, nRows).enqueue(object : Callback<PublicityUpdates> {
            override fun onResponse(call: Call<PublicityUpdates>, response: retrofit2.Response<PublicityUpdates>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        // Any exception for one item, whether from the image setup or the write,
                        // skips only that item and is dropped without logging.
                        try {
                            fetchPublicityImages(item!!, item.sourceLink)
                            // autoClose is true only for a positive isAutoCloseTime. A value of
                            // null, 0 or below leaves it false; 5 makes it true.
                            item.autoClose = !(item.isAutoCloseTime == null || item.isAutoCloseTime!! <= 0)
                            database.publicityDao.createOrUpdate(item)
                        } catch (e: Exception) {
                            //Nothing
                        }

                    }
                    try {
                        for (delete in response.body()!!.deletes) {
                            database.publicityDao.deleteById(delete!!.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getPublicity(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastPublicityUpdate", response.body()!!.date).apply()

                        listener?.onResponse(null)
                        Log.d("PublicityService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<PublicityUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sets pathToFile from the publicity id and the link's extension, then queues the download on
     * a background thread. The extension is the text after the last dot, with trailing empty
     * pieces dropped: for id 7, a link ending in "ad.png" gives "png" and the file name
     * image__publicity7.png. A link with no dot gives the whole link as its extension. A null link
     * leaves the item untouched.
     */
    private fun fetchPublicityImages(item: Publicity, iconLink: String?) {
        if (iconLink == null)
            return

        val fileExtension = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.last()
        item.pathToFile = getImageFilePathWithString("_publicity${item.id}", fileExtension)
        Needle.onBackgroundThread().execute { downloadImage(iconLink) }
    }

    /**
     * Sets the image path the same way writeImageToDB does, then downloads the bitmap and writes
     * it to that path. Glide's into must be called on the main thread, so the download starts
     * there even though this method is reached from a background thread.
     */
    private fun fetchSelfiesImages(item: Image) {
        val iconLink = item.sourceLink
        if (iconLink == null)
            return

        val fileExtension = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.last()
        item.path = getImageFilePath(item.id, fileExtension)
        Needle.onMainThread().execute { downloadImageAndSave(iconLink, item.path) }
    }

    /**
     * Sends the accumulated PRINTS and CLICKS of every stored publicity, zeros included. On
     * success the counts sent are taken off the counters. On failure they are kept and sent again
     * on the next call.
     */
    fun postClicksAndPrintsOfPublicity(listener: Listener<Any>?) {
        val jsonObjectRoot = JsonObject()
        val jsonArray = JsonArray()

        // This snapshot of the counters is what gets subtracted after a successful send.
        val publicityList = database.publicityDao.queryForAll()
        val userId = preferences.getInt("UserId", -1)

        try {
            for (publicity in publicityList) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("ID", publicity.id)
                jsonObject.addProperty("PRINTS", publicity.numberOfPrints)
                jsonObject.addProperty("CLICKS", publicity.numberOfClicks)
                jsonArray.add(jsonObject)
            }


            jsonObjectRoot.addProperty("EVENT_ID", 21)
            // USER_ID is -1 when no user is stored.
            jsonObjectRoot.addProperty("USER_ID", userId)
            // dateFormat lives in the companion object and is shared, so its zone is set to UTC
            // again before it formats the current time.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            jsonObjectRoot.addProperty("CREATED_ON", dateFormat.format(Date()))
            jsonObjectRoot.addProperty("PLATFORM", "android")
            jsonObjectRoot.add("ADS", jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        apiInterface.postPublicityClicksAndImpressions(jsonObjectRoot).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("PostPublicityService", "successful")
                    // Each row is read again, so counts recorded while the request was in flight
                    // are kept. For example, 5 clicks are sent, 2 more are recorded meanwhile and
                    // 7 are stored, so 2 remain after the subtraction. A publicity deleted in the
                    // meantime is skipped.
                    for (sent in publicityList) {
                        val publicity = database.publicityDao.queryForId(sent.id) ?: continue
                        publicity.numberOfClicks -= sent.numberOfClicks
                        publicity.numberOfPrints -= sent.numberOfPrints
                        database.publicityDao.createOrUpdate(publicity)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the Base64 picture with the stored user id, which falls back to 0 here rather than the
     * -1 used elsewhere. The returned String is saved as the new ProfilePicture before the
     * listener gets null.
     */
    fun updateUserPhoto(listener: Listener<Any>?, imageBase64: String) {
        val userId: Int = preferences.getInt("UserId", 0)
        val jsonObjectRoot = JsonObject()

        jsonObjectRoot.addProperty("USER_ID", userId)
        jsonObjectRoot.addProperty("PICTURE", imageBase64)

        apiInterface.updateUserPhoto(jsonObjectRoot).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {
                if (response.isSuccessful) {
                    val newPath: String = response.body()!!
                    val editor = preferences.edit()
                    editor.putString("ProfilePicture", newPath)
                    editor.apply()
                    Log.d("UpdateUserPhotoService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the edited user under the stored id, 0 when none is stored. It then caches the name,
     * email, phone, options and visibility from the returned User. ProfilePicture and Trace are
     * left as they were.
     */
    fun updateUser(user: JsonObject, listener: Listener<Any>?) {
        val userId: Int = preferences.getInt("UserId", 0)

        apiInterface.updateUser(userId, user).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: retrofit2.Response<User>) {
                if (response.isSuccessful) {
                    val userProfile = response.body()!!
                    val editor = preferences.edit()
                    editor.putString("Username", userProfile.name)
                    editor.putString("Email", userProfile.email)
                    editor.putString("Phone", userProfile.phone)
                    editor.putString("Option1", userProfile.opt1)
                    editor.putString("Option2", userProfile.opt2)
                    editor.putBoolean("IsPublic", userProfile.isPublic)
                    editor.apply()
                    Log.d("UpdateUserService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Hands the full user list, as Gson builds it for Any, to the listener.
     */
    fun getAllUsers(listener: Listener<Any>?) {
        apiInterface.getAllUsers().enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                if (response.isSuccessful) {
                    Log.d("GetAllUsersService", "successful")
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Asks the service to start password recovery for the email. On success the listener gets
     * null.
     */
    fun postForgotPassword(email: String, listener: Listener<Any>?) {
        apiInterface.recoverPassword(email).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("RecoverPasswordService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Writes given information to database
     * @param item the information to write
     */
    private fun writeItemToDatabase(item: Item) {
        Needle.onBackgroundThread().execute {
            try {
                val images = item.images
                database.clearItemImages(item, images)
                if (item is CalendarItem) {
                    database.calendarDao.createOrUpdate(item)
                    for (image in images) {
                        writeImageToDB(image)
                        database.imageCalendarDao.createOrUpdate(ImageCalendar(item, image))
                    }
                } else if (item is InfoItem) {
                    item.subCategoryItem = database.subcategoryDao.queryForId(item.subcategoryId)
                    database.infoDao.createOrUpdate(item)
                    // Each extra option is stored as an Option row tied to this info.
                    for (extraOption in item.options) {
                        database.extraOptionDao.createOrUpdate(Option(item, extraOption))
                    }
                    for (image in images) {
                        if (item.category == "Selfies") fetchSelfiesImages(image)
                        writeImageToDB(image)
                        database.imageInfoDao.createOrUpdate(ImageInfo(item, image))
                    }
                }
                if (item is SubCategoryItem) {
                    database.subcategoryDao.createOrUpdate(item)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The point is written before its images. Old image links are cleared only when the new list
     * is non-empty, so an update that carries no images keeps the point's earlier images.
     */
    private fun writeItemToDatabaseInterestPoint(interestPoint: InterestPoint) {
        Needle.onBackgroundThread().execute {
            try {
                database.interestPointsDao.createOrUpdate(interestPoint)
                val images = interestPoint.images
                if (images.isNotEmpty()) database.clearItemImages(interestPoint, images)
                for (image in images) {
                    writeImageToDB(image)
                    database.imageInterestPointsDao.createOrUpdate(ImageInterestPoint(interestPoint, image))
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Answers the listener of a sync on the main thread once the rows queued so far on Needle's
     * background threads are stored: the species link to the categories stored before them, and
     * the screens redraw what they have just synced.
     */
    private fun answerWhenStored(listener: Listener<Any>?) {
        // Each of these tasks counts down and then waits, so none of them finishes until
        // DEFAULT_POOL_SIZE of them are running at the same time. The task that answers the
        // listener is queued after all of them.
        val stored = CountDownLatch(Needle.DEFAULT_POOL_SIZE)
        repeat(Needle.DEFAULT_POOL_SIZE) { Needle.onBackgroundThread().execute { stored.countDown(); stored.await() } }
        Needle.onBackgroundThread().execute { Needle.onMainThread().execute { listener?.onResponse(null) } }
    }

    /**
     * Stores an image row only when the image has a sourceLink, with its path built from the id
     * and the link's extension. An image with no link is not written here, although callers still
     * write its join row.
     */
    private fun writeImageToDB(image: Image) {
        if (image.sourceLink != null) {
            val fileExtension = image.sourceLink!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.last()
            image.path = getImageFilePath(image.id, fileExtension)
            database.imageDao.createOrUpdate(image)
        }
    }

    /**
     * Parses date and times
     * @param item  the information's object with the dates and times
     */
    private fun parseDate(item: Item) {
        try {
            if (item is CalendarItem) {
                val date = dateFormat.parse(item.startDateFromJson)
                item.beginTimeInMillis = date.time
                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)
                // time holds a duration as hours:minutes:seconds. "01:30:00" is 5,400 s, so
                // endTimeInMillis is beginTimeInMillis plus 5,400,000. Fewer than three parts, or
                // a part that is not a number, throws an exception that this method does not
                // catch.
                val times = item.time.split(":")
                val totalSeconds: Long = (times[0].toInt() * 3600 + times[1].toInt() * 60 + times[2].toInt()).toLong()
                item.endTimeInMillis = item.beginTimeInMillis + TimeUnit.MILLISECONDS.convert(totalSeconds, TimeUnit.SECONDS)

            } else if (item is InfoItem) {
                // startDate and startHour come from createdOn, and lastDate comes from lastUpdate.
                val dateCreated = dateFormat.parse(item.createdOn)
                val dateUpdated = dateFormat.parse(item.lastUpdate)
                item.startDate = dayFormat.format(dateCreated)
                item.startHour = hourFormat.format(dateCreated)
                item.lastDate = dayFormat.format(dateUpdated)
            } else if (item is InterestPoint) {
                val dateCreated = dateFormat.parse(item.createdOn)
                item.startDate = dayFormat.format(dateCreated)
                item.startHour = hourFormat.format(dateCreated)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Asks Glide for a bitmap at the stored screen size, 1080 by 1920 when unset, with every disk
     * cache strategy on, so the image lands in Glide's disk cache. The returned future is not
     * awaited.
     */
    private fun downloadImage(url: String) {
        val width = preferences.getInt("SCREEN_WIDTH", 1080)
        val height = preferences.getInt("SCREEN_HEIGHT", 1920)

        Log.e("BO", "URL: ${url} Width: ${width} height: ${height}")
        Glide.with(backendInstance.context).asBitmap().load(url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).submit(width, height)
    }

    /**
     * Loads the bitmap into a SimpleTarget and, once it is ready, writes it to path through
     * saveToInternalStorage.
     */
    private fun downloadImageAndSave(url: String, path: String) {
        Glide.with(backendInstance.context).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                Log.e("BO", "icon selfie path ${saveToInternalStorage(path, resource)}")
                Log.e("BO", "Selfie Width: ${resource.width} height: ${resource.height}")
            }
        })
    }

    /**
     * Builds an absolute path in the app's private imageDir, which getDir creates when missing. Id
     * 12 with "jpg" gives a path ending in image_12.jpg.
     */
    private fun getImageFilePath(id: Int, extension: String): String {
        val cw = ContextWrapper(backendInstance.context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val myPath = File(directory, "image_$id.$extension")
        return myPath.absolutePath
    }

    /**
     * Same as getImageFilePath but takes a text id, which is placed after "image_" as it is.
     */
    private fun getImageFilePathWithString(id: String, extension: String): String {
        val cw = ContextWrapper(backendInstance.context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val myPath = File(directory, "image_$id.$extension")
        return myPath.absolutePath
    }

    /**
     * Chooses PNG only when the text after the last dot is exactly "png". "PNG", "jpg" and
     * anything else are written as JPEG at quality 100. Failures are logged, the stream is closed
     * in every case, and the absolute path is returned whether or not the write succeeded.
     */
    fun saveToInternalStorage(path: String, bitmapImage: Bitmap): String {
        val file = File(path)

        val extension: String = path.substring(path.lastIndexOf('.') + 1)

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(if (extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return file.absolutePath
    }

    /**
     * Removes the saved sync dates, so each affected feed's next sync falls back to the default
     * start date and fetches everything again.
     */
    fun resetUpdatesDate() {
        for (e in preferences.all.entries) {
            // The "LastInfo" prefix also matches the "LastInfoSubcategory<theme>" keys, so both
            // infos and subcategories restart from the default date. LastPublicityUpdate is not
            // removed.
            if (e.key.startsWith("LastInfo")) {
                // Each removal is applied on its own while the loop walks the entries read before
                // the loop began.
                preferences.edit().remove(e.key).apply()
            }
        }

        val editor = preferences.edit()
        editor.remove("LastHighlights")
        editor.remove("LastCalendarUpdate")
        editor.remove("LastBeaconsUpdate")
        editor.remove("LastPointsUpdate")
        // Only the points key of the user stored now is removed; with no user stored, the key is
        // LastUser-1PointsUpdate. The saved dates of other users remain.
        editor.remove("LastUser" + preferences.getInt("UserId", -1) + "PointsUpdate")
        editor.apply()
    }


    /**
     * Executes server connection to post a species capture
     * @param listener  a listener that communicates server response to the observer (Usually the view)
     */
    fun postCapture(imageBase64: String, speciePT: String, specieEN: String, date: String, latitude: Double, longitude: Double,
                    specieId: Int, categoryImage: String, listener: Listener<Any>?) {
        val jsonObjectRoot = JsonObject()

        if ("https://backoffice.example/api/" == "http://backoffice-qa.example/api/")
            jsonObjectRoot.addProperty("THEME", 1)
        else
            jsonObjectRoot.addProperty("THEME", 6)

        jsonObjectRoot.addProperty("LATITUDE", latitude)
        jsonObjectRoot.addProperty("LONGITUDE", longitude)
        jsonObjectRoot.addProperty("MARKER", categoryImage)
        jsonObjectRoot.addProperty("USER_ID", preferences.getInt("UserId", -1))

        // The PT and EN entries carry the same OPT1 date and OPT2 species id; only NAME differs
        // between them.
        val jsonObjectNestedPT = JsonObject()
        jsonObjectNestedPT.addProperty("LANGUAGE", "PT")
        jsonObjectNestedPT.addProperty("NAME", speciePT)
        jsonObjectNestedPT.addProperty("OPT1", date)
        jsonObjectNestedPT.addProperty("OPT2", specieId)

        val jsonObjectNestedEN = JsonObject()
        jsonObjectNestedEN.addProperty("LANGUAGE", "EN")
        jsonObjectNestedEN.addProperty("NAME", specieEN)
        jsonObjectNestedEN.addProperty("OPT1", date)
        jsonObjectNestedEN.addProperty("OPT2", specieId)

        val jsonArray = JsonArray()
        jsonArray.add(jsonObjectNestedPT)
        jsonArray.add(jsonObjectNestedEN)

        // Languages holds the PT entry first and the EN entry second.
        jsonObjectRoot.add("Languages", jsonArray)
        jsonObjectRoot.addProperty("IMAGE", imageBase64)

        Log.d("PostCaptureService", "Capture: $jsonObjectRoot")

        apiInterface.postCapture(jsonObjectRoot, currentLanguage).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                    Log.d("PostCaptureService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the same body as postCapture plus ID. The id is also passed as a string argument,
     * together with the current language and a false flag.
     */
    fun updateCapture(id: Int, imageBase64: String, speciePT: String, specieEN: String, date: String, latitude: Double, longitude: Double,
                      specieId: Int, categoryImage: String, listener: Listener<Any>?) {
        val jsonObjectRoot = JsonObject()

        if ("https://backoffice.example/api/" == "http://backoffice-qa.example/api/")
            jsonObjectRoot.addProperty("THEME", 1)
        else
            jsonObjectRoot.addProperty("THEME", 6)

        jsonObjectRoot.addProperty("ID", id)
        jsonObjectRoot.addProperty("LATITUDE", latitude)
        jsonObjectRoot.addProperty("LONGITUDE", longitude)
        jsonObjectRoot.addProperty("MARKER", categoryImage)
        jsonObjectRoot.addProperty("USER_ID", preferences.getInt("UserId", -1))

        val jsonObjectNestedPT = JsonObject()
        jsonObjectNestedPT.addProperty("LANGUAGE", "PT")
        jsonObjectNestedPT.addProperty("NAME", speciePT)
        jsonObjectNestedPT.addProperty("OPT1", date)
        jsonObjectNestedPT.addProperty("OPT2", specieId)

        val jsonObjectNestedEN = JsonObject()
        jsonObjectNestedEN.addProperty("LANGUAGE", "EN")
        jsonObjectNestedEN.addProperty("NAME", specieEN)
        jsonObjectNestedEN.addProperty("OPT1", date)
        jsonObjectNestedEN.addProperty("OPT2", specieId)

        val jsonArray = JsonArray()
        jsonArray.add(jsonObjectNestedPT)
        jsonArray.add(jsonObjectNestedEN)

        jsonObjectRoot.add("Languages", jsonArray)
        jsonObjectRoot.addProperty("IMAGE", imageBase64)

        Log.d("PostCaptureService", "Capture: $jsonObjectRoot")

        apiInterface.updateCapture(jsonObjectRoot, id.toString(), currentLanguage, false).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                    Log.d("UpdateCaptureService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Converts a bitmap in a JPEG image
     * @param bitmap    image to be converted
     * @return          the JPEG image encoded in Base64
     */
    fun getImageBase64(bitmap: Bitmap): String {
        // Starts at quality 100 and, while the JPEG is larger than MB_3 bytes, compresses again
        // from the bitmap 15 points lower: 100, 85, 70 and so on. Each retry uses a fresh stream,
        // so the sizes are not added together. The result is Base64 with the DEFAULT flags, which
        // insert line breaks.
        var baos = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

        Log.e("BitmapSize", "size: " + baos.size())
        while (baos.size() > MB_3) {
            quality -= 15
            baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Every unsuccessful HTTP answer ends up here. A 401 to any call but the token request itself
     * starts a new token request with no listener, but the failed call itself is not repeated.
     * The listener receives the error body text.
     */
    private fun serverError(call: Call<*>, response: retrofit2.Response<*>, listener: Listener<Any>?) {
        try {
            // The path check keeps a 401 on the token request itself from starting yet another
            // token request.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && !call.request().url().encodedPath().endsWith("security/token"))
                getTokenFromService(null)
            // The error body is taken as non-null. string() reads and closes it, so it can be read
            // only once.
            val msg = response.errorBody()!!.string()
            Log.d("Error ", call.request().url().toString() + "\n\t" + msg)
            listener?.onResponse(msg)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Any network failure reaches the listener as the fixed text "error"; the throwable itself is
     * only printed.
     */
    private fun clientError(t: Throwable, listener: Listener<Any>?) {
        t.printStackTrace()
        listener?.onResponse("error")
    }

    companion object {
        /**
         * Page size that getCalendar sends with every page request.
         */
        const val RECORDS = 100
        const val FIRST_PAGE = 0

        /**
         * Shared by every instance and set to UTC by init. The pattern has no zone or millisecond
         * part, and parse(String) reads from the start of the text without needing to use all of
         * it, so a trailing fraction and "Z" are ignored.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val dateAndTimeFormat = SimpleDateFormat("HH:mm, dd MMM", Locale.getDefault())

        /**
         * NFD splits an accented letter into its base letter and combining marks, and the regex
         * drops the marks, so "Notícias" becomes "Noticias". Letters with no decomposition, such
         * as "ø", are left unchanged.
         */
        fun stripAccents(s: String): String {
            val nfdNormalizedString = Normalizer.normalize(s, Normalizer.Form.NFD)
            val pattern = Regex("\\p{InCombiningDiacriticalMarks}+")
            return pattern.replace(nfdNormalizedString, "")
        }
    }
}
