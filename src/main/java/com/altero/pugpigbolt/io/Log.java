/*
 * Keeps an app log file in the app's private files directory, written by one background thread so
 * callers only format and enqueue. The v/d/i/w methods format a message, may echo it to the system
 * log with the caller's file, method and line, and queue it when it meets the user-selected level,
 * which is persisted in UserDefaults. The Logger thread drains the queue into a timestamped file
 * and rotates it to a ".1" copy once it passes maxLogLength. For export, a share file is rebuilt
 * from a device and app preamble followed by the rotated log and then the current log.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log {
    private final static String USER_DEFAULT_LOG_LEVEL = "com.altero.pugpigbolt.io.Log.LogLevel";

    /**
     * Separators written between the timestamp and the message, and after each message.
     */
    private final static byte[] spaceBytes = new byte[] { ' ' };
    private final static byte[] newLineBytes = new byte[] { '\n' };
	/**
	 * Shared by every instance; its time zone is set to UTC during the first file setup, so file
	 * timestamps are UTC.
	 */
	private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    // Messages queued here are written to the log file by the "Logger" background thread.
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private final String logName;
	/**
	 * Stays null when opening the file fails, and writeToFile then silently drops messages.
	 */
	private FileOutputStream logFileStream = null;
	/**
	 * Cleared after a write pushes the file past maxLogLength, so the next write repeats setup and
	 * rotates the file.
	 */
	private boolean initialised = false;
    private final Context context;
    /**
     * Byte size above which the log file is rotated.
     */
    private final int maxLogLength;
    /**
     * Controls echoing for v, d and i only; w always echoes.
     */
    private final boolean echoToSysLogs;
    /**
     * Path of the export file, assigned only during writeToFile setup on the Logger thread and
     * read by writeShareFile.
     */
    private String shareFile = null;
	
	public Log(Context context, String logName, int maxLogLength, boolean echoToSysLogs) {
		if (logName.isEmpty()) {
			throw new IllegalArgumentException("Log file name cannot be empty");
		}
		this.logName = logName;
        this.context = context;
        this.maxLogLength = maxLogLength;
        this.echoToSysLogs = echoToSysLogs;
        // Must be set before the i and w calls below, because log reads userLogLevel to decide
        // what to queue; the default is 2 (Verbose) in debug builds and 3 (Debug) otherwise.
        userLogLevel = LogLevel.fromValue(UserDefaults.settings.getInt(USER_DEFAULT_LOG_LEVEL,
                                                          AppUtils.isDebugMode() ? 2 : 3));

        // These messages are queued before the Logger thread starts, and the queue holds them
        // until the thread takes them.
        i("starting %s %s", context.getString(R.string.app_name), AnalyticsDispatcher.getAppVersion(context));
        w("User log level: %s", userLogLevel.name);

        (new Thread("Logger") {
			@Override
			public void run() {
				try {
					// take blocks until a message arrives, so this thread alone writes messages,
					// in queue order.
					while (true) {
						writeToFile(messages.take());
					}
				}
				catch (InterruptedException interruptedException) {
        			// An interrupt ends the loop and the thread; later messages are still queued
        			// but never written.
        			writeToFile("Logger thread interrupted!");
				}
			}
		}).start();
	}
	
	private String logFileName() {
		return logName + ".log";
	}

    /**
     * Formats the message, may echo it, then queues "(x) message" for the file, where x is the
     * level's short letter; args is rewritten in place.
     */
    private void log(boolean echo, LogLevel level, String message, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Numbers are kept as objects so %d or %.2f still work on them; a string passed to %d
            // would throw.
            if (!(arg instanceof Number)) {
                // Non-numeric args are passed as strings, with null shown as "(null)".
                args[i] = arg == null ? "(null)" : arg.toString();
            }
        }

        try {
            // With no args the message is used verbatim, so a literal % in it cannot break
            // formatting.
            if (args.length > 0) {
                message = String.format(message, args);
            }
        }
        catch (Exception formatException) {
            // Malformed format strings are reported as non-fatal exceptions; the raw message is still logged.
            App.trackNonFatalException(new Exception("Malformed log format string " + message, formatException));
        }

        if (echo) {
            // Emit to system log with some caller context.
            String prefix = "";

            // stacktrace index 4 is the code that called v/d/i/w.
            // The prefix is the file name without .java, the method name and the line number.
            if (Thread.currentThread().getStackTrace().length >= 5) {
                StackTraceElement element = Thread.currentThread().getStackTrace()[4];
                String filename = element.getFileName();
                String lineNo = filename == null || element.getLineNumber() < 0 ?
                                "???"
                                :
                                String.valueOf(element.getLineNumber());
                prefix = String.format("%s.%s:%s - ",
                        filename != null ? filename.replace(".java", "") : "???",
                        element.getMethodName(),
                        lineNo);
            }

            // Matches the enum values 2 to 5; any other value echoes nothing.
            switch (level.value) {
                case 2:
                    android.util.Log.v("PugpigBolt", prefix + message);
                    break;

                case 3:
                    android.util.Log.d("PugpigBolt", prefix + message);
                    break;

                case 4:
                    android.util.Log.i("PugpigBolt", prefix + message);
                    break;

                case 5:
                    android.util.Log.w("PugpigBolt", prefix + message);
                    break;
            }
        }

        // With the user level at Debug (3), messages at levels 3, 4 and 5 are queued and Verbose
        // (2) is dropped.
        if (userLogLevel.atLeast(level)) {
            // The queue is unbounded, so offer fails only once it holds Integer.MAX_VALUE entries.
            if (!messages.offer("(" + level.toShortString() + ") " + message)) {
                android.util.Log.e("PugpigBolt", "LOG MESSAGE LOST: " + message);
            }
        }
    }

    public void v(String message, Object... args) {
        log(echoToSysLogs, LogLevel.VERBOSE, message, args);
    }

    public void d(String message, Object... args) {
        log(echoToSysLogs, LogLevel.DEBUG, message, args);
    }

	public void i(String message, Object... args) {
        log(echoToSysLogs, LogLevel.INFO, message, args);
	}

    public void w(String message, Object... args) {
        // Warnings reach the system log even when echoToSysLogs is false.
        log(true, LogLevel.WARN, message, args);
    }

	/**
	 * Runs on the Logger thread; performs setup while initialised is false, then appends one
	 * timestamped line.
	 */
	private void writeToFile(String message) {
		// On first write (and after the file grows too large) set up the share file and open the log file.
		if (!initialised) {
			// Set before the recursive header write below, so that call skips setup instead of
			// recursing again.
			initialised = true;
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // An empty build number leaves the share file name without a suffix.
            String buildNo = context.getString(R.string.bitrise_build_number);
            if (!buildNo.isEmpty()) {
                buildNo = "-" + buildNo;
            }

            shareFile = FileUtils.appendPath(context.getFilesDir().getAbsolutePath(),
                                              "logs-com.altero.pugpigbolt" + buildNo + ".txt");
            // Any previous export is deleted at every setup, including the setup that follows a
            // rotation.
            FileUtils.removeItemAtPath(new File(shareFile));

            String note;
			File file = new File(context.getFilesDir(), logFileName());
			if (file.exists()) {
                note = "(" + file.length() + " bytes)";

				// log rotation
				if (file.length() > maxLogLength) {
					File oldFile = new File(context.getFilesDir(), logFileName() + ".1");
					if (oldFile.exists()) {
						oldFile.delete();
					}
					file.renameTo(oldFile);
                    note += " (rotated)";
				}
				
				try {
					logFileStream = context.openFileOutput(logFileName(), Context.MODE_APPEND);
				} catch (FileNotFoundException e) {
					;
				}
			}
			else {
				try {
					// MODE_PRIVATE creates the file, replacing any content.
					logFileStream = context.openFileOutput(logFileName(), Context.MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					;
				}
                note = "(created)";
			}
			
			// The header is written before the message that triggered setup.
			writeToFile("=== Log started " + note);
		}
		
		if (logFileStream != null) {
			try {
				// Line layout is timestamp, space, message, newline; getBytes uses the platform
				// default charset.
				logFileStream.write(dateFormat.format(new java.util.Date()).getBytes());
				logFileStream.write(spaceBytes);
				logFileStream.write(message.getBytes());
				logFileStream.write(newLineBytes);
				FileChannel sz = logFileStream.getChannel();
				// The size check comes after the write, so the file can pass maxLogLength by up to
				// one line before it rotates on the next message.
				if (sz.size() > maxLogLength) {
					initialised = false; // rotate log file on next message
				}			
			}
			catch (Exception e) {;}
		}
	}

	/**
	 * Appends the whole named file from the files directory to the end of the share file; any I/O
	 * failure, including a missing file such as an absent .1 copy, is ignored.
	 */
	private void appendLogFileToShareFile(String logFileName) {
		try {
			FileChannel inChannel = new FileInputStream(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), logFileName)).getChannel();

			try {
				FileChannel shareChannel = new FileOutputStream(shareFile, true).getChannel();

				try {
					// Starts at the end so the preamble and earlier log content stay in place.
					shareChannel.position(shareChannel.size());
					inChannel.transferTo(0, inChannel.size(), shareChannel);
				}
				finally {
					try {
						inChannel.close();
					}
					catch (IOException i) {}

					try {
						shareChannel.close();
					}
					catch (IOException i) {}
				}
			}
			catch (IOException i) {}
		}
		catch (IOException i) {}
	}

	/**
	 * Truncates the share file to the preamble, then appends the rotated log and the current log,
	 * so lines read oldest first.
	 */
	private void writeShareFile() {
		try {
            String prefix = preambleText();

            FileChannel shareChannel = new FileOutputStream(shareFile, false).getChannel();

			shareChannel.write(ByteBuffer.wrap(prefix.getBytes(StandardCharsets.UTF_8)));
			shareChannel.close();
		}
		catch (IOException i) {
			// If the preamble cannot be written the file is removed, and the appends below then
			// create it again with log content only.
			FileUtils.removeItemAtPath(new File(shareFile));
		}

		appendLogFileToShareFile(logFileName() + ".1"); // older, rotated log first
		appendLogFileToShareFile(logFileName());
	}

	/**
	 * Rebuilds the share file synchronously on the caller's thread before returning it.
	 */
	public File getExportFile() {
        writeShareFile();

        return new File(shareFile);
	}

    /**
     * Same rebuild as getExportFile, then the path is turned into a file URL and passed to the
     * app's share helper for an external URI.
     */
    public Uri getExportUri() {
        writeShareFile();

        return App.getShare().externalUriForURL(FileUtils.fileURLWithPath(shareFile));
    }

    /**
     * Reads only the current log file; the rotated .1 copy is left out.
     */
    public String getAsString() {
        File file = new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), logFileName()));
        return new TextStore(file).read();
    }

    /**
     * Multi-line export header: the fixed Bolt strings, app id, version name, code and build type,
     * build number, timeline version, device fields, the user agent from WebViewHelper, an
     * admin-mode line when an admin code is set, the auth preamble and OS details, ending with a
     * blank line.
     */
    public String preambleText() {
        String buildNo = context.getString(R.string.bitrise_build_number);
        if (!buildNo.isEmpty()) {
            buildNo = "Build " + buildNo;
        }

        return String.format("Bolt: %s (%s)\nApp: %s Version: %s (%s) (%s)\n%s\nTimeline version: %s\nDeviceUtils: %s %s %s (%s) [%s]\n%s%s%s\n\n",
                "4.13.4", "2dbdf8f9",
                App.getAppId(), context.getString(R.string.app_version_name), context.getResources().getInteger(R.integer.app_version_code), context.getString(R.string.app_build_type), buildNo, App.getBoltTimelineOrStorefrontVersion(),
                Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.BOOTLOADER, WebViewHelper.getUserAgent(),
                !TextUtils.isEmpty(App.getAdminModeCode()) ? "(ADMIN MODE)\n" : "",
                App.getAuth().getLogAuthPreamble(),
                osDetails());
    }

    /**
     * Android release, API level, incremental build, security patch and base OS on one line.
     */
    private String osDetails() {
        return String.format("OS: Android %s API %s (%s) %s %s",
            Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.VERSION.INCREMENTAL, Build.VERSION.SECURITY_PATCH, Build.VERSION.BASE_OS);
    }

    //////////////////////////////////////////////////////////////////////////
    // Log level enum and handling.
    //////////////////////////////////////////////////////////////////////////
    public enum LogLevel {
        /**
         * These values equal the android.util.Log priority constants for the same levels and are
         * also the ints persisted in UserDefaults.
         */
        VERBOSE("Verbose", 2), // default level in debug builds
        DEBUG("Debug", 3), // default level in non-debug builds
        INFO("Info", 4),
        WARN("Warning", 5);

        private final String name;
        private final int value;

        LogLevel(final String name, final int value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * True when this level's value is at most the other's, meaning a message at other is
         * recorded under this level; WARN passes under every level.
         */
        public boolean atLeast(LogLevel other) {
            return value <= other.value;
        }

        public String toShortString() {
            switch (value) {
                case 2:
                    return "v";

                case 3:
                    return "d";

                case 4:
                    return "i";

                case 5:
                    return "w";

                default:
                    return "?";
            }
        }

        public static LogLevel fromValue(int value) {
            switch (value) {
                case 2:
                    return LogLevel.VERBOSE;

                case 3:
                    return LogLevel.DEBUG;

                case 4:
                    return LogLevel.INFO;

                case 5:
                    return LogLevel.WARN;

                default:
                    return LogLevel.DEBUG; // unknown stored values fall back to Debug
            }
        }
    }

    /**
     * Read by log on every call, assigned in the constructor and replaced by setUserLogLevel.
     */
    private LogLevel userLogLevel;

    public void setUserLogLevel(LogLevel level) {
        // Setting the current level again does nothing, so nothing is persisted or logged.
        if (userLogLevel != level) {
            userLogLevel = level;

            // apply saves the value asynchronously, and the constructor reads it back on the next
            // start.
            UserDefaults.settings.edit().putInt(USER_DEFAULT_LOG_LEVEL, userLogLevel.value).apply();

            // Logged at WARN, which every level records, so each change reaches the file.
            w("User log level set: %s", userLogLevel.name);
        }
    }

    public LogLevel getUserLogLevel() {
        return userLogLevel;
    }
}
