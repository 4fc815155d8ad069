/*
 * Decides whether the dictionary database is installed and, if it is not, lets the user download
 * and unpack it before moving on to MainActivity. onResume reads the saved folder from
 * preferences. If dict.db there opens, fav.db is checked or copied from assets and MainActivity
 * starts; otherwise checkDbStatus runs in the background, asks DbStatusChecker for sizes, picks a
 * target folder and fills the screen. The install button chains a check, downloadDbZip and an
 * unzip task, and finally ensureFavDbAndStart. The fields downloadJob and downloadId are shared
 * state: while either is set, the button cancels instead of starting. dbPath is chosen by the
 * check and read by every file step.
 */
package com.milenex.ref.countries.free

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.core.Downloader
import app.core.NetworkChecker
import app.download.DownloadCallback
import app.download.DownloadError
import app.download.DownloadManager
import app.download.DownloadProgress
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.NumberFormat
import kotlin.math.roundToInt

class DbDownloadActivity : Activity() {

    /**
     * Used only to unpack the downloaded archive in the install chain.
     */
    private val downloader = Downloader()

    private lateinit var appState: MyApplication
    private lateinit var checker: DbStatusChecker

    /**
     * Set once a check reports a dictionary size above zero, so that a later onResume does not
     * check or redirect again.
     */
    private var dbChecked: Boolean = false
    /**
     * Folder holding dict.db, fav.db and dict.db.zip, used as a prefix with "/name" appended. It
     * stays empty until it is loaded from preferences or chosen by checkDbStatus.
     */
    private var dbPath: String = ""
    /**
     * Parent of filesDir, the app's data folder; the internal install path is this plus
     * "/databases".
     */
    private var dataDir: String? = null
    /**
     * The coroutine of a running check or unzip task, or null when none runs; execTask sets it and
     * clears it.
     */
    private var downloadJob: Job? = null
    /**
     * Id returned by DownloadManager while the archive downloads; each download callback resets it
     * to null.
     */
    private var downloadId: Int? = null

    private lateinit var statusDownloadingText: TextView
    private lateinit var availablePhoneMemText: TextView
    private lateinit var availableSdText: TextView
    private lateinit var freePhoneMemText: TextView
    private lateinit var freeSdText: TextView
    private lateinit var installToText: TextView
    private lateinit var statusDownloadVolText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var installButton: Button
    private lateinit var recommendWiFiTextView: TextView
    private lateinit var progressBarLoader: ProgressBar

    @SuppressLint("SetTextI18n")
    private fun checkDbStatus(): Boolean {
        runOnUiThread {
            progressBarLoader.visibility = View.VISIBLE
            installButton.visibility = View.GONE
            statusDownloadingText.text = getString(R.string.getdbinfo)
        }

        // Blocking call; the checker's size fields read below are read only after it returns.
        val ok = checker.check()

        runOnUiThread {
            installButton.visibility = View.VISIBLE
            progressBarLoader.visibility = View.GONE

            // A dictionary size of zero or less means the server info was unusable, so the error
            // text is shown and no folder is chosen.
            if (checker.dictDbSize.toInt() > 0) {
                dbChecked = true

                // The size is rounded to two decimals in megabytes: 3,000,000 bytes / 1,048,576 =
                // 2.861, times 100 is 286.1, which rounds to 286 and gives 2.86.
                val downloadVol: Float =
                    (checker.dictDbZipSize.toFloat() / 1024 / 1024 * 100).roundToInt().toFloat() / 100
                statusDownloadVolText.text = getString(R.string.downloadvolume) + " " + downloadVol.toString() + " " + getString(R.string.mb)
                statusDownloadVolText.visibility = View.VISIBLE

                statusDownloadingText.text = ""

                // Both helpers run, so both storage rows on screen are filled, even though the
                // external folder wins when both fit.
                val availableInternalMemPath = chooseInternalInstallPath(checker)
                val availableSdPath = chooseSdInstallPath(checker)

                // 0: no connection, 1: mobile network
                when (NetworkChecker().connectionType(baseContext)) {
                    0 -> {
                        recommendWiFiTextView.text = getString(R.string.no_internet_connection)
                        recommendWiFiTextView.visibility = View.VISIBLE
                    }
                    1 -> {
                        recommendWiFiTextView.text = getString(R.string.installswitchwifi)
                        recommendWiFiTextView.visibility = View.VISIBLE
                    }
                    else -> {
                        recommendWiFiTextView.visibility = View.GONE
                    }
                }

                // External storage is preferred. When neither location has room, the button is
                // hidden and dbPath keeps its previous value.
                if (availableSdPath != "") {
                    this.dbPath = availableSdPath
                    installToText.text = getString(R.string.installtosdcard)
                } else if (availableInternalMemPath != "") {
                    this.dbPath = availableInternalMemPath
                    installToText.text = getString(R.string.installtointernalmem)
                } else {
                    installToText.text = ""
                    installToText.visibility = View.GONE
                    installButton.visibility = View.GONE
                    // Leaves only the posted block; checkDbStatus still returns ok.
                    return@runOnUiThread
                }

                installToText.visibility = View.VISIBLE
            } else {
                installToText.visibility = View.GONE
                installToText.text = ""
                statusDownloadVolText.visibility = View.GONE
                statusDownloadVolText.text = ""
                statusDownloadingText.text = getString(R.string.copydberror)
            }
        }

        return ok
    }

