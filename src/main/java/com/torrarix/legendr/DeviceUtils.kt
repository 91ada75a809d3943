/*
 * Gathers device facts, user ids and small device helpers, reading most settings from the default
 * shared preferences. initAnonUserId fills the anon_user_id and device_id preferences and mirrors
 * the anonymous id in a hidden .legendr file on external storage, so the id can be read back when
 * the preferences are empty. getUserId and buildDeviceInfo then read those preferences.
 * buildDeviceInfo packs hardware, memory, locale and id values into a DeviceInfo, and
 * compareForUpdate decides whether two such snapshots differ enough to count as a change. System
 * services are looked up on each call, and a missing service gives a zero, false or no-op result
 * instead of an error.
 */
package com.torrarix.legendr

import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import androidx.preference.PreferenceManager
import com.torrarix.legendr.entities.user.DeviceInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

class DeviceUtils {
    companion object {

        val LOG by logger()

        /**
         * Returns total RAM in megabytes. For example, a totalMem of 4,294,967,296 bytes gives
         * 4096. If the activity service is missing, memInfo keeps its zero default and 0 is
         * returned.
         */
        fun getRAMSizeInMB(context: Context): Long {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

            val memInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memInfo)

            return memInfo.totalMem / 1024L / 1024L
        }

        /**
         * Checks if the app is running on Firebase test server.
         */
        private fun isTestDevice(context: Context): Boolean =
                Settings.System.getString(context.contentResolver, "firebase.test.lab") == "true"

        /**
         * @param path a folder on which to get the free memory. Example: Environment.getDataDirectory()
         * @return the number of free memory on the filesystem in megabytes (MB)
         */
        fun getFreeMemory(path: File?): Int {
            // Returns -1 instead of throwing when the path is null, missing or a plain file, so
            // callers can tell an unknown size from a real 0 MB.
            if (path == null || !path.exists() || !path.isDirectory) {
                return -1
            }

            val stat = StatFs(path.absolutePath)

            val availableBlocks = stat.availableBlocksLong

            val blockSize = stat.blockSizeLong

            // Free bytes are the blocks available to the app times the block size. For example,
            // 1,000,000 blocks of 4096 bytes are 4,096,000,000 bytes, which becomes 3906 MB below.
            val availableBytes = availableBlocks * blockSize

            // On API 24 and later, Math.toIntExact throws ArithmeticException if the megabyte
            // count exceeds the Int range; the older branch truncates with toInt instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Math.toIntExact(availableBytes / 1024 / 1024)
            else
                (availableBytes / 1024 / 1024).toInt()
        }

        fun vibrate(context: Context, durationMillis: Long) {
            // The "vibrations" preference defaults to true, so vibration happens unless the user
            // has switched it off.
            val shared_pref = PreferenceManager.getDefaultSharedPreferences(context)
            val shouldVibrate = shared_pref.getBoolean("vibrations", true)

            if (shouldVibrate) {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and later take a VibrationEffect; a one-shot at default amplitude
                    // matches the duration-only call used on older devices.
                    vibrator?.vibrate(VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(durationMillis)
                }
            }
        }

        /**
         * Returns local time as yyyy-MM-dd HH:mm:ss. Locale.US keeps the digits ASCII whatever the
         * device language.
         */
        fun getCurrentDatetime(): String =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

        /**
         * Returns the charge percentage reported by BatteryManager, or 0 when the battery service
         * is unavailable.
         */
        fun getBatteryLevel(context: Context): Int {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

            return batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
        }

