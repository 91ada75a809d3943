/*
 * Apart from isConnectionFast and pingServer, every call here builds a JSON body and hands it to
 * post(), which sends it to the address that BackOffice.url derives from the API base and parses
 * the answer. The read calls return that answer to their caller. An upload body holds the row's
 * column values plus user_id and device_id from identify(), with the row's json_data parsed and
 * nested under "data", and markSynced runs only when the answer is non-null. offMainThread() picks
 * the thread, so a caller already on a worker thread waits for the request to finish.
 * ValidateToken writes orders through UserDatabase itself and reports back with a toast posted to
 * the main looper.
 */
package com.torrarix.legendr.network

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.torrarix.legendr.DeviceUtils
import com.torrarix.legendr.UserDatabase
import com.torrarix.legendr.entities.user.DeviceInfo
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.entities.user.XPSession
import com.torrarix.legendr.logger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/**
 * Client of the back-office API: each call POSTs a JSON object to API + endpoint and reads a JSON
 * object back. An upload marks its row synced in the database it is handed once the server has
 * taken it. Calls made on the main thread do their network work on a new thread; the others block
 * and return the server's answer, or null when there is none.
 */
object CloudServiceHelper {
    /**
     * Endpoints are appended to this base. When the back-office property is set, only the path
     * after the host (API/ plus the endpoint) is kept and put after the property's value.
     */
    private const val API = "https://cloud.tourapp.example/API/"
    private const val TIMEOUT_MS = 15000
    private val LOG by logger()

    /** Wi-Fi and Ethernet, and mobile data from 3G on, count as fast. */
    fun isConnectionFast(type: Int, subType: Int): Boolean = when (type) {
        ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> true
        ConnectivityManager.TYPE_MOBILE -> when (subType) {
            // An unknown mobile subtype counts as slow, along with the listed 2G kinds. Every
            // other subtype, known or newer, counts as fast.
            TelephonyManager.NETWORK_TYPE_UNKNOWN, TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> false
            else -> true
        }
        else -> false
    }

    /**
     * The answer is not read. The body carries the time plus the user_id and device_id from
     * identify().
     */
    fun KeepAlive(context: Context) {
        offMainThread {
            post("keep_alive", identify(context, JSONObject().put("datetime", DeviceUtils.getCurrentDatetime())))
        }
    }

    /**
     * Until the server answers, sync_state stays false, so a failed or unreadable upload leaves
     * the row as it was.
     */
    fun DeviceInfo(context: Context, deviceInfo: DeviceInfo, db: UserDatabase) {
        upload(context, "device_info", JSONObject().put("id", deviceInfo.id), deviceInfo.json_data) {
            deviceInfo.sync_state = true
            db.deviceInfoDao().update(deviceInfo)
        }
    }

    fun TourSession(context: Context, session: TourSession, db: UserDatabase) {
        // Row columns go at the top level of the body, and the row's own json_data goes under
        // "data".
        val record = JSONObject().put("id", session.id).put("tour_id", session.tour_id).put("order_id", session.order_id)
        upload(context, "tour_session", record, session.json_data) {
            session.sync_state = true
            db.tourSessionDao().update(session)
        }
    }

    fun XPSession(context: Context, session: XPSession, db: UserDatabase) {
        val record = JSONObject().put("id", session.id).put("xp_id", session.xp_id)
            .put("tour_id", session.tour_id).put("tour_session_id", session.tour_session_id)
        upload(context, "xp_session", record, session.json_data) {
            session.sync_state = true
            db.xpSessionDao().update(session)
        }
    }

    fun Orders(context: Context, order: Orders, db: UserDatabase) {
        val record = JSONObject().put("id", order.id).put("tour_id", order.tour_id)
            .put("destination_id", order.destination_id).put("datetime", order.datetime)
        upload(context, "orders", record, order.json_data) {
            order.sync_state = true
            db.ordersDao().update(order)
        }
    }

    fun Feedback(context: Context?, deviceId: String?, userId: String, xpId: Int, comment: String, rating: Float) {
        // This call skips identify(). A null deviceId is sent as an empty string, and the rating
        // is sent as a double.
        val body = JSONObject().put("device_id", deviceId ?: "").put("user_id", userId).put("xp_id", xpId)
            .put("comment", comment).put("rating", rating.toDouble()).put("datetime", DeviceUtils.getCurrentDatetime())
        offMainThread { post("feedback", body) }
    }

