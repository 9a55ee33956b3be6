/*
 * Writes timestamped log lines to a file on external storage, in a per-app folder under a common
 * root folder, with a new file named by date and time for each successful init. log may be called
 * before init: lines are then held in a static list and written in order once init creates the
 * single instance. At init, an app folder above 50MB is trimmed by deleting its oldest files until
 * at least 25MB has been freed.
 */
package hk.norlelor.util;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// date-time logger
public class DTLogger {
    private static final String ROOT_FOLDER_NAME = DTLogger.class.getSimpleName();
    private static final long FOLDER_SIZE_LIMIT = 52428800; // 50MB
    private static final long CLEAR_SIZE_LIMIT = 26214400; // 25MB

    /**
     * Set once by init; while it is null, log queues lines in mPostponedMsgs instead of writing
     * them.
     */
    private static DTLogger mInstance = null;
    private static final List<String> mPostponedMsgs = new ArrayList<>();

    private RandomAccessFile mCurrentLog;

    private DTLogger(@NonNull Context context) {
        // Every failure here throws IllegalStateException, which leaves mInstance null, so later
        // messages keep being queued.
        if(!Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            throw new IllegalStateException("No mounted media");
        }

        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + ROOT_FOLDER_NAME;

        File f = new File(strPath);
        if(!f.exists()) {
            boolean result = f.mkdirs();
            if(!result) {
                throw new IllegalStateException("No root folder: " + strPath);
            }
        }

        strPath = strPath + File.separator + context.getPackageName();

        f = new File(strPath);
        if(!f.exists()) {
            boolean result = f.mkdirs();
            if(!result) {
                throw new IllegalStateException("No app folder");
            }
        } else {
            // Only an existing folder is measured, and the size includes subfolders through
            // getFolderSize's recursion.
            long size = getFolderSize(f);
            if(size > FOLDER_SIZE_LIMIT) {
                removeOldFiles(f);
            }
        }

        // The yyyy_MM_dd_HH_mm_ss stamp makes file names sort in time order, which removeOldFiles
        // relies on.
        String fileName = "log_" + getDateString() + ".txt";
        strPath = strPath + File.separator + fileName;

        try {
            mCurrentLog = new RandomAccessFile(strPath, "rw");
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("No log file");
        }
    }

    public static void init(@NonNull Context context) {
        if(mInstance != null) {
            throw new IllegalStateException("Logger already initiated");
        }

        mInstance = new DTLogger(context);

        // Replays queued lines in the order they were logged, then empties the queue.
        List<String> tempList = new ArrayList<>(mPostponedMsgs);
        if(tempList.size() > 0) {
            for (String item : tempList) {
                mInstance.logMsg(item);
            }
        }

        mPostponedMsgs.clear();
    }

    public static void log(@NonNull String msg) {
        // The time and thread name are added when log is called, so queued lines keep their own
        // time, e.g. "[09:15:02:123] main : UApplication : onCreate -> done".
        msg = getTimeString() + Thread.currentThread().getName() + " : " + msg + "\n";

        if(mInstance != null) {
            mInstance.logMsg(msg);
        } else {
            mPostponedMsgs.add(msg);
        }
    }

    private void logMsg(@NonNull String msg) {
        if(mCurrentLog != null) {
            try {
                // writeChars writes each char as two big-endian bytes, so the file holds UTF-16BE
                // text; write errors are printed and dropped.
                mCurrentLog.writeChars(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        Date date = new Date();

        return sdf.format(date);
    }

    private static String getTimeString() {
        SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss:SSS] ", Locale.getDefault());
        Date date = new Date();

        return sdf.format(date);
    }

    /**
     * Sums file lengths and recurses into subfolders; a folder whose listFiles returns null counts
     * as 0.
     */
    private long getFolderSize(File folder) {
        long size = 0L;
        File[] files = folder.listFiles();
        if(files != null) {
            for(File file : files) {
                if(file.isFile()) {
                    size = size + file.length();
                } else {
                    size = size + getFolderSize(file);
                }
            }
        }
        return size;
    }

    private void removeOldFiles(File folder) {
        long size = 0L;
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files); // log names are date-stamped: oldest first
            for (File file : files) {
                if (file.isFile()) {
                    size = size + file.length();
                    file.delete();
                }
                // Checked after every entry, so deletion stops at the first file that brings the
                // freed total to 25MB or more; e.g. with 10MB files, three are deleted (30MB).
                // Subfolders are skipped and add nothing.
                if (size >= CLEAR_SIZE_LIMIT) {
                    break;
                }
            }
        }
    }
}
