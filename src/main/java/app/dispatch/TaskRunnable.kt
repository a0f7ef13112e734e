/*
 * Runs one of many small, unrelated jobs chosen by kind, casting target and argument to whatever
 * types that kind expects, so a mismatched pair fails with ClassCastException when run. Most kinds
 * hand off to a single callback, cancel WorkManager work or finish a job. Kinds 14 and 15 form a
 * chain: 14 decodes, rotates and scales a photo and posts kind 15 to the activity's handler to
 * deliver the bitmap. Kind 9 and the fallback both run a command and then advance a
 * SerialExecutor, with target and argument swapped.
 */
package app.dispatch

import app.work.runtime.CallbackRegistry
import app.work.runtime.WorkToken
import androidx.work.impl.WorkManagerImpl
import androidx.core.content.res.ResourcesCompat.FontCallback
import app.events.Event
import android.app.job.JobParameters
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.work.impl.WorkDatabase
import api.ApiClient
import app.ble.sensor.OAuthSigner
import app.billing.tasks.WorkGenerationalId
import app.filter.FilterDispatcher
import app.listeners.FoodEditRunnable
import app.listeners.PhotoCaptureActivity
import androidx.room.RoomSQLiteQuery
import app.ui2.UiHelper
import app.work.scheduling.Controller
import app.work.executor.SerialExecutor
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.cache.RemovalListener
import com.google.common.cache.RemovalNotification
import com.garrotix.activities.EditProfileActivity
import com.garrotix.activities.FoodEditActivity
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.UUID