        /**
         * Collects device's info
         */
        fun buildDeviceInfo(context: Context): DeviceInfo =
                DeviceInfo().apply {
                    // Each lookup here tolerates null: with no sensor manager, has_gyroscope is 0,
                    // and with no window manager, both screen sizes stay at the Point's 0
                    // defaults.
                    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
                    // hasGyroscope
                    val hasGyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null

                    // screenDimensions
                    val mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                    val mDisplay = mWindowManager?.defaultDisplay
                    val measuredSize = Point()
                    mDisplay?.getSize(measuredSize)
                    val screenWidth = measuredSize.x
                    val screenHeight = measuredSize.y

                    // ram
                    val ram = getRAMSizeInMB(context)

                    val shared_pref = PreferenceManager.getDefaultSharedPreferences(context)

                    // device_id falls back to an empty string when initAnonUserId has not stored
                    // one yet.
                    val device_id = shared_pref.getString("device_id", "")!!

                    putData("device_id", device_id)
                    // user_id follows getUserId's order: logged id, then anonymous id, then legacy
                    // id.
                    putData("user_id", getUserId(context))

                    putData("manufacturer", Build.MANUFACTURER)
                    putData("brand", Build.BRAND)
                    putData("model", Build.MODEL)
                    putData("board", Build.BOARD)
                    putData("hardware", Build.HARDWARE)

                    putData("ram", ram)
                    putData("android_version", Build.VERSION.RELEASE)
                    // The version gets a test_ prefix when the test-lab system setting reads
                    // "true", so test runs report a distinct value.
                    putData("app_version", if (isTestDevice(context)) "test_2.65" else "2.65")

                    // Stored as 1 or 0 rather than a Boolean.
                    putData("has_gyroscope", if (hasGyroscope) 1 else 0)

                    putData("screen_width", screenWidth)
                    putData("screen_height", screenHeight)

                    putData("device_language", Locale.getDefault().toString())

                    // Megabytes free on the data partition, or -1 when getFreeMemory cannot read
                    // that directory; compareForUpdate later casts this back to Int.
                    putData("free_internal_memory", getFreeMemory(Environment.getDataDirectory()))

                    // Stores every default preference key and value as a single map string, such
                    // as {vibrations=true, ...}.
                    putData("metadata", "${shared_pref.all}")

                    this.sync_state = false
                }

        /**
         * Compares important fields to check changes
         */
        fun compareForUpdate(first: DeviceInfo, second: DeviceInfo): Boolean {
            // A difference in any of these four identity and version fields counts as a change on
            // its own.
            if (first.getData("user_id") != second.getData("user_id"))
                return true
            if (first.getData("android_version") != second.getData("android_version"))
                return true
            if (first.getData("app_version") != second.getData("app_version"))
                return true
            if (first.getData("device_language") != second.getData("device_language"))
                return true
            // Free memory only counts when it moves by more than 300 MB. For example, 1200 vs 1450
            // differs by 250 and is ignored, while 1200 vs 1600 differs by 400 and returns true.
            // Both values default to 0 and must be Int, which matches getFreeMemory's return type.
            if (abs(first.getData("free_internal_memory", 0) as Int -
                            second.getData("free_internal_memory", 0) as Int) > 300)
                return true

            return false
        }

        /**
         * Tries to write anon_user_id to a file in root directory to make it survive app install
         */
        fun writeAnonUserIdToRootDirectory(anon_user_id: String): Boolean {
            LOG.info("writeAnonUserIdToRootDirectory")

            // Without an external storage directory, the method simply reports a failed write.
            val ext_storage_dir = Environment.getExternalStorageDirectory() ?: return false

            val file = File(ext_storage_dir, ".legendr")

            return try {
                // Replaces any existing .legendr with the id's bytes in the platform default
                // charset; use closes the stream even if write throws.
                FileOutputStream(file).use { stream ->
                    stream.write(anon_user_id.toByteArray())
                }
                true
            } catch (e: Exception) {
                LOG.warning("Error writing file. Missing Permissions ?")
                false
            }
        }

