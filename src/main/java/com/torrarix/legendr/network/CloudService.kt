/*
 * Pushes locally stored records that are still marked unsynced to the backend through
 * CloudServiceHelper. It runs as an IntentService, so queued intents are handled one after another
 * on a worker thread. onCreate gets the UserDatabase, makes sure an anonymous user id exists and
 * keeps a single device info record current. onHandleIntent then sends a keep-alive, the latest
 * device info if unsynced, and the unsynced tour sessions, XP sessions and orders, in that order.
 * The database reference is shared across these methods, fetched again if found closed mid-loop,
 * and cleared in onDestroy.
 */
package com.torrarix.legendr.network

import android.app.IntentService
import android.content.Intent

import com.torrarix.legendr.DeviceUtils
import com.torrarix.legendr.UserDatabase
import com.torrarix.legendr.entities.user.DeviceInfo
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.entities.user.XPSession
import com.torrarix.legendr.logger

class CloudService : IntentService(
    CloudService::class.java.simpleName
) {
    /**
     * Nullable so that onDestroy can drop it and onHandleIntent can skip its work when no instance
     * was obtained.
     */
    private var mDatabase: UserDatabase? = null
    val LOG by logger()

    override fun onCreate() {
        LOG.info("onCreate")
        super.onCreate()
        mDatabase = UserDatabase.getInstance(this)
        // initialize unique user id if needed
        DeviceUtils.initAnonUserId(this)

        // find or create device info
        var deviceInfo: DeviceInfo? =
            mDatabase?.deviceInfoDao()?.getLast()
        // With no stored record, one is built from the current device and inserted; onHandleIntent
        // sends it later if its sync_state is false.
        if (deviceInfo == null) {
            deviceInfo = DeviceUtils.buildDeviceInfo(this)
            mDatabase?.deviceInfoDao()?.insert(deviceInfo)
        } else if (deviceInfo.sync_state) {
            // already synced: refresh the stored record if the device data changed
            val currentDeviceInfo =
                DeviceUtils.buildDeviceInfo(this)
            // A synced record is replaced only when the device data differs. A stored record that
            // is not yet synced is left untouched here and sent as is by onHandleIntent.
            if (DeviceUtils.compareForUpdate(
                    deviceInfo,
                    currentDeviceInfo
                )
            ) {
                // Reusing the stored id makes update overwrite the existing row instead of
                // targeting a row that does not exist.
                currentDeviceInfo.id = deviceInfo.id
                mDatabase?.deviceInfoDao()?.update(currentDeviceInfo)
            }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        LOG.info("onHandleIntent::begin")
        // Without a database there is nothing to read, so the whole run is skipped.
        if (mDatabase == null) {
            return
        }
        // The keep-alive goes first, and its exceptions are swallowed so that a failure there
        // never stops the record uploads below.
        try {
            CloudServiceHelper.KeepAlive(this)
        } catch (e: Exception) {
            // keep-alive failures are ignored
        }

        // send unsent device info records
        // we should only have one, though
        // send last in case they changed some setting so we can record it
        val deviceInfo: DeviceInfo? =
            mDatabase?.deviceInfoDao()?.getLast()
        // Only the most recent device info row is checked, so any older unsynced rows are not sent
        // by this step.
        if (deviceInfo != null && !deviceInfo.sync_state) {
            CloudServiceHelper.DeviceInfo(
                this,
                deviceInfo,
                mDatabase!!
            )
        }

        // send unsent tourSession records
        val sessions: List<TourSession?>? =
            mDatabase?.tourSessionDao()?.getBySyncState(false)
        if (sessions != null) {
            for (session in sessions) {
                // The query already filters on sync state, but the flag is checked again per row
                // so a row already marked synced is not sent a second time.
                if (session!!.sync_state)
                    continue
                // The database is checked before each upload and fetched again if closed, because
                // it is passed on with !! and must be usable.
                if (mDatabase == null || !mDatabase!!.isOpen) {
                    LOG.warning("database is null or closed. this may crash the cloud sync. forcing back db init")
                    mDatabase = UserDatabase.getInstance(this)
                }
                CloudServiceHelper.TourSession(
                    this,
                    session,
                    mDatabase!!
                )
                // Each upload is followed by a 100 ms pause, so 50 pending sessions add at least 5
                // seconds to the run.
                Thread.sleep(100)
            }
        }

        // send unsent xpSession records
        val xpSessions: List<XPSession?>? = mDatabase?.xpSessionDao()?.getBySyncState(false)
        if (xpSessions != null) {
            for (session in xpSessions) {
                if (session!!.sync_state)
                    continue
                if (mDatabase == null || !mDatabase!!.isOpen) {
                    LOG.warning("database is null or closed. this may crash the cloud sync. forcing back db init")
                    mDatabase = UserDatabase.getInstance(this)
                }
                CloudServiceHelper.XPSession(
                    this,
                    session,
                    mDatabase!!
                )
                Thread.sleep(100)
            }
        }
        // Orders follow the same per-row skip, reopen and pause pattern as the two session loops
        // above.
        val orders: List<Orders?>? = mDatabase?.ordersDao()?.getBySyncState(false)
        if (orders != null) {
            for (order in orders) {
                if (order!!.sync_state)
                    continue
                if (mDatabase == null || !mDatabase!!.isOpen) {
                    LOG.warning("database is null or closed. this may crash the cloud sync. forcing back db init")
                    mDatabase = UserDatabase.getInstance(this)
                }
                CloudServiceHelper.Orders(
                    this,
                    order,
                    mDatabase!!
                )
                Thread.sleep(100)
            }
        }

        // short pause before finishing the run
        Thread.sleep(3000)
        LOG.info("onHandleIntent::end")
    }

    override fun onDestroy() {
        LOG.info("onDestroy")
        // Clearing the reference lets any later handling see null and bail out at the start of
        // onHandleIntent.
        mDatabase = null
        super.onDestroy()
    }
}
