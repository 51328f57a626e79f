/*
 * A singleton run from onApplicationCreate that resets app storage across two launches, using
 * marker files in the files directory. On a launch with neither marker it renames every top-level
 * entry in the app's storage directories, except a set of kept names, by appending a suffix, then
 * writes the started marker; if nothing was renamed it writes the done marker at once. On the next
 * launch the started marker sends a background thread to delete the suffixed entries and write the
 * done marker. After that, launches only record the files directory. The FILES_DIR entry must be
 * in fileDirs before any marker path is built.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// One-off reset of the app's storage: unwanted files are marked on one launch and removed on the next.
public class SandboxReset {
    private static SandboxReset sharedInstance = null;

    private static final String MARK_TO_CLEAN = ".PugpigBoltSandboxReset";
    private static final String MARK_STARTED = "PugpigBoltSandboxReset.started";
    private static final String MARK_DONE = "PugpigBoltSandboxReset.done";
    private static final String FILES_DIR = "FilesDir";

    /**
     * Directories keyed by a label; the FILES_DIR entry is added first, because every marker path
     * is built from it.
     */
    private final Map<String, File> fileDirs = new HashMap<String, File>();

    public static SandboxReset sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }
        return sharedInstance;
    }

    public void onApplicationCreate(Context context) {
        // Only the first call in a process does any work; later calls see the map already filled.
        if (0 != fileDirs.size()) {
            return; // Count for uninitialised only
        }
        App.getLog().d("Checking sandbox");
        fileDirs.put(FILES_DIR, context.getFilesDir());
        // Once the done marker exists, no directories beyond the files directory are gathered and
        // nothing is renamed or deleted.
        if (!FileUtils.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {
            initFileDirs(context);
            if (!FileUtils.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {
                // If nothing was renamed there is nothing to delete, so the reset finishes on this
                // same launch.
                if (0 < markAllUnwantedFiles()) {
                    markAsStarted();
                } else {
                    markAsDone();
                }
            } else {
                // Deletion runs on its own thread so application startup does not wait for file
                // removal.
                new Thread("Sandbox reset") { @Override public void run() { sharedInstance.cleanUp(); } }.start();
            }
        }
        App.getLog().i("Sandbox Done");
    }

    private void initFileDirs(Context context) {
        fileDirs.put("CacheDir", context.getCacheDir());
        fileDirs.put("ObbDir", context.getObbDir());
        // Directories such as external storage can be null when unavailable; the marking and
        // cleanup loops skip null entries.
        fileDirs.put("ExternalFilesDir", context.getExternalFilesDir(null));
        fileDirs.put("ExternalCacheDir", context.getExternalCacheDir());
        fileDirs.put("CodeCacheDir", context.getCodeCacheDir());
        fileDirs.put("NoBackupFilesDir", context.getNoBackupFilesDir());
    }

    private int markAllUnwantedFiles() {
        App.getLog().i("Mark all files start");
        int cntr = 0;
        // Only top-level entries are renamed; a renamed directory takes its whole contents with
        // it.
        for (String key : fileDirs.keySet()) {
            final File fHandle = fileDirs.get(key);
            if (fHandle != null) {
                final File[] files = fHandle.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Entries kept in place: dex files, logs, crash-reporting and Firebase
                        // data, androidx data and audio download data; instant-run is kept only in
                        // the files directory.
                        if (f.getName().endsWith(".dex")) {
                            continue;
                        } else if (key.equals(FILES_DIR) && f.getName().equals("instant-run")) {
                            continue;
                        } else if (f.getName().equals("PugpigBolt.log")) {
                            continue;
                        } else if (f.getName().equals(".Fabric")) {
                            continue;
                        } else if (f.getName().equals("generatefid.lock")) {
                            continue;
                        } else if (f.getName().equals(".com.google.firebase.crashlytics")) {
                            continue;
                        } else if (f.getName().startsWith("androidx.")) {
                            continue;
                        } else if (f.getName().endsWith("AudioDownloadData")) {
                            continue;
                        }
                        App.getLog().i("Mark clean = %s", f.getAbsolutePath());
                        // Only successful renames are counted, e.g. "data.db" becomes
                        // "data.db.PugpigBoltSandboxReset"; an entry that fails to rename is left
                        // as it is.
                        cntr += (f.renameTo(new File(f.getAbsolutePath() + MARK_TO_CLEAN)) ? 1 : 0);
                    }
                }
            }
        }
        App.getLog().i("Mark all files done = %s", cntr);
        return cntr;
    }

    private void removeDir(File fHandle) {
        if (fHandle != null && fHandle.exists()) {
            final String[] files = fHandle.list();
            if (files != null) {
                for (String f : files) {
                    // Only suffixed entries are deleted, so files created after the marking launch
                    // survive cleanup.
                    if (!f.endsWith(MARK_TO_CLEAN)) {
                        continue;
                    }
                    // A failure on one entry is logged and cleanup moves on to the rest.
                    try {
                        App.getLog().i("Clearing %s", fHandle.getName() + "/" + f.replace(MARK_TO_CLEAN, ""));
                        FileUtils.removeItemAtPath(fHandle.getAbsolutePath() + "/" + f);
                    } catch (Exception e) {
                        App.getLog().i("Error %s", e.getMessage());
                    }
                }
            }
        }
    }

    private void cleanUp() {
        App.getLog().i("Clean up start");
        for (File fh : fileDirs.values()) {
            if (fh != null) {
                removeDir(fh);
            }
        }
        // The done marker is written even if some removals failed, so the reset never repeats.
        markAsDone();
        App.getLog().i("Clean up done");
    }

    private void markAsStarted() {
        // An empty file works as the marker because only its existence is checked.
        FileUtils.writeToFile(new byte[] {}, getFilesDirPath() + MARK_STARTED);
    }

    private void markAsDone() {
        FileUtils.writeToFile(new byte[] {}, getFilesDirPath() + MARK_DONE);
        // Removing the started marker leaves the done marker as the only state that remains.
        FileUtils.removeItemAtPath(getFilesDirPath() + MARK_STARTED);
    }

    private String getFilesDirPath() {
        // The trailing slash lets marker names be appended directly to form file paths.
        return fileDirs.get(FILES_DIR).getPath() + "/";
    }
}