class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as FontCallback).onFontRetrieved(argument as Typeface)
            1 -> {
                val registry = target as CallbackRegistry
                val event = argument as WorkGenerationalId
                // Listeners are notified while registry.lock is held, so code that synchronizes on
                // the same lock waits until every listener has been told, each with false as the
                // second argument.
                synchronized(registry.lock) {
                    for (listener in registry.listeners) {
                        listener.onExecuted(event, false)
                    }
                }
            }
            2 -> (target as Controller).handler.stopWork(
                argument as WorkToken,
                3
            )
            3 -> {
                val dispatchers = target as List<FilterDispatcher>
                // Each dispatcher, in list order, receives the same event payload; an empty list
                // dispatches nothing.
                for (dispatcher in dispatchers) {
                    dispatcher.dispatch((argument as Event).payload)
                }
            }
            4 -> {
                // The UUID goes through its string form and is parsed back, which yields an equal
                // UUID.
                val uuid = (argument as UUID).toString()
                (target as WorkManagerImpl).cancelWorkById(UUID.fromString(uuid))
            }
            5 -> {
                val workDao = target as WorkDatabase
                // The second argument to acquire is the count of bind parameters, one for the tag
                // placeholder; the query keeps only work whose state is not 2, 3 or 5.
                val rawQuery = RoomSQLiteQuery.acquire(
                    "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM worktag WHERE tag=?)",
                    1
                )
                rawQuery.bindString(
                    1,
                    "offline_ping_sender_work"
                )
                val db = workDao
                db.assertNotSuspendingTransaction()
                val cursor = db.query(
                    rawQuery,
                    null
                )
                // The finally block closes the cursor and returns the query to Room's pool even if
                // reading a row throws.
                val ids = try {
                    val arrayList = java.util.ArrayList<String>(cursor.getCount())
                    while (cursor.moveToNext()) {
                        arrayList.add(cursor.getString(0))
                    }
                    arrayList
                } finally {
                    cursor.close()
                    rawQuery.release()
                }
                // Here the database is the target and the WorkManagerImpl is the argument; an
                // empty result cancels nothing.
                for (id in ids) {
                    (argument as WorkManagerImpl).cancelWorkById(UUID.fromString(id))
                }
            }
            // Passing false tells JobScheduler the job does not need to be rescheduled.
            6 -> (target as JobInfoSchedulerService).jobFinished(
                argument as JobParameters,
                false
            )
            7 -> (target as RemovalListener<Any, Any>).onRemoval(
                argument as RemovalNotification<Any, Any>
            )
            // Kinds 8, 10, 11 and 12 ran lambdas private to Crashlytics' UserMetadata and to Nordic's
            // BleManagerGattCallback and TimeoutableRequest. The served libraries run those
            // themselves, and nothing in the app posts these kinds.
            8 -> {
                throw UnsupportedOperationException("Crashlytics UserMetadata runs this itself")
            }
            9 -> {
                val command = argument as Runnable
                val executor = target as SerialExecutor
                // scheduleNext sits in finally so the executor moves to its next task even if the
                // command throws; the exception still propagates to the caller.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            10 -> throw UnsupportedOperationException("BleManagerGattCallback runs this itself")
            11 -> throw UnsupportedOperationException("BleManagerGattCallback runs this itself")
            12 -> throw UnsupportedOperationException("TimeoutableRequest runs this itself")
            13 -> {
            }
            14 -> {
                val uri = argument as Uri
                val activity = this.target as PhotoCaptureActivity
                try {
                    // The image is decoded at full size first, then the same URI is opened a
                    // second time only to read its EXIF data; use closes that stream.
                    val bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
                    val input = activity.contentResolver.openInputStream(uri)
                    val exifReader = input!!.use { ExifInterface(it) }
                    val orientation: Int
                    val orientationAttribute = exifReader.getAttribute("Orientation")
                    // A missing or non-numeric Orientation tag becomes 0, which matches none of
                    // the cases below and leaves the bitmap unrotated.
                    orientation = if (orientationAttribute != null) {
                        try {
                            orientationAttribute.toInt()
                        } catch (e: NumberFormatException) {
                            0
                        }
                    } else {
                        0
                    }
                    val matrix = Matrix()
                    var rotated: Bitmap = bitmap
                    // EXIF orientation 6 needs a 90 degree turn, 8 needs 270 and 3 needs 180;
                    // other values, including the mirrored ones, pass through as they are.
                    when (orientation) {
                        6 -> {
                            matrix.postRotate(90.0f)
                            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        }
                        8 -> {
                            matrix.postRotate(270.0f)
                            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        }
                        3 -> {
                            matrix.postRotate(180.0f)
                            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        }
                    }
                    val width = rotated.width * 1.0
                    val height = rotated.height.toDouble()
                    val aspectRatio = width / height
                    // Only width is capped: an image wider than 1024 is scaled to 1024 wide
                    // keeping its aspect ratio, so 3000 by 4000 gives 0.75 and a height of 1024 /
                    // 0.75 = 1365.3, truncated to 1365. An 800 by 5000 image stays as it is.
                    val max = if (rotated.width > 1024) {
                        val i = 1024
                        val newWidth = 1024
                        val scaledHeight = (i / aspectRatio).toInt()
                        Bitmap.createScaledBitmap(rotated, newWidth, scaledHeight, true)
                    } else {
                        rotated
                    }
                    // The result is delivered as kind 15 on the activity's handler; if any step
                    // above throws, nothing is posted.
                    activity.handler.post(TaskRunnable(15, activity, max))
                } catch (e: Exception) {
                }
            }
            15 -> {
                val bitmap = argument as Bitmap
                val activity = this.target as PhotoCaptureActivity
                try {
                    // Exceptions thrown by onImageReceived are caught here and go no further.
                    activity.onImageReceived(bitmap)
                } catch (e: Exception) { }
            }
            16 -> {
                val activity = target as EditProfileActivity
                val exception = argument as Exception
                ApiClient.handleError(exception, activity)
            }
            17 -> {
                val bitmap = argument as Bitmap
                val activity = target as FoodEditActivity
                try {
                    // The path is set after the files are written, and loadPhotoBitmap runs only
                    // after both saves succeed. The refresh is then posted to the root view.
                    activity.photoLoaded = false
                    // getExternalFilesDir returns the app's own pictures directory and may be null
                    // when external storage is unavailable.
                    val picturesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    UiHelper.saveJpeg(bitmap, picturesDir, "DiabetesM_food_photo")
                    UiHelper.savePng(bitmap, "LastFoodPhoto")
                    activity.photoPath = File(picturesDir, "DiabetesM_food_photo.jpg").absolutePath
                    activity.loadPhotoBitmap()
                    val refresh = FoodEditRunnable(activity, 1)
                    activity.rootView.post(refresh)
                } catch (e: Exception) {
                }
            }
            else -> {
                // Any kind outside 0 to 17 lands here and behaves like kind 9, except that the
                // command is the target and the executor is the argument.
                val command = target as Runnable
                val executor = argument as SerialExecutor
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
        }
    }
}
