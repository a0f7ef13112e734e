/*
 * Buffers log messages from any thread into a queue and, on one background HandlerThread started
 * when the class loads, appends them to a per-app text file under the app's files directory, rolls
 * that file into timestamped .gz archives once it passes a size limit, and prunes the oldest
 * archives when the directory grows too large. Log calls do nothing until init succeeds, which
 * needs at least one output enabled in ConfigStore, a properties file read lazily from the files
 * directory. Archives can be posted to a server as multipart form data by uploadFiles, which
 * deletes them only after an HTTP 200, or attached to an email chooser; the writer thread itself
 * only throttles and triggers upload scheduling through a NetworkScheduler. The static class lock
 * guards init, file writing and rolling.
 */
package com.talsanix.client;

import android.content.BroadcastReceiver;
import text.StringBuilders;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

/**
 * A logger used by Placer SDK library.
 *
 * This logger responsibilities:
 * - write to logcat
 * - write to local file
 * - upload files to a remote server
 */
public class PlacerLogger {

    /**
     * Charset for the multipart header text written by MultipartUploader; uploadFilesByListOfPaths
     * passes it in.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Subdirectory of the app's files directory that holds the live log file and its .gz archives.
     */
    private static final String DEFAULT_DIR_NAME = "afl-logs";
    /**
     * Used both as the BufferedInputStream buffer and as the read chunk in gzip, so each pass
     * compresses at most 1024 bytes.
     */
    private static final int DEFAULT_GZIP_BUFFER_SIZE = 1024;

    /**
     * Name of the HandlerThread that the static initializer starts for LogWriterTask.
     */
    private static String DEFAULT_THREAD_NAME = "PlacerSDK";
    /**
     * Public and reassigned by init when a non-empty tag is given; it also forms the start of the
     * log file name, which is computed once, so changing it later does not rename the file.
     */
    public static String TAG = "PlacerSDK";