        fun getAnonUserIdFromRootDirectory(): String? {
            LOG.info("getAnonUserIdFromRootDirectory")

            // Reads back the id written by writeAnonUserIdToRootDirectory. null stands for no
            // storage, no file, a read error or an empty file.
            val ext_storage_dir = Environment.getExternalStorageDirectory() ?: return null

            val file = File(ext_storage_dir, ".legendr")

            if (!file.exists()) {
                return null
            }

            // The file length sizes the buffer, so the id is read with a single read call.
            val n = file.length().toInt()

            LOG.info("File .legendr found on disk. File length is $n")

            val fileContent = ByteArray(n)	// creates a buffer for the whole file

            // Reads the contents of the whole file
            try {
                FileInputStream(file).use { stream ->
                    stream.read(fileContent)
                }
            } catch (e: Exception) {
                return null
            }

            // Decoded with the platform default charset, the same one used when writing.
            val content = String(fileContent)

            LOG.info("Content of .legendr from " + file.absolutePath + " : " + content)

            // An empty file is treated like a missing one.
            return if (content.isNotEmpty()) content else null
        }

        /**
         * initializes new anon_user_id if it doesn't exist yet
         */
        fun initAnonUserId(context: Context) {
            // The id is resolved in order: stored preference, then the .legendr file, then a fresh
            // random UUID. Whichever is found is saved back to preferences.
            LOG.info("initAnonUserId")

            val shared_pref = PreferenceManager.getDefaultSharedPreferences(context)

            var anon_user_id = shared_pref.getString("anon_user_id", "") ?: ""

            // check in shared preferences
            if (anon_user_id.isEmpty()) {
                LOG.info("user does not exist. checking on disk...")

                // check on disk
                anon_user_id = getAnonUserIdFromRootDirectory() ?: ""

                // generate a new one
                if (anon_user_id.isEmpty()) {
                    // Only reached when neither the preferences nor the disk hold an id.
                    anon_user_id = UUID.randomUUID().toString()
                }

                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .edit()
                        .putString("anon_user_id", anon_user_id)
                        .apply()
            }

            //handling files on disk
            val ext_storage_dir = Environment.getExternalStorageDirectory()

            // Next, the file and the preference are reconciled.
            if (ext_storage_dir != null) {
                val file = File(ext_storage_dir, ".legendr")
                if (file.exists()) {
                    //needs to synchronize

                    val anon_user_id_from_root_directory = getAnonUserIdFromRootDirectory()

                    // When the file holds a different id, the file's id overwrites the preference,
                    // so an id kept on disk takes precedence.
                    if (anon_user_id_from_root_directory != null && anon_user_id_from_root_directory != anon_user_id) {
                        PreferenceManager
                                .getDefaultSharedPreferences(context)
                                .edit()
                                .putString("anon_user_id", anon_user_id_from_root_directory)
                                .apply()
                    }

                } else {
                    // needs to create the file

                    LOG.info("File .legendr don't exist yet.")

                    // With no existing file, the current id is written out; a failed write is
                    // otherwise ignored.
                    if (writeAnonUserIdToRootDirectory(anon_user_id)) {
                        LOG.info("File .legendr created.")
                    }
                }
            }

            //backward compatibility
            if (shared_pref.getString("device_id", null) == null)
                // device_id is set only once: when absent, it takes the anonymous id, so later
                // buildDeviceInfo calls find it filled.
                shared_pref
                        .edit()
                        .putString("device_id", anon_user_id)
                        .apply()
        }

        /**
         * returns user_id field that is:
         * logged_user_id if logged
         * anon_user_id if not logged
         * device_id for backward compatibility
         */
        fun getUserId(context: Context): String {
            val shared_pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Checks logged_user_id, then anon_user_id, then user_id. contains() means a key
            // present with any value beats the lower ones, and "" is returned when none exist.
            return if (shared_pref.contains("logged_user_id")) {
                shared_pref.getString("logged_user_id", "") ?: ""
            } else if (shared_pref.contains("anon_user_id")) {
                shared_pref.getString("anon_user_id", "") ?: ""
            } else if (shared_pref.contains("user_id")) {
                shared_pref.getString("user_id", "") ?: ""
            } else ""
        }
    }
}