    /**
     * Runs checkDbStatus as a tracked task whose result goes to onResult.
     */
    private fun execCheckThen(onResult: ((Boolean) -> Unit)) {
        execTask({ checkDbStatus() }, onResult)
    }

    private fun execTask(check: (() -> Boolean), onResult: ((Boolean) -> Unit)) {
        // The job is kept from before it starts until it ends, so that the install button cancels
        // it meanwhile. check runs on the IO dispatcher; onResult is invoked on the UI thread, where
        // the button reads the job and the download id, and not once the task is cancelled.
        val job = GlobalScope.launch(Dispatchers.Main.immediate, CoroutineStart.LAZY) {
            val result = withContext(Dispatchers.IO) { check.invoke() }
            if (isActive) onResult(result)
        }
        downloadJob = job
        // The identity test keeps a newer job. For example, ensureFavDbAndStart, called from the
        // unzip task's onResult, may start a new check while the unzip job is still finishing, and
        // that job must not clear the new one.
        job.invokeOnCompletion { if (downloadJob === job) downloadJob = null }
        job.start()
    }

    /**
     * finish removes this screen from the back stack, so Back from MainActivity does not return
     * here.
     */
    private fun openMainActivity() {
        val intent = Intent(appState, MainActivity::class.java)

        startActivity(intent)
        finish()
    }

    /**
     * Either a valid fav.db or a fresh copy lets the app start. If both fail, the check is rerun
     * only to refresh the screen, and its result is discarded.
     */
    private fun ensureFavDbAndStart() {
        if (isFavDbValid() || copyFavDbFromAssets()) {
            openMainActivity()
        } else {
            execCheckThen(DismissCallback::ignoreResult)
        }
    }

    /**
     * False for a missing or zero-length file, or for one SQLite cannot open read-write.
     * File.length() gives 0 for a missing file, so reading it before the existence test is
     * harmless.
     */
    private fun isDictDbValid(): Boolean {
        val filePath = dbPath + "/dict.db"
        val dbFile = File(filePath)
        val fileSize = dbFile.length()

        if (!dbFile.exists()) {
            return false
        }

        if (fileSize == 0L) {
            return false
        }

        try {
            SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE).close()
        } catch (e: SQLiteException) {
            return false
        }