    /**
     * Asks the server which tours the unlock code opens, stores a "code" order for each tour not
     * yet ordered and reloads the calling screen. A refused code stores nothing.
     */
    fun ValidateToken(context: Context?, userId: String, token: String) {
        // A null context returns at once, with no request. The application context serves the
        // database and the toast, and the original context is used only to recreate it when it is
        // an Activity.
        val appContext = context?.applicationContext ?: return
        offMainThread {
            // This is null when post() fails or when the answer holds no "tours" array. An empty
            // array means the code was refused.
            val tours = post("validate_token", JSONObject().put("user_id", userId).put("token", token))
                ?.optJSONArray("tours")
            val ordersDao = UserDatabase.getInstance(appContext).ordersDao()
            // A null tours gives zero turns, so the !! below only ever runs on a real array.
            for (i in 0 until (tours?.length() ?: 0)) {
                val tour = tours!!.getJSONObject(i)
                // A tour that already has an order is skipped, so entering the same code twice
                // stores each order only once.
                if (ordersDao.getOrderByTourId(tour.getInt("tour_id")) != null) continue
                val datetime = DeviceUtils.getCurrentDatetime()
                ordersDao.insert(com.torrarix.legendr.entities.user.Orders().apply {
                    tour_id = tour.getInt("tour_id")
                    destination_id = tour.getInt("destination_id")
                    this.datetime = datetime
                    putData("tour_id", tour.getInt("tour_id"))
                    putData("destination_id", tour.getInt("destination_id"))
                    putData("datetime", datetime)
                    putData("user_id", userId)
                    putData("price", tour.optInt("price", 0))
                    putData("unlock_method", "code")
                    putData("token", token)
                    putData("session_count", 0)
                    // The row is stored with sync_state false, so it counts as not yet sent.
                    sync_state = false
                })
            }
            // The toast and recreate() need the main thread, and this block may be running on the
            // thread that offMainThread() started.
            Handler(Looper.getMainLooper()).post {
                val message = when {
                    tours == null -> "Une erreur est survenue."
                    // The message follows the server's list, not the inserts: a code whose tours
                    // were all ordered before still shows "Code accepté".
                    tours.length() == 0 -> "Code inconnu"
                    else -> "Code accepté"
                }
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
                if ((tours?.length() ?: 0) > 0) (context as? Activity)?.recreate()
            }
        }
    }

    /** The server's check of the sign-in token: the user object (with a string "id"), or null. */
    fun GoogleVerifyUserLogin(context: Context, json: JSONObject): JSONObject? =
        post("google_verify_user_login", json)

    /**
     * Like GoogleVerifyUserLogin, these read calls skip offMainThread() and block the calling
     * thread for as long as the request takes.
     */
    fun GetUserTourSessions(context: Context, json: JSONObject): JSONObject? =
        post("get_user_tour_sessions", json)

    fun GetUserOrders(context: Context, json: JSONObject): JSONObject? =
        post("get_user_orders", json)

    fun GetUserBadges(context: Context, data: JSONObject): JSONObject? =
        post("get_user_badges", data)

    /** Whether the host answers within the timeout; false when it can't be found. */
    fun pingServer(host: String, timeoutMs: Int): Boolean = try {
        // The name lookup runs before the timeout applies and is not bounded by it. An unknown
        // host throws, which gives false.
        InetAddress.getByName(host).isReachable(timeoutMs)
    } catch (e: Exception) {
        false
    }

    private fun upload(context: Context, endpoint: String, record: JSONObject, jsonData: String?, markSynced: () -> Unit) {
        offMainThread {
            val body = try {
                // identify() writes into record itself. A null json_data is sent as an empty
                // object, and text that is not a JSON object throws and is logged.
                identify(context, record).put("data", JSONObject(jsonData ?: "{}"))
            } catch (e: Exception) {
                LOG.warning("$endpoint: unreadable json_data: $e")
                null
            }
            // Any 2xx answer that parses counts as taken; its content is not checked before the
            // row is marked.
            if (body != null && post(endpoint, body) != null) markSynced()
        }
    }

    private fun identify(context: Context, body: JSONObject): JSONObject =
        body.put("user_id", DeviceUtils.getUserId(context))
            .put("device_id", PreferenceManager.getDefaultSharedPreferences(context).getString("device_id", ""))

    private fun offMainThread(work: () -> Unit) {
        // Looper.myLooper() is null on a plain thread, so only a caller on the main thread gets a
        // new Thread.
        if (Looper.myLooper() == Looper.getMainLooper()) Thread(work).start() else work()
    }

    /** The server's JSON answer, or null on any failure or non-2xx status. */
    private fun post(endpoint: String, body: JSONObject): JSONObject? {
        // Declared outside the try so that finally can still disconnect after a failure that
        // happens past openConnection.
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(BackOffice.url(API + endpoint)).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray() encodes as UTF-8, which matches the charset in the header.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Integer division picks out the status class: 204 / 100 is 2 and goes on, while 404 /
            // 100 is 4 and returns null.
            if (connection.responseCode / 100 != 2) {
                LOG.warning("$endpoint: HTTP ${connection.responseCode}")
                null
            } else {
                // An empty body, as with 204, or a top-level array makes JSONObject throw, and the
                // catch turns that into null.
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            }
        } catch (e: Exception) {
            LOG.warning("$endpoint failed: $e")
            null
        } finally {
            connection?.disconnect()
        }
    }
}