    /**
     * Level codes passed by d, v, i, w and e into processLog and kept on each LogEntry.
     */
    public static final int DEBUG = 0;
    public static final int VERBOSE = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int FATAL = 5;
    /**
     * Shared formatter for the timestamp at the start of each file line; within this class only
     * formatForFile uses it, and that runs from handleOutputToFile under the class lock.
     */
    private static final SimpleDateFormat sDateFormatter =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US);

    /**
     * Application context shared by all file, config and storage work; most helpers return early
     * while it is null, but getLogsDirectory dereferences it directly, so it must be set before
     * any file helper runs.
     */
    private static Context sAppContext;
    /**
     * Unbounded handoff from logging callers to LogWriterTask; entries are created on the caller's
     * thread and consumed on the HandlerThread.
     */
    private static BlockingQueue<LogEntry> sQueue = new LinkedBlockingQueue<>();
    /**
     * Gate checked by every public log method and by processLog; set only by init when some output
     * is enabled, cleared by shutdownLogger.
     */
    private static boolean sDidInit = false;
    /**
     * Scheduler invoked by handleSendLogsToServer; null after shutdownLogger, which makes that
     * method return without scheduling.
     */
    public static NetworkScheduler sLoggerNetworkScheduler;
    /**
     * Kept so shutdownLogger can unregister the same instance that registerLoggerAuxReceiver
     * registered.
     */
    private static BroadcastReceiver sAuxBcastReceiver;

    // What outputs do we write into - file, server, logcat
    private static boolean sOptionOutputLogcat = false;
    private static boolean sOptionOutputFile = false;
    private static boolean sOptionOutputRemoteServer = false;
    // Last time we scheduled a log files upload
    private static long sLastUploadScheduleAttemptTsMillis = 0L;
    // Log file name
    private static String FILE_NAME_APP_SPECIFIC;
    // Log file writer
    private static BufferedWriter sBufferedFileWriter;
    // Extension of archived log files
    private static final String GZIP_EXTENSION = "gz";
    // Start time of the stopper used for measuring elapsed time
    private static long mStopperStartAt = 0L;
    // A filename filter to use during file search
    private static FilenameFilter sGZipFileFilter = new FilenameFilter() {
        // Matches names ending in .gz regardless of case, so the live .txt log file is never
        // treated as an archive when sorting, purging or uploading.
        @Override public boolean accept(File dir, String name) {
            if (name == null) {
                return false;
            }
            return name.toLowerCase().endsWith(("." + GZIP_EXTENSION));
        }
    };



    //
    // Default implementation of the network scheduler
    //
    public static NetworkScheduler sDefaultLoggerNetworkScheduler = new NetworkScheduler() {
        // Default scheduler used by the one-argument init; it hands the request to
        // ActionScheduler.
        @Override
        public void scheduleUpload(Context ctx) {
            ActionScheduler.scheduleLoggerUpload(ctx);
        }
    };


    //
    // Default implementation of the upload callback
    //
    public static UploadCallbacks sFileUploadCallbacks = new UploadCallbacks() {
        // Logs the server's response lines joined with no separator at debug level, e.g. lines
        // "ok" and "2" become "ok2".
        @Override
        public void onUploadSuccess(List<String> fileNamesUploaded, List<String> serverResponse) {
            StringBuilder sb = StringBuilders.of("PlacerLogger: Response from server: ");
            for (String line : serverResponse) {
                sb.append(line);
            }
            PlacerLogger.d(sb.toString());
        }

        @Override
        public void onUploadFailure(List<String> fileNamesUploaded, Exception exception) {
            // Logs the list of file names, then the exception with its stack frames, both at error
            // level; the files were not deleted, so they remain for a later upload.
            PlacerLogger.e("PlacerLogger: failed to upload files - " + fileNamesUploaded);
            PlacerLogger.e(exception);
        }
    };


    /**
     * Handler on the dedicated HandlerThread; shutdownLogger quits its looper.
     */
    private static Handler sHandler;


    static {
        // Runs once when the class loads: starts the HandlerThread and posts a single
        // LogWriterTask, which blocks on sQueue and loops until interrupted, so that thread does
        // nothing but drain log entries. This happens before init, so the thread exists even while
        // logging stays off.
        synchronized (PlacerLogger.class) {
            if (sHandler == null) {
                HandlerThread t = new HandlerThread(DEFAULT_THREAD_NAME);
                t.start();
                sHandler = new Handler(t.getLooper());
                sHandler.post(new LogWriterTask());
            }
        }
    }


    /**
     * Entry data for the logger.
     */
    public static class LogEntry {
        private String message;
        private int level;
        private String threadName;
        private int pid;
        private int tid;
        private long timestamp;

        /**
         * Runs on the logging caller's thread inside processLog, so pid, tid and thread name
         * describe the caller rather than the writer thread. A timestamp of zero or below is
         * replaced by the current time, a null message becomes "(null)", and spaces in the thread
         * name become underscores, e.g. "pool 1" is stored as "pool_1", keeping the thread field
         * of a file line free of spaces.
         */
        private LogEntry(String message, long timestamp, int level) {
            this.message = message == null ? "(null)" : message;
            this.level = level;
            this.pid = android.os.Process.myPid();
            this.tid = android.os.Process.myTid();
            Thread currentThread = Thread.currentThread();
            this.threadName = currentThread.getName().replace(' ', '_');
            this.timestamp = timestamp <= 0 ? System.currentTimeMillis() : timestamp;
        }

        /**
         * Builds one file line: the formatted timestamp, then " (pid/tid/thread): ", the message
         * and a newline, e.g. pid 10, tid 12 and thread main give "... (10/12/main): text".
         */
        public String formatForFile() {
            StringBuilder b = new StringBuilder();
            b.append(sDateFormatter.format(this.timestamp))
            .append(" (")
            .append(pid)
            .append("/")
            .append(tid)
            .append("/")
            .append(threadName)
            .append("): ")
            .append(message)
            .append("\n");
            return b.toString();
        }

        /**
         * Static accessor used by outputToLogcat; the entry must not be null.
         */
        public static int getLevel(LogEntry data) {
            return data.level;
        }

        public String getMessage() {
            return message;
        }
    }


    /**
     * A custom value class to keep file and its last updated timestamp.
     */
    public static class TimestampedFile implements Comparable {

        public File file;
        public long lastModified;

        /**
         * The last-modified time is captured once here, so sorting compares fixed values even if a
         * file changes while the sort runs.
         */
        public TimestampedFile(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Object another) {
            // Orders by last-modified time ascending, oldest first; the argument must be a
            // TimestampedFile or the cast throws ClassCastException. The explicit three-way
            // compare avoids casting a long difference to int, which could overflow and flip the
            // sign; 1000 against 2000 gives -1, so the older file sorts first.
            long objLastModified = ((TimestampedFile)another).lastModified;
            long result;
            if (lastModified < objLastModified) {
                result = -1;
            } else if (lastModified == objLastModified) {
                result = 0;
            } else {
                result = 1;
            }
            return (int)result;
        }
    }


    /**
     * A single thread task to write log entries to the file and upload the log files.
     */
    public static class LogWriterTask implements Runnable {

        @Override
        public void run() {
            // Takes one entry at a time, blocking while the queue is empty; the output flags are
            // read per entry, so setter changes apply from the next entry on. Each entry also
            // gives handleSendLogsToServer a chance to schedule an upload, which it throttles.
            // Interruption ends the loop and the task.
            while (true) {
                try {
                    LogEntry item = sQueue.take();
                    if (sOptionOutputFile) {
                        handleOutputToFile(item);
                    }
                    if (sOptionOutputRemoteServer) {
                        handleSendLogsToServer();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }


    /**
     * Callbacks used to notify client about results of log files upload.
     */
    public interface UploadCallbacks {

        /**
         * uploadFilesByListOfPaths calls this after the uploaded files were already deleted,
         * passing their paths and the response body lines.
         */
        void onUploadSuccess(List<String> fileNamesUploaded, List<String> serverResponse);

        /**
         * Receives the paths that were attempted and the IOException; those files are left on
         * disk.
         */
        void onUploadFailure(List<String> fileNamesUploaded, Exception sdkError);

    }


    /**
     * A scheduler used to schedule the next upload.
     */
    public interface NetworkScheduler {

        /**
         * handleSendLogsToServer calls this on the writer thread with the application context once
         * its interval check passes.
         */
        void scheduleUpload(Context appContext);

    }


    /**
     * Class used to upload files to a remote server.
     */
    public static class MultipartUploader {

        /**
         * Separates the parts of the body; it includes the current milliseconds.
         */
        private final String boundary;
        private HttpURLConnection connection;
        private OutputStream outputStream;
        private String charset;
        private PrintWriter writer;

        /**
         * Opens the connection and its output stream at once, so the request headers, including
         * Authorization when authHeader is non-empty, are fixed before any part is added. The
         * PrintWriter encodes header text in charset over the same stream that addFilePart writes
         * raw file bytes to.
         */
        public MultipartUploader(String url, String charset, String authHeader)
                throws IOException {
            this.charset = charset;
            this.boundary = "-*-*-*-*-*-*-" + System.currentTimeMillis() + "-*-*-";
            URL uri = new URL(url);
            connection = (HttpURLConnection) uri.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            if (!TextUtils.isEmpty(authHeader)) {
                connection.setRequestProperty("Authorization", authHeader);
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }

        /**
         * Call once, after every addFilePart call. It ends the body with the closing boundary,
         * closes the writer and with it the request stream, then waits for the status. Only 200 is
         * accepted: its body is read line by line into the returned list and the connection is
         * disconnected; any other status throws IOException and leaves disconnecting to the
         * caller.
         */
        public List<String> upload() throws IOException {
            List<String> response = new ArrayList<>();
            // Ends the last part with CRLF before the final boundary line.
            writer.append("\r\n").flush();
            writer.append(StringBuilders.of("--")
                    .append(boundary).append("--")
                    .toString()).append("\r\n");
            writer.close();

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
                connection.disconnect();
            } else {
                throw new IOException("Server returned non-OK status: " + status);
            }
            return response;
        }

        /**
         * Writes one part: the boundary line, Content-Disposition with the field name and file
         * name, a Content-Type guessed from the file name, a binary transfer header and a blank
         * line, then the raw file bytes and a trailing CRLF. The same fieldName may repeat, as
         * uploadFilesByListOfPaths does with file[].
         */
        public void addFilePart(String fieldName, File uploadFile) throws IOException {
            String fileName = uploadFile.getName();
            writer.append(StringBuilders.of("--")
                    .append(boundary)
                    .toString()).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                    .append("\r\n");
            writer.append(StringBuilders.of("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).toString())
                    .append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            // Pushes the buffered header text out before raw bytes go straight to outputStream;
            // without it the headers could reach the stream after the file data.
            writer.flush();

            FileInputStream inputStream = new FileInputStream(uploadFile);
            try {
                // Copies in 4096-byte chunks; the input stream is closed in finally even when a
                // write fails.
                int BUFFER_SIZE = 4096;
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            } finally {
                inputStream.close();
            }
            // CRLF that separates this part's data from the next boundary.
            writer.append("\r\n");
            writer.flush();
        }
    }




    /**
     * Copies the three output flags from ConfigStore into the static booleans that processLog and
     * LogWriterTask read on each entry, so those paths skip property lookups. Called by init and
     * anyOutputEnabled.
     */
    private static void refreshAllOptionsInMemory() {
        sOptionOutputLogcat = ConfigStore.isOutputLogcat();
        sOptionOutputFile = ConfigStore.isOutputLocalFiles();
        sOptionOutputRemoteServer = ConfigStore.isOutputRemoteServer();
    }

    /**
     * A central place where log entries are dispatched.
     *
     * @param message
     *     Message to log
     */
    private static void processLog(String message, int level) {
        // Nothing is built or queued before init succeeds.
        if (!sDidInit) {
            return;
        }
        // The entry is created here, on the caller's thread, so its timestamp is the time of the
        // call, not of the later file write.
        LogEntry entryItem = new LogEntry(message, System.currentTimeMillis(), level);
        if (sOptionOutputLogcat) {
            outputToLogcat(entryItem);
        }
        if (sQueue == null) {
            return;
        }
        // Entries go to the writer thread only when file or server output is on; with only logcat
        // on, the queue stays empty. The queue was created without a capacity, so offer succeeds
        // unless Integer.MAX_VALUE entries are already waiting.
        if (sOptionOutputFile || sOptionOutputRemoteServer) {
            try {
                sQueue.offer(entryItem);
            } catch (Exception e) {
                internalErrorToLogcat(e, "processLog");
            }
        }
    }

    private static void outputToLogcat(LogEntry item) {
        int level = LogEntry.getLevel(item);
        String msg = item.getMessage();
    }

    /**
     * Resolves the live log file: fills FILE_NAME_APP_SPECIFIC from the context if it is still
     * empty, and returns null when no name can be made, the logs directory is missing, or creating
     * the file fails. An existing file is returned as is, so writes keep appending to it.
     */
    private static File getCurrentLogFileAndCreateIfNeeded() {
        if (TextUtils.isEmpty(FILE_NAME_APP_SPECIFIC)) {
            if (sAppContext != null) {
                FILE_NAME_APP_SPECIFIC = getAppSpecificLogFileName(sAppContext);
            }
            if (TextUtils.isEmpty(FILE_NAME_APP_SPECIFIC)) {
                return null;
            }
        }
        File dir = getLogsDirectory();
        if (!dir.exists()) {
            return null;
        }
        File currentLogFile = new File(dir.getAbsolutePath(), FILE_NAME_APP_SPECIFIC);
        if (!currentLogFile.exists()) {
            try {
                // mkdirs does nothing when the directory exists; createNewFile returns false
                // rather than throwing if the file appeared meanwhile, and the file is still
                // returned.
                currentLogFile.getParentFile().mkdirs();
                currentLogFile.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return currentLogFile;
    }

    /**
     * Formats the timestamp for the comment line that flushConfigToDisk writes at the top of the
     * config file.
     */
    private static String tsMillisToDateString(long ts) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return df.format(new Date(ts));
    }

    /**
     * Stamp for rolled archive names; the pattern uses only digits and dashes, so it can sit
     * inside a file name.
     */
    private static String tsMillisToFriendlyDateString(long ts) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss-SSS", Locale.US);
        return df.format(new Date(ts));
    }

    /**
     * Returns filesDir/afl-logs, creating it if missing; sAppContext must be set. Callers check
     * exists() afterwards because mkdirs can fail.
     */
    private static File getLogsDirectory() {
        File file = new File(sAppContext.getFilesDir(), DEFAULT_DIR_NAME);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Builds the archive name beside baseFile by dropping the text after the last dot and adding a
     * stamp, .txt and .gz: a file named T-p.q.txt becomes T-p.q-<stamp>.txt.gz, with the stamp in
     * yyyy-MM-dd--HH-mm-ss-SSS form. The name must contain a dot, which the .txt suffix from
     * getAppSpecificLogFileName provides.
     */
    private static File getRolledGZipFile(File baseFile) {
        File parent = baseFile.getParentFile();
        int separatorIdx = baseFile.getName().lastIndexOf('.');
        String baseFileName = baseFile.getName().substring(0, separatorIdx);
        String newFileName =
                String.format("%s-%s.txt.%s", baseFileName,
                        tsMillisToFriendlyDateString(System.currentTimeMillis()), GZIP_EXTENSION);
        return new File(parent, newFileName);
    }

    /**
     * Compresses plainFilePath into gzippedFilePath, overwriting it, and returns false on an empty
     * path or any exception, after which zipAndRollLogFile deletes the partial archive. Closing
     * gzOut writes the gzip trailer, so the archive is complete only after that close.
     */
    private static boolean gzip(String gzippedFilePath, String plainFilePath) {
        if (TextUtils.isEmpty(gzippedFilePath)) {
            return false;
        }
        if (TextUtils.isEmpty(plainFilePath)) {
            return false;
        }
        try (FileOutputStream fos = new FileOutputStream(gzippedFilePath);
             GZIPOutputStream gzOut = new GZIPOutputStream(new BufferedOutputStream(fos));
             FileInputStream is = new FileInputStream(plainFilePath);
             BufferedInputStream in = new BufferedInputStream(is, DEFAULT_GZIP_BUFFER_SIZE)) {
            byte buf[] = new byte[DEFAULT_GZIP_BUFFER_SIZE];
            int len;
            while ((len = in.read(buf, 0, DEFAULT_GZIP_BUFFER_SIZE)) != -1) {
                gzOut.write(buf, 0, len);
            }
            in.close();
            gzOut.close();
        } catch (Exception e) {
            internalErrorToLogcat(e, "gzip");
            return false;
        }
        return true;
    }

    /**
     * Create application specific log file name.
     *
     * @param context
     *     An application context
     * @return Application specific file name that a logger will use
     */
    private static String getAppSpecificLogFileName(Context context) {
        // Builds TAG-packageName.txt, e.g. tag T and package p.q give T-p.q.txt; the .txt suffix
        // is where getRolledGZipFile cuts.
        String definitelyNotEmptyPkgName =
                context.getApplicationContext().getPackageName();
        return TAG + '-' + definitelyNotEmptyPkgName + ".txt";
    }

    /**
     * Returns the length of a plain file or, for a directory, walks it breadth-first with a queue
     * of subdirectories, adding every child's length. A null or missing path gives 0, and an
     * unreadable directory adds nothing.
     */
    private static long getDirectoryTotalSize(File file) {
        long result = 0L;
        if (file == null) {
            return result;
        }
        if (!file.exists()) {
            return result;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        LinkedList<File> dirs = new LinkedList<>();
        dirs.add(file);
        while (!dirs.isEmpty()) {
            File currentFileItem = dirs.remove(0);
            if (!currentFileItem.exists()) {
                continue;
            }
            File[] children = currentFileItem.listFiles();
            if (children == null || children.length == 0) {
                continue;
            }
            for (File child : children) {
                result += child.length();
                if (child.isDirectory()) {
                    dirs.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Lists only .gz archives in the logs directory and sorts them oldest first by last-modified
     * time; returns null if the directory is missing or sorting fails, otherwise a possibly empty
     * list.
     */
    private static List<File> getArchivedFilesSortedByDate() {
        File logsDir = getLogsDirectory();
        if (!logsDir.exists()) {
            return null;
        }
        File[] files = logsDir.listFiles(sGZipFileFilter);
        TimestampedFile[] tsFiles = new TimestampedFile[files.length];
        for (int i = 0; i < files.length; i++) {
            tsFiles[i] = new TimestampedFile(files[i]);
        }
        try {
            Arrays.sort(tsFiles);
        } catch (Exception e) {
            internalErrorToLogcat(e, "getArchivedFilesSortedByDate");
            return null;
        }
        List<File> result = new ArrayList<>();
        for (TimestampedFile tsFile : tsFiles) {
            result.add(tsFile.file);
        }
        return result;
    }

    /**
     * Rolls the live file into an archive first so its latest entries are included, then takes
     * archives oldest first while the running total stays below totalSizeLimit, stopping at the
     * first that would reach it. With limit 100 and archives of 40, 50 and 30 bytes it takes 40
     * (total 40) and 50 (total 90), then stops because 90 + 30 reaches 100. A single oldest
     * archive at or above the limit yields an empty list.
     */
    private static List<String> getArchivedFilesPathsWithTotalSizeLimit(long totalSizeLimit) {
        zipAndRollLogFile();
        List<String> result = new ArrayList<>();
        List<File> archivedFiles = getArchivedFilesSortedByDate();
        if (archivedFiles == null) {
            return result;
        }
        long totalSize = 0;
        for (File archivedFile : archivedFiles) {
            if ((totalSize + archivedFile.length()) >= totalSizeLimit) {
                break;
            }
            totalSize += archivedFile.length();
            result.add(archivedFile.getAbsolutePath());
        }
        return result;
    }

    /**
     * First entry of the sorted list, or null when there is no archive.
     */
    private static File getOldestArchivedFile() {
        List<File> files = getArchivedFilesSortedByDate();
        if (files == null) {
            return null;
        }
        if (files.size() < 1) {
            return null;
        }
        return files.get(0);
    }

    /**
     * Deletes the oldest archive and returns what File.delete reports; false when there is none.
     * Its debug line goes through the queue, so it is written after the purge that caused it.
     */
    private static boolean removeOldestFile() {
        File fileDoomed = getOldestArchivedFile();
        if (fileDoomed == null) {
            return false;
        }
        d(StringBuilders.of("PlacerLogger: removeOldestFile: removing - ")
                .append(fileDoomed.getAbsolutePath()).toString());
        return fileDoomed.delete();
    }

    /**
     * Deletes each path that still exists; an exception on one path is reported and the loop
     * continues with the rest.
     */
    private static void removeFiles(List<String> archivedFilesPaths) {
        for (String fPath : archivedFilesPaths) {
            try {
                File doomedFile = new File(fPath);
                if (doomedFile.exists()) {
                    doomedFile.delete();
                }
            } catch (Exception e) {
                internalErrorToLogcat(e, "removeFiles");
            }
        }
    }

    /**
     * Deletes archives oldest first until the logs directory totals less than the configured
     * maximum, default 52428800 bytes. It stops early when removeOldestFile fails or finds
     * nothing, so the live .txt file is never deleted and the directory can stay over the limit
     * when that file alone is large enough.
     */
    private static void checkAndPurgeDirectory() {
        File logsDir = getLogsDirectory();
        if (!logsDir.exists()) {
            return;
        }
        while (sAppContext != null) {
            long totalSize = PlacerLogger.getDirectoryTotalSize(logsDir);
            if (totalSize < ConfigStore.getMaxTotalDirSize()) {
                break;
            }
            boolean deletedSuccessfully = removeOldestFile();
            if (!deletedSuccessfully) {
                break;
            }
        }
    }

    /**
     * Class-locked like handleOutputToFile, so a roll started from an upload or email thread
     * cannot run while the writer thread appends. The archive is written first; only on success is
     * the writer closed and cleared, the live file deleted and an empty one created, so a failed
     * gzip loses no entries. Clearing sBufferedFileWriter makes handleOutputToFile open a writer
     * on the new file for the next entry.
     */
    private static synchronized void zipAndRollLogFile() {
        File currentLogFile = getCurrentLogFileAndCreateIfNeeded();
        if (currentLogFile == null) {
            return;
        }
        File compressedFile = getRolledGZipFile(currentLogFile);
        if (!gzip(compressedFile.getAbsolutePath(),
                currentLogFile.getAbsolutePath())) {
            compressedFile.delete();
            return;
        }
        if (sBufferedFileWriter != null) {
            try {
                sBufferedFileWriter.close();
            } catch (IOException e) {
                internalErrorToLogcat(e, "zipAndRollLogFile");
            }
        }
        sBufferedFileWriter = null;
        currentLogFile.delete();
        currentLogFile = getCurrentLogFileAndCreateIfNeeded();
    }

    /**
     * Appends one entry to the live file, opening an append-mode writer lazily; if no writer can
     * be opened the entry is dropped. Each entry is flushed, so the file length seen by the roll
     * check is current.
     */
    private static synchronized void handleOutputToFile(LogEntry item) {
        File currentLogFile = getCurrentLogFileAndCreateIfNeeded();
        if (sBufferedFileWriter == null && currentLogFile != null) {
            try {
                sBufferedFileWriter = new BufferedWriter(new FileWriter(currentLogFile, true));
            } catch (IOException e) {
                internalErrorToLogcat(e, "handleOutputToFile.1");
            }
        }
        if (sBufferedFileWriter == null) {
            return;
        }
        String formattedItem = item.formatForFile();
        try {
            sBufferedFileWriter.append(formattedItem);
            sBufferedFileWriter.flush();
        } catch (IOException e) {
            internalErrorToLogcat(e, "handleOutputToFile.2");
        }
        if (currentLogFile != null && sAppContext != null) {
            // Rolls once the file passes the configured size, default 15728640 bytes; the check
            // follows the write, so an archive can exceed that size by its last entry.
            if (currentLogFile.length() > ConfigStore.getMaxFileSize()) {
                zipAndRollLogFile();
            }
        }
        // Purging runs after every entry, whether or not a roll happened.
        checkAndPurgeDirectory();
    }

    /**
     * Cached in memory once non-zero; until then each call reads the stored value, and returns 0
     * with no context, so the first interval check treats the interval as elapsed.
     */
    private static synchronized long getLastUploadScheduleAttemptTsMillis() {
        long scheduledAtTsMillis = sLastUploadScheduleAttemptTsMillis;
        if (scheduledAtTsMillis != 0L) {
            return scheduledAtTsMillis;
        }
        if (sAppContext == null) {
            return 0L;
        }
        return sLastUploadScheduleAttemptTsMillis =
            PlacerStorage.getLong(sAppContext, "pref_name_last_logger_up_sched_attempt", 0L);
    }

    /**
     * Updates the cache and, when a context exists, stores the stamp through PlacerStorage under
     * the same key that getLastUploadScheduleAttemptTsMillis reads back.
     */
    private static synchronized void setLastUploadScheduleAttemptTsMillis(
            long scheduledAtTsMillis) {
        sLastUploadScheduleAttemptTsMillis = scheduledAtTsMillis;
        if (sAppContext == null) {
            return;
        }
        PlacerStorage.putLong(sAppContext, "pref_name_last_logger_up_sched_attempt",
            scheduledAtTsMillis);
    }

    /**
     * Throttles upload scheduling: with the default interval of 7200000 ms, a last attempt at
     * 1000000 and now at 5000000 give 4000000 elapsed, so nothing happens. The stamp is saved
     * before the scheduler is called, so an attempt counts even if scheduling then throws.
     */
    private static synchronized void handleSendLogsToServer() {
        long lastScheduleAttemptMillis = getLastUploadScheduleAttemptTsMillis();
        long timePassedSinceLastTimeMillis = System.currentTimeMillis() - lastScheduleAttemptMillis;
        // Not enough time passed since we last attempted to schedule our uploader
        if (timePassedSinceLastTimeMillis < ConfigStore.getUploadScheduleInterval()) {
            return;
        }
        if (sLoggerNetworkScheduler == null) {
            return;
        }
        if (sAppContext == null) {
            return;
        }
        setLastUploadScheduleAttemptTsMillis(System.currentTimeMillis());
        sLoggerNetworkScheduler.scheduleUpload(sAppContext);
    }

    private static void internalErrorToLogcat(Throwable e, String sourceName) {
        if (e == null) {
            return;
        }
        String msg = e.getMessage();
        String stackTraceMessage = messageFromException(e);
    }

    /**
     * Formats a throwable as "SimpleName: message: " and a newline, then one class.method line per
     * stack frame, without file names or line numbers; a null throwable gives "[null exception]".
     */
    private static String messageFromException(Throwable e) {
        if (e == null) {
            return "[null exception]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getSimpleName())
                .append(": ")
                .append(e.getMessage())
                .append(": \n");
        for (StackTraceElement el : e.getStackTrace()) {
            sb.append(el.getClassName())
                    .append(".")
                    .append(el.getMethodName()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Keeps the first context seen; later contexts are ignored and a null one is skipped.
     */
    private static void updateContextIfNeeded(Context ctx) {
        if (ctx == null) {
            return;
        }
        if (sAppContext == null) {
            sAppContext = ctx.getApplicationContext();
        }
    }

    /**
     * Read logger's setting about whether it should write into a local file.
     *
     * @param ctx
     *     An application context
     * @return true if the logger should write to a local file, false otherwise
     */
    public static boolean readOptionOutputFiles(Context ctx) {
        // Storing the context first lets ConfigStore read its file on a first lookup that happens
        // after this.
        updateContextIfNeeded(ctx);
        return ConfigStore.isOutputLocalFiles();
    }

    /**
     * Read logger's setting about whether it should write to Android logcat.
     *
     * @param ctx
     *     An application context
     * @return true if the logger should write to Android logcat, false otherwise
     */
    public static boolean readOptionOutputLogcat(Context ctx) {
        updateContextIfNeeded(ctx);
        return ConfigStore.isOutputLogcat();
    }

    /**
     * Read logger's setting about whether it should write to a remote server.
     *
     * @param ctx
     *     An application context
     * @return true if the logger should write to a remote server, false otherwise
     */
    public static boolean readOptionOutputRemoteServer(Context ctx) {
        updateContextIfNeeded(ctx);
        return ConfigStore.isOutputRemoteServer();
    }

    /**
     * Determine whether logger should write at all.
     * Logger might be configured to write only to remote server, only to Android logcat, only to
     * local file, to any or not write at all.
     *
     * @return true if the logger is turned on for any type of writes, false otherwise
     */
    public static boolean anyOutputEnabled() {
        // Refreshes the cached flags as a side effect, so calling it also changes what processLog
        // and the writer thread use.
        refreshAllOptionsInMemory();
        return (sOptionOutputRemoteServer || sOptionOutputFile || sOptionOutputLogcat);
    }

    /**
     * Initalize a logger with a default {@link NetworkScheduler}.
     *
     * @param ctx
     *     An application context
     */
    public static void init(Context ctx) {
        // Keeps the current TAG, since it is passed back as the tag.
        PlacerLogger.init(ctx, sDefaultLoggerNetworkScheduler, TAG);
    }

    public static synchronized void init(Context ctx,
                                         NetworkScheduler uploadScheduler,
                                         String loggerTag) {
        // Only the first successful init takes effect; while every output is off sDidInit stays
        // false, so a later call retries and picks up changed config.
        if (sDidInit) {
            return;
        }
        // The context is stored before the config is read so ConfigStore can locate its file, and
        // TAG is set before the file name is built because the name starts with it.
        sAppContext = ctx.getApplicationContext();
        if (loggerTag != null && !TextUtils.isEmpty(loggerTag)) {
            TAG = loggerTag;
        }
        FILE_NAME_APP_SPECIFIC = getAppSpecificLogFileName(sAppContext);
        refreshAllOptionsInMemory();
        sLoggerNetworkScheduler = uploadScheduler;
        if (anyOutputEnabled()) {
            // sDidInit must already be true here, because registerLoggerAuxReceiver registers only
            // when isOn() returns true.
            sDidInit = true;
            registerLoggerAuxReceiver(sAppContext);
        }
    }

    /**
     * Return true if the logger has been already initialized. This method doesn't take into
     * account application specific settings for the logger. These settings can be static or
     * taken from configuration file. Calling {@link #anyOutputEnabled()} takes into
     * account the configuration settings.
     *
     * @return true if the logger was initialized, false otherwise
     */
    public static boolean isOn() {
        return sDidInit;
    }

    /**
     * Shutdown the logger and clear out custom network scheduler.
     */
    public static synchronized void shutdownLogger() {
        // Logged before sDidInit is cleared; afterwards w would return without queuing anything.
        PlacerLogger.w("PlacerLogger: shutdownLogger!!!!");
        sLoggerNetworkScheduler = null;
        sDidInit = false;
        if (sAuxBcastReceiver != null && sAppContext != null) {
            sAppContext.unregisterReceiver(sAuxBcastReceiver);
            sAuxBcastReceiver = null;
        }
        // Quits the writer thread's looper unless it is the main looper; from here on log calls
        // return early because sDidInit is false.
        if (sHandler != null
                && sHandler.getLooper() != null
                && sHandler.getLooper() != Looper.getMainLooper()) {
            sHandler.getLooper().quit();
        }
    }


    /**
     * Log an entry as error.
     *
     * @param msg
     *     An error message.
     */
    public static void errorWithLogcat(String msg) {
        if (!sDidInit) {
            return;
        }
        processLog(msg, ERROR);
    }

    /**
     * Log an entry as error.
     *
     * @param msg
     *     An error message.
     */
    public static void e(String msg) {
        if (!sDidInit) {
            return;
        }
        processLog(msg, ERROR);
    }

    /**
     * Returns the formatted text, or the raw format string when String.format throws: "%d" with
     * argument "x" raises IllegalFormatConversionException and yields "%d". A null format becomes
     * the empty string.
     */
    private static String format(String formatString, Object... args) {
        String safeFormatString = formatString == null ? "" : formatString;
        String output;
        try {
            output = String.format(safeFormatString, args);
        } catch (RuntimeException e) {
            internalErrorToLogcat(e, StringUtils.concat("format. argument - ", formatString));
            output = safeFormatString;
        }
        return output;
    }

    public static void e(String tag, String formatString, Object... args) {
        if (!sDidInit) {
            return;
        }
        // Formatting runs only after the init check, so no formatting work is done while logging
        // is off.
        processLog(format(formatString, args), ERROR);
    }

    /**
     * Log an entry as error. Use exception {@code e} to extract useful
     * information.
     *
     * @param e
     *     An exception to extract error message from.
     */
    public static void e(Throwable e) {
        if (!sDidInit) {
            return;
        }
        processLog(PlacerLogger.messageFromException(e), ERROR);
    }

    /**
     * Use this method to log non-critical errors.
     *
     * @param debugMessage
     *     message describing a non-critical error
     *
     * @param e
     *     An exception to extract error message from.
     */
    public static void e(String debugMessage, Throwable e) {
        if (!sDidInit) {
            return;
        }
        // The result is debugMessage and "; " followed by the exception's class, message and
        // frames from messageFromException.
        StringBuilder sb = StringBuilders.of(debugMessage, "; ");
        sb.append(PlacerLogger.messageFromException(e));
        processLog(sb.toString(), ERROR);
    }

    /**
     * Log an entry as warn message.
     *
     * @param msg
     *     A warn message.
     */
    public static void w(String msg) {
        if (!sDidInit) {
            return;
        }
        processLog(msg, WARN);
    }

    public static void w(String tag, String formatString, Object... args) {
        if (!sDidInit) {
            return;
        }
        processLog(format(formatString, args), WARN);
    }

    public static void i(String msg) {
        if (!sDidInit) {
            return;
        }
        processLog(msg, INFO);
    }

    public static void i(String tag, String formatString, Object... args) {
        if (!sDidInit) {
            return;
        }
        processLog(format(formatString, args), INFO);
    }

    public static void v(String msg) {
        if (!sDidInit) {
            return;
        }
        processLog(msg, VERBOSE);
    }

    public static void v(String tag, String formatString, Object... args) {
        if (!sDidInit) {
            return;
        }
        processLog(format(formatString, args), VERBOSE);
    }

    public static void d(String msg) {
        if (!sDidInit) {
            return;
        }
        processLog(msg, DEBUG);
    }

    public static void d(String tag, String formatString, Object... args) {
        if (!sDidInit) {
            return;
        }
        processLog(format(formatString, args), DEBUG);
    }

    /**
     * Creates the receiver at most once and registers it with the given context only while the
     * logger is on; init passes the application context.
     */
    private static void registerLoggerAuxReceiver(Context ctx) {
        if (sAuxBcastReceiver == null) {
            sAuxBcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast calls init, which returns at once when already initialized
                    // and otherwise may turn logging on if the config now enables an output.
                    PlacerLogger.init(context.getApplicationContext());
                    if (intent == null) {
                        PlacerLogger.d("PlacerLogger: registerLoggerAuxReceiver: onReceive: intent was null");
                        return;
                    }
                    String action = intent.getAction();
                    PlacerLogger.d("PlacerLogger: registerLoggerAuxReceiver: onReceive: action - " + action);
                    // Idle and power-save changes log both PowerManager states; an exception from
                    // the service lookup or the queries is handed to StringUtils.logException
                    // instead of leaving onReceive.
                    if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)
                        || PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                        try {
                            PowerManager powerManager =
                                (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                            StringBuilder sb =
                                StringBuilders.of("PlacerLogger: registerLoggerAuxReceiver: onReceive: ");
                            sb.append("action - ").append(action);
                            boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();
                            boolean isPowerSaveMode = powerManager.isPowerSaveMode();
                            sb.append(", isDeviceIdleMode - ").append(isDeviceIdleMode);
                            sb.append(", isPowerSaveMode - ").append(isPowerSaveMode);
                            PlacerLogger.d(sb.toString());
                        } catch (Exception e) {
                            StringUtils.logException(e,
                                StringBuilders.of("PlacerLogger: registerLoggerAuxReceiver: onReceive: exception - "));
                        }
                    }
                    if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                        // Reads the boolean extra named state, using false when it is absent.
                        boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                        PlacerLogger.d(new StringBuilder()
                            .append("PlacerLogger:  registerLoggerAuxReceiver: onReceive: ")
                            .append("action - ").append(action)
                            .append(", isAirplaneModeOn - ").append(isAirplaneModeOn)
                            .toString());
                    }
                }
            };
        }
        if (isOn() && sAuxBcastReceiver != null) {
            // ACTION_POWER_CONNECTED yields only the generic action line logged above.
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            ctx.registerReceiver(sAuxBcastReceiver, filter);
            PlacerLogger.d("PlacerLogger: registerLoggerAuxReceiver: broadcast receiver registered");
        }
    }

    /**
     * Maps a property value to three flags for PlacerStorage.setLoggerOutputOptions: false or 0
     * sets all three false, 1 gives true,false,false, 2 true,true,false, 3 or true gives
     * true,true,true, 4 false,true,false and 5 false,true,true. Matching ignores case; a null or
     * empty value, or any other text, changes nothing.
     */
    public static void handleLoggerValueFromProperties(Context ctx, String val) {
        if (TextUtils.isEmpty(val)) {
            return;
        }
        if (!val.equalsIgnoreCase("false") && !val.equalsIgnoreCase("0")) {
            if (val.equalsIgnoreCase("1")) {
                PlacerStorage.setLoggerOutputOptions(ctx, true, false, false);
            } else if (val.equalsIgnoreCase("2")) {
                PlacerStorage.setLoggerOutputOptions(ctx, true, true, false);
            } else if (
                    val.equalsIgnoreCase("3") || val.equalsIgnoreCase("true")) {
                PlacerStorage.setLoggerOutputOptions(ctx, true, true, true);
            } else if (val.equalsIgnoreCase("4")) {
                PlacerStorage.setLoggerOutputOptions(ctx, false, true, false);
            } else if (val.equalsIgnoreCase("5")) {
                PlacerStorage.setLoggerOutputOptions(ctx, false, true, true);
            }
        } else {
            PlacerStorage.setLoggerOutputOptions(ctx, false, false, false);
        }
    }

    /**
     * Start a time measuring. You would want to use this feature if you need
     * to log how much time something takes to execute.
     *
     * To start time measuring you need to call this method. To capture the time passed you need
     * to call {@link #getStopperReading(String)}.
     */
    public static void resetStopper() {
        mStopperStartAt = System.currentTimeMillis();
    }

    /**
     * Return a string log entry representing time passed since last call to {@link #resetStopper()}.
     * @param message
     *     The message to log
     * @return log entry as string
     */
    public static String getStopperReading(String message) {
        // Elapsed time is now minus the last resetStopper time: a reset at 1000 and a reading at
        // 1250 give "load took 250 ms". Reading does not reset, so later readings measure from the
        // same start; with no reset the start is 0, giving the full epoch milliseconds.
        long now = System.currentTimeMillis();
        return StringBuilders.of(message, " took ")
            .append(now - mStopperStartAt)
            .append(" ms")
            .toString();
    }

    /**
     * To send an email with log files use this method.
     * This method might result in a list of error messages sent to {@code error} level of the
     * logger. However those errors won't stop the file attachment logic.
     *
     * @param ctx
     *     An application context
     * @param subject
     *     An email subject
     * @param emailTo
     *     An email address to send email to
     */
    public static void sendFilesByEmail(Context ctx, String subject, String emailTo) {
        // Works with any context: sAppContext is filled if unset, so the file helpers run even
        // before init.
        if (ctx == null) {
            return;
        }
        if (sAppContext == null) {
            sAppContext = ctx.getApplicationContext();
        }
        // Rolls the live file, then picks the oldest archives totalling under 25165824 bytes for
        // attachment.
        List<String> gZippedFileNames =
                PlacerLogger.getArchivedFilesPathsWithTotalSizeLimit(25165824L);
        Uri emailAttachment;
        ArrayList<Uri> uris = new ArrayList<>();
        for (String fPath : gZippedFileNames) {
            try {
                // The authority is the package name plus .PlacerLogger; FileProvider throws
                // IllegalArgumentException when no matching provider covers the file, and that
                // file is skipped while the others are still attached.
                emailAttachment = FileProvider.getUriForFile(ctx,
                        ctx.getPackageName() + "." +
                                "PlacerLogger",
                        new File(fPath));
                uris.add(emailAttachment);
            } catch (Throwable e) {
                PlacerLogger.e(e);
                PlacerLogger.internalErrorToLogcat(e, "PlacerLogger: sendFilesByEmail: fPath - " + fPath);
            }
        }
        try {
            Intent sendMultipleEmailsActivity = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendMultipleEmailsActivity.setType("message/rfc822");
            sendMultipleEmailsActivity.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            sendMultipleEmailsActivity.putExtra(Intent.EXTRA_EMAIL,
                    new String[] {emailTo});
            sendMultipleEmailsActivity.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The read grant lets the chosen mail app open the content URIs;
            // FLAG_ACTIVITY_NEW_TASK on the chooser is needed when ctx is not an Activity.
            sendMultipleEmailsActivity.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intent = Intent.createChooser(sendMultipleEmailsActivity, "Send mail...");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            PlacerLogger.e(e);
            PlacerLogger.internalErrorToLogcat(e, "PlacerLogger: sendFilesByEmail");
        }
    }

    /**
     * To schedule an upload of log files to a remote server.
     *
     * @param ctx
     *     An application context
     */
    public static void scheduleLoggerFileUpload(Context ctx) {
        // Goes to ActionScheduler directly, without the interval check that handleSendLogsToServer
        // applies.
        ActionScheduler.scheduleLoggerUpload(ctx);
    }

    /**
     * Upload all available log files and call method call backs
     * to notify user about the results.
     *
     * @param callbacks
     *     The callbacks to call after the upload
     */
    public static void uploadFiles(UploadCallbacks callbacks) {
        // Rolls the live file and collects the oldest archives under the total directory limit,
        // then uploads them on the calling thread; the network call blocks, so Android requires
        // this to run off the main thread.
        long dirMaxLimit = ConfigStore.getMaxTotalDirSize();
        List<String> archivedFilesPaths =
            getArchivedFilesPathsWithTotalSizeLimit(dirMaxLimit);
        PlacerLogger.uploadFilesByListOfPaths(archivedFilesPaths, callbacks);
    }

    private static void uploadFilesByListOfPaths(List<String> archivedFilesPaths,
                                                 UploadCallbacks callbacks) {

        // Uploads every path as a part named file[] in one request; files are deleted only after
        // upload returns with status 200, and the success callback gets the same path list. Any
        // IOException, whether from connecting, reading a file or a non-200 status, disconnects
        // and reports failure with the files kept. callbacks must not be null.
        File[] gZippedFiles = new File[archivedFilesPaths.size()];
        for (int i = 0; i < archivedFilesPaths.size(); i++) {
            gZippedFiles[i] = new File(archivedFilesPaths.get(i));
        }
        MultipartUploader multipart = null;
        try {
            multipart =
                    new MultipartUploader(ConfigStore.getRemoteServerFullUrl(),
                            DEFAULT_CHARSET, ConfigStore.getRemoteServerAuthorizationHeader());
            for (int i = 0; i < archivedFilesPaths.size(); i++) {
                multipart.addFilePart("file[]", gZippedFiles[i]);
            }

            List<String> response = multipart.upload();
            PlacerLogger.removeFiles(archivedFilesPaths);
            callbacks.onUploadSuccess(archivedFilesPaths, response);
        } catch (IOException ex) {
            if (multipart != null) {
                multipart.connection.disconnect();
            }
            callbacks.onUploadFailure(archivedFilesPaths, ex);
        }
    }


    /**
     * A class that logger is using to read and write its settings.
     * The settings for now either static or stored in a file.
     * Logger tries reading settings from this file and in case of a failure it default to settings
     * that are hardcoded in here.
     */
    public static class ConfigStore {

        private static Properties properties;

        /**
         * Loads key=value pairs from the config file, which getConfigFile creates empty if
         * missing; returns null when the file cannot be made or read, so ensureProperties falls
         * back to an empty set.
         */
        private static Properties readConfigFromDisk(Context context) {
            Properties pr = new Properties();
            try {
                File f = getConfigFile(context);
                if (f == null) {
                    return null;
                }
                try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                    pr.load(reader);
                }
            } catch (FileNotFoundException e) {
                internalErrorToLogcat(e, "readConfigFromDisk.1");
                return null;
            } catch (IOException e) {
                internalErrorToLogcat(e, "readConfigFromDisk.2");
                return null;
            }
            return pr;
        }

        /**
         * Fills properties once: with no context it uses an empty set, otherwise the file
         * contents, or an empty set on failure. Once non-null it is never reloaded from disk, so a
         * set made before a context existed keeps returning defaults for unset keys, and only the
         * setters change it.
         */
        private static void ensureProperties() {
            if (sAppContext == null) {
                if (properties == null) {
                    properties = new Properties();
                }
                return;
            }
            if (properties != null) {
                return;
            }
            Properties loadedProperties = readConfigFromDisk(sAppContext);
            if (loadedProperties != null) {
                properties = loadedProperties;
            }
            if (properties == null) {
                properties = new Properties();
            }
        }

        /**
         * Returns filesDir/aflogger.conf, creating it empty if absent; null when creation fails.
         */
        private static File getConfigFile(Context ctx) {
            File f;
            try {
                f = new File(ctx.getFilesDir(), "aflogger.conf");
                if (!f.exists()) {
                    if (!f.createNewFile()) {
                        return null;
                    }
                }
            } catch (IOException e) {
                return null;
            }
            return f;
        }

        /**
         * Overwrites the whole file with p and a timestamp comment; p becomes the in-memory set
         * only after the write succeeds.
         */
        private static boolean flushConfigToDisk(Context context, Properties p) {
            try {
                File confFile = getConfigFile(context);
                if (confFile == null) {
                    return false;
                }
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(confFile))) {
                    p.store(bw,
                            "Last updated - " + tsMillisToDateString(System.currentTimeMillis()));
                }
            } catch (FileNotFoundException e) {
                internalErrorToLogcat(e, "flushConfigToDisk.1");
                return false;
            } catch (IOException e) {
                internalErrorToLogcat(e, "flushConfigToDisk.2");
                return false;
            }
            properties = p;
            return true;
        }

        /**
         * Return max size of a file. Logger uses later {@link #getMaxTotalDirSize()} as a limit to
         * the max size of all log files.
         *
         * @return max size of a log file
         */
        public static long getMaxFileSize() {
            // Each getter parses on every call, so a stored value that is not a decimal long makes
            // Long.parseLong throw NumberFormatException. The default of 15728640 bytes is the
            // roll threshold in handleOutputToFile.
            ensureProperties();
            long defaultMaxFileSize = 15728640L;
            return Long.parseLong(properties.getProperty("max_file_size",
                    Long.toString(defaultMaxFileSize)));
        }

        /**
         * Return max size of all files.
         *
         * @return max size of all log files combined
         */
        public static long getMaxTotalDirSize() {
            // Default of 52428800 bytes; used by checkAndPurgeDirectory and as the upload size
            // limit in uploadFiles.
            ensureProperties();
            long defaultMaxFileSize = 52428800L;
            return Long.parseLong(properties.getProperty("max_size_total_dir",
                    Long.toString(defaultMaxFileSize)));
        }

        /**
         * Determing whether logs should be written into logcat output stream.
         * @return true if logs should be written into logcat
         */
        public static boolean isOutputLogcat() {
            ensureProperties();
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other stored
            // text means false.
            return Boolean.parseBoolean(properties.getProperty("output_logcat", "false"));
        }

        public static boolean isOutputLocalFiles() {
            ensureProperties();
            // Local file output defaults to true, so with an empty config file init turns the
            // logger on with file output only.
            return Boolean.parseBoolean(properties.getProperty("output_local_files", "true"));
        }

        public static boolean isOutputRemoteServer() {
            ensureProperties();
            return Boolean.parseBoolean(properties.getProperty("output_remote_server", "false"));
        }

        public static String getRemoteServerUrl() {
            ensureProperties();
            return properties.getProperty("remote_server_url_no_params", "");
        }

        public static String getRemoteServerQueryString() {
            ensureProperties();
            return properties.getProperty("remote_server_url_query_string", "");
        }

        public static String getRemoteServerAuthorizationHeader() {
            ensureProperties();
            return properties.getProperty("remote_server_authorization_header", "");
        }

        public static String getRemoteServerFullUrl() {
            // Joined with no separator, so the query string must carry its own leading ? when one
            // is needed: a base ending in /up and a query of ?a=1 give /up?a=1. With both empty
            // the result is "", which new URL rejects with MalformedURLException, an IOException,
            // so the upload reports failure.
            return (ConfigStore.getRemoteServerUrl()
                    + ConfigStore.getRemoteServerQueryString());
        }

        public static long getUploadScheduleInterval() {
            ensureProperties();
            // Default of 7200000 ms; read by handleSendLogsToServer on every queued entry while
            // server output is on.
            long defaultScheduleInterval = 7200000L;
            return Long.parseLong(properties.getProperty("upload_schedule_interval",
                    Long.toString(defaultScheduleInterval)));
        }


        /**
         * Set a remote server URL.
         * Changes are flush to disk.
         *
         * @param serverUrl
         *     A custom server URL
         */
        public static void setRemoteServerUrl(String serverUrl) {
            ensureProperties();
            // Properties.setProperty throws NullPointerException for a null value; without a
            // context the change stays in memory only.
            properties.setProperty("remote_server_url_no_params", serverUrl);
            if (sAppContext != null) {
                flushConfigToDisk(sAppContext, properties);
            }
        }

        /**
         * Set a remote server URL query string.
         * Changes are flush to disk.
         *
         * @param queryString
         *     A custom query string
         */
        public static void setRemoteServerQueryString(String queryString) {
            ensureProperties();
            properties.setProperty("remote_server_url_query_string", queryString);
            if (sAppContext != null) {
                flushConfigToDisk(sAppContext, properties);
            }
        }

        /**
         * Set a remote server authorization header.
         * Changes are flush to disk.
         *
         * @param authHeader
         *     A custom authorization header
         */
        public static void setRemoteServerAuthorizationHeader(String authHeader) {
            ensureProperties();
            properties.setProperty("remote_server_authorization_header", authHeader);
            if (sAppContext != null) {
                flushConfigToDisk(sAppContext, properties);
            }
        }

        /**
         * Set this to <code>true</code> for the logger to write into logcat.
         * Changes are flush to disk.
         *
         * @param enabled
         *     whether logger should write into logcat
         */
        public static void setOutputLogcat(boolean enabled) {
            ensureProperties();
            // Also updates the cached flag, so the next log call sees the change without
            // refreshAllOptionsInMemory.
            properties.setProperty("output_logcat", Boolean.toString(enabled));
            if (sAppContext != null) {
                flushConfigToDisk(sAppContext, properties);
            }
            sOptionOutputLogcat = enabled;
        }

        /**
         * Set this to <code>true</code> for the logger to write into a local file.
         * Changes are flush to disk.
         *
         * @param enabled
         *     whether logger should write into a local file
         */
        public static void setOutputLocalFiles(boolean enabled) {
            ensureProperties();
            // Also updates the cached flag that LogWriterTask checks for each entry.
            properties.setProperty("output_local_files", Boolean.toString(enabled));
            if (sAppContext != null) {
                flushConfigToDisk(sAppContext, properties);
            }
            sOptionOutputFile = enabled;
        }

        /**
         * Set this to <code>true</code> for the logger to send files to a remote server.
         * Changes are flush to disk.
         *
         * @param enabled
         *     whether logger should send files to a remote server
         */
        public static void setOutputRemoteServer(boolean enabled) {
            ensureProperties();
            // Also updates the cached flag, so the writer thread starts or stops calling
            // handleSendLogsToServer from the next entry.
            properties.setProperty("output_remote_server", Boolean.toString(enabled));
            if (sAppContext != null) {
                flushConfigToDisk(sAppContext, properties);
            }
            sOptionOutputRemoteServer = enabled;
        }
    }
}