        return true
    }

    /**
     * Compares the copy in dbPath with the bundled asset, whose size is taken from available(). If
     * the asset cannot be opened, the result is false, which sends the caller to
     * copyFavDbFromAssets.
     */
    private fun isFavDbValid(): Boolean {
        val filePath = dbPath + "/fav.db"
        val dbFile = File(filePath)
        var assetSize: Long

        try {
            val asset = assets.open("fav.db")
            assetSize = asset.available().toLong()
            asset.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        if (!dbFile.exists()) {
            return false
        }

        // A copy smaller than the asset, for example 16,384 bytes against 20,480, counts as
        // truncated. It is deleted so the caller copies it again; a larger file is accepted.
        if (assetSize > dbFile.length()) {
            dbFile.delete()
            return false
        }

        try {
            SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE).close()
        } catch (e: SQLiteException) {
            return false
        }

        return true
    }

    /**
     * Overwrites fav.db in dbPath with the asset in 1 KB chunks. Any exception, such as a missing
     * folder, gives false.
     */
    private fun copyFavDbFromAssets(): Boolean {
        try {
            val inputStream = assets.open("fav.db")
            val filePath = dbPath + "/fav.db"
            val dbFile = File(filePath)

            dbFile.delete()
            // use closes both streams, on a failure too.
            inputStream.use { FileOutputStream(filePath).use { output ->
                val buffer = ByteArray(1024)
                var length: Int
                while (true) {
                    length = inputStream.read(buffer)
                    // read returns -1 at the end of the stream, which ends the loop.
                    if (length <= 0) {
                        break
                    }
                    output.write(buffer, 0, length)
                }

                output.flush()
            } }
        } catch (e: Exception) {
            return false
        }

        return true
    }

    @SuppressLint("SetTextI18n")
    private fun chooseSdInstallPath(info: DbStatusChecker): String {
        var isSdAvailable = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        var dbSdPath = ""

        if (!isSdAvailable) {
            freeSdText.visibility = View.GONE
            availableSdText.visibility = View.VISIBLE
            availableSdText.text = getString(R.string.cardmemnotavailable)
            return dbSdPath
        }

        val availableSpace: Long
        try {
            // getExternalFilesDir can return null; the !! throws then and the catch returns ""
            // without changing the card rows.
            val externalFilesDir = getExternalFilesDir(null)!!
            availableSpace = externalFilesDir.usableSpace
        } catch (e: Exception){
            return dbSdPath
        }

        val megabytesAvailable: Float =
            (availableSpace.toFloat() / 1024 / 1024 * 100).roundToInt().toFloat() / 100

        // Room is needed for the database, the zip, which stays beside it while unpacking, and the
        // images, plus 8,192 bytes. For example 40,000,000 + 15,000,000 + 5,000,000 + 8,192 =
        // 60,008,192 bytes.
        val requiredSpace =
            (info.dictDbSize.toInt() + info.dictDbZipSize.toInt() + info.imagesSize.toInt() + (4096 * 2))

        if (requiredSpace > availableSpace) {
            freeSdText.visibility = View.GONE
            availableSdText.visibility = View.VISIBLE
            availableSdText.text = getString(R.string.cardmemnotavailable)
            return dbSdPath
        }

        freeSdText.text = megabytesAvailable.toString() + " " + getString(R.string.mbfree)
        freeSdText.visibility = View.VISIBLE
        availableSdText.visibility = View.VISIBLE

        // The folder is looked up again here; a failure leaves dbSdPath empty through
        // isSdAvailable.
        try {
            val externalFilesDir = getExternalFilesDir(null)!!
            dbSdPath = externalFilesDir.absolutePath
        }catch (e: Exception){
            isSdAvailable = false
        }

        if (isSdAvailable) {
            val dbDir = File(dbSdPath)
            // A folder that cannot be created makes the card count as unavailable, and "" is
            // returned.
            if (!dbDir.isDirectory) {
                if (!dbDir.mkdirs()) {
                    freeSdText.visibility = View.GONE
                    availableSdText.visibility = View.VISIBLE
                    availableSdText.text = getString(R.string.cardmemnotavailable)
                    dbSdPath = ""
                }
            }
        }

        return dbSdPath
    }

    @SuppressLint("SetTextI18n")
    private fun chooseInternalInstallPath(info: DbStatusChecker): String {
        // Free internal space is taken from the app's data partition, where the databases folder
        // goes, with a margin of 100,000 bytes added to the sizes.
        val availableSpace: Long = filesDir.usableSpace
        val megabytesAvailable: Float =
            (availableSpace.toFloat() / 1024 / 1024 * 100).roundToInt().toFloat() / 100

        val bufferSpace: Long = 100000
        val requiredSpace: Long =
            (info.dictDbSize.toInt() + info.dictDbZipSize.toInt() + info.imagesSize.toInt() + bufferSpace)

        var dbInternalMemPath = ""

        // Same size rule as for the card, only with the larger margin; failing it shows the
        // no-memory text and returns "".
        if (requiredSpace > availableSpace) {
            availablePhoneMemText.visibility = View.GONE
            freePhoneMemText.visibility = View.VISIBLE
            freePhoneMemText.text = getString(R.string.phonememnotavailable)
            return dbInternalMemPath
        }

        availablePhoneMemText.visibility = View.VISIBLE
        freePhoneMemText.text = megabytesAvailable.toString() + " " + getString(R.string.mbfree)
        freePhoneMemText.visibility = View.VISIBLE

        dbInternalMemPath = dataDir + "/databases"

        val dbDir = File(dbInternalMemPath)
        // The databases folder is created on demand, and a failure to create it is reported like a
        // lack of space.
        if (!dbDir.isDirectory) {
            if (!dbDir.mkdirs()) {
                availablePhoneMemText.visibility = View.GONE
                freePhoneMemText.visibility = View.VISIBLE
                freePhoneMemText.text = getString(R.string.phonememnotavailable)
                return ""
            }
        }

        return dbInternalMemPath
    }

    @SuppressLint("SetTextI18n")
    private fun downloadDbZip(
        destDir: String,
        onSuccess: (() -> Unit),
        onFailure: (() -> Unit),
        onCancelled: (() -> Unit)
    ) {
        // The URL is the stored or default base, appfolder, appid and the checker's dbVersion,
        // each joined with "/". No separator is added after the base, so it is used exactly as
        // stored.
        val url = appState.preferences.getString("downloadsurl", DbStatusChecker.DEFAULT_DOWNLOADS_URL) +
                getString(R.string.appfolder) + '/' + getString(R.string.appid) + '/' +
                checker.dbVersion + "/dict.db.zip"
        // The id is kept so the install button can cancel this download.
        this.downloadId = DownloadManager.newRequest(url, destDir, "dict.db.zip").build()
            .onCancel {
                onCancelled()
            }
            .onProgress { dp: DownloadProgress ->
                runOnUiThread {
                    progressBar.visibility = View.VISIBLE
                    progressBar.max = dp.totalBytes.toInt()
                    progressBar.progress = dp.currentBytes.toInt()

                    // Grouping makes 1234567 bytes read as "1,234,567" in an English locale.
                    val numberFormat = NumberFormat.getInstance()
                    numberFormat.isGroupingUsed = true
                    statusDownloadingText.text = getString(R.string.downloading) +
                            " " + numberFormat.format(dp.currentBytes) + " " +
                            getString(R.string.bytes)
                }
            }.setListener(object : DownloadCallback {
                override fun onComplete() {
                    onSuccess()
                }

                override fun onError(e: DownloadError) {
                    onFailure()
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, as Android requires window features to be requested
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        setContentView(R.layout.activity_db_download)

        // The application object holds the preferences and the dbPath shared with the rest of the
        // app.
        appState = applicationContext as MyApplication
        checker = DbStatusChecker(appState)

        dataDir = baseContext.filesDir.parentFile?.getPath()

        statusDownloadingText = findViewById(R.id.db_download_DownloadingTextView)
        availablePhoneMemText = findViewById(R.id.db_download_FreePhoneMemTextView)
        availableSdText = findViewById(R.id.db_download_FreeSdCardTextView)
        freePhoneMemText = findViewById(R.id.db_download_MBFreePhoneMemTextView)
        freeSdText = findViewById(R.id.db_download_MBFreeSdCardTextView)
        installToText = findViewById(R.id.db_download_DbInstallToTextView)
        statusDownloadVolText = findViewById(R.id.db_download_DownloadVolTextView)
        progressBar = findViewById(R.id.db_download_progressBar)
        installButton = findViewById(R.id.db_download_InstallButton)
        recommendWiFiTextView = findViewById(R.id.db_download_recommendWiFiTextView)
        progressBarLoader = findViewById(R.id.db_download_progressBarLoader)

        statusDownloadingText.text = ""

        // The info rows stay hidden until a check fills them.
        availablePhoneMemText.visibility = View.GONE
        availableSdText.visibility = View.GONE
        freePhoneMemText.visibility = View.GONE
        freeSdText.visibility = View.GONE
        installToText.visibility = View.GONE
        statusDownloadVolText.visibility = View.GONE
        progressBar.visibility = View.GONE

        // With neither a job nor a download running, a tap starts the install chain. Otherwise the
        // tap cancels whatever is running.
        installButton.setOnClickListener { v ->

            if (this.downloadJob == null && this.downloadId == null) {
                // Switched to Cancel before the check starts, so the check itself can be stopped.
                installButton.setText(R.string.cancel)

                execCheckThen { ok: Boolean ->
                    if (!ok) {
                        // Nothing runs after a failed check, so the button offers Install again.
                        installButton.setText(R.string.install)
                        return@execCheckThen
                    }

                    downloadDbZip(
                        dbPath,
                        {
                            // The id is cleared before unpacking; the unzip task's job then keeps
                            // the button in cancel mode.
                            this.downloadId = null
                            statusDownloadingText.text = getString(R.string.unzipping)

                            execTask(
                                {
                                    // Runs on the IO dispatcher and unpacks the archive into the
                                    // same folder it was downloaded to.
                                    downloader.unzip(File("$dbPath/dict.db.zip"), dbPath)

                                    val preferences =
                                        PreferenceManager.getDefaultSharedPreferences(baseContext)
                                    val editor = preferences.edit()
                                    // The saved path lets the next onResume find and validate the
                                    // installed database.
                                    editor.putString("dbpath", dbPath)
                                    editor.apply()

                                    appState.dbPath = dbPath

                                    true
                                },
                                {
                                    // The flag is ignored, since the task always returns true.
                                    ensureFavDbAndStart()
                                }
                            )
                        },
                        {
                            progressBar.visibility = View.GONE
                            statusDownloadingText.text = getString(R.string.copydberror)

                            installButton.setText(R.string.install)
                            this.downloadId = null
                        },
                        {
                            progressBar.visibility = View.GONE
                            statusDownloadingText.text = getString(R.string.cancelled)

                            installButton.setText(R.string.install)
                            this.downloadId = null
                        }
                    )
                }
            } else {
                // downloadId is not cleared here; the onCancelled callback given to downloadDbZip
                // clears it.
                this.downloadId?.let { DownloadManager.cancel(it) }

                // Cancelling makes execTask skip onResult, so a cancelled check never starts a
                // download.
                downloadJob?.cancel()
                downloadJob = null
                installButton.setText(R.string.install)
                progressBar.visibility = View.GONE
                statusDownloadingText.text = getString(R.string.cancelled)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs every time the screen resumes until a check has succeeded.
        if (!dbChecked) {
            val pref = PreferenceManager.getDefaultSharedPreferences(baseContext)
            dbPath = pref.getString("dbpath", "") ?: ""

            // 0: no connection, 1: mobile network
            when (NetworkChecker().connectionType(baseContext)) {
                0 -> {
                    recommendWiFiTextView.text = getString(R.string.no_internet_connection)
                    recommendWiFiTextView.visibility = View.VISIBLE
                }
                1 -> {
                    recommendWiFiTextView.text = getString(R.string.installswitchwifi)
                    recommendWiFiTextView.visibility = View.VISIBLE
                }
                else -> {
                    recommendWiFiTextView.visibility = View.GONE
                }
            }

            val successCallback: ((Boolean) -> Unit)

            // A saved path with a valid dict.db goes straight on. An invalid or missing database
            // leads to a background check whose callback ignores the result, so only the screen is
            // updated.
            if (dbPath != "") {
                successCallback = if (isDictDbValid()) {
                    try {
                        ensureFavDbAndStart()
                        // Returning skips the check below, since ensureFavDbAndStart either opened
                        // MainActivity or started its own check.
                        return
                    } catch (e: Exception) {
                        // Reached only when ensureFavDbAndStart throws; the screen is then
                        // refreshed by a plain check.
                        SkipCheckCallback::ignoreResult
                    }
                } else {
                    SkipDownloadCallback::ignoreResult
                }
            } else {
                successCallback = SkipInstallCallback::ignoreResult
            }

            execCheckThen(successCallback)
        }
    }

    /**
     * Each of these four objects has an empty ignoreResult. Passed as a function reference, it
     * discards the check's result, so the check only refreshes the screen.
     */
    private object DismissCallback {
        fun ignoreResult(ok: Boolean) {}
    }
    private object SkipCheckCallback {
        fun ignoreResult(ok: Boolean) {}
    }
    private object SkipDownloadCallback {
        fun ignoreResult(ok: Boolean) {}
    }
    private object SkipInstallCallback {
        fun ignoreResult(ok: Boolean) {}
    }
}
