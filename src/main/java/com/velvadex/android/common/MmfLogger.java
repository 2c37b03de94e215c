/*
 * Sends log output to logcat and to rolling files through java.util.logging. Each static log call
 * first calls getMe, which lazily builds the singleton, attaches a FileHandler and starts a
 * MmfLoggerQueue. The call then writes to logcat at once and, if getMe returned an instance,
 * queues a MmfLoggerMessage holding the caller's stack trace. The queue's callback picks the first
 * caller frame outside the logger and passes the record to LOGGER, which writes it with
 * MmfLoggerFormatter. If setup fails three times, getMe returns null from then on, and calls write
 * to logcat only.
 */
package com.velvadex.android.common;

import android.location.Location;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.velvadex.android.R;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.sensor.gps.LocationFilterResult;
import com.velvadex.android.thread.BackgroundThread;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

    /*
     * Application Logger, writes to logcat and to rolling log files.
     * 
     */
    public class MmfLogger
    {

            // **** define tag for logs
            private static final String LOGGER_NAME = "mmflogger";
            /**
             * Caps the number of handled exceptions sent to the crash and analytics services per
             * instance, and the number of failed setup attempts getMe makes.
             */
            private static final int MAX_HANDLED_REPORTS = 10;
            private static final int MAX_INIT_ERRORS = 3;

            protected static MmfLogger instance = null;

            /**
             * These are built once, when the class is first used. LOGFILE_NAME reads the app-name
             * resource, so MMFApplication.res must already be set by then.
             */
            public static final String LOGDIR = Environment.getExternalStorageDirectory() + "/VelvaDex";
            private static final String LOGFILE_NAME = MMFApplication.res.getString(R.string.app_name) + ".*.log";
            private static final String LOGFILE_PATTERN = LOGDIR + "/" + LOGFILE_NAME;
            private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

            /**
             * Holds the handler from the latest addHandlers call; resetLogFile removes and closes
             * only this one.
             */
            private static FileHandler fh = null;
            private MmfLoggerQueue queue;

            /**
             * Stays false until a handler has been attached and the queue thread started; getMe
             * retries setup on every call while it is false and initErrorCt is below
             * MAX_INIT_ERRORS.
             */
            private boolean instantiated = false;
            private int initErrorCt = 0;
            private int handledReportCt = 0;

            /**
             * Level.parse accepts names such as "INFO" or numeric strings. Its exception on a bad
             * value is caught in getMe, which leaves instance null.
             */
            protected MmfLogger(String level)
            {
                    LOGGER.setLevel(Level.parse(level));
            }

            public static synchronized void testResetInstance()
            {
            	instance = null;
            }
    
            /**
             * Runs on every log call and is synchronized, so only one thread builds or retries
             * setup at a time. Any exception during setup counts toward MAX_INIT_ERRORS, and the
             * instance stays unusable until a later call succeeds.
             */
            private static synchronized MmfLogger getMe()
            {
            	try {
	                    if (instance == null)
	                    {
	                    	instance = new MmfLogger(AppConfig.getLogLevel());
	                    }
	                    if (!instance.instantiated &&
	                        instance.initErrorCt < MAX_INIT_ERRORS)
	                    {
	                        instance.addHandlers();
	                        
	                        // The queue is created only once and reused across retries, and start
	                        // is called only when isAlive reports false.
	                        if (instance.queue == null) {
	                        	instance.queue = instance.new MmfLoggerQueue();
	                        }

	                        if (!instance.queue.isAlive())
	                        {
	                                instance.queue.start();
	                        }

	                        instance.instantiated = true;
	                    }
            	}
            	catch(Exception e) {
            		if(instance != null) {
            			instance.initErrorCt++;
            			instance.instantiated = false;
            		}
            	}
                // Null tells callers to skip file logging and use logcat alone.
                return instance != null && instance.instantiated ? instance : null;
            }

            
            private static int getLogSizeLimit() {

            	return AppConfig.getLogSizeLimit();
            }
            
            private static int getLogCountLimit() {

            	return AppConfig.getLogCountLimit();
            }
            
            /**
             * With a count limit above 1, "*" becomes FileHandler's %g generation token, giving
             * files AppName.0.log, AppName.1.log and so on. With a limit of 1 or less, there is a
             * single AppName.mmf.log file.
             */
            private static String getLogFilePattern() {
            	String fileNamePattern;
            	
            	if(getLogCountLimit() > 1) {
            		fileNamePattern = LOGFILE_PATTERN.replace("*", "%g");
            	}
            	else {
            		fileNamePattern = LOGFILE_PATTERN.replace("*", "mmf");
            	}
            	
            	return fileNamePattern;
            }
                
            /**
             * Turning off parent handlers keeps records from also reaching the root logger's
             * handlers. mkdir creates only the last directory level. If FileHandler cannot open
             * its file it throws an IOException, which getMe counts as a setup error. The final
             * true appends to an existing file.
             */
            private void addHandlers() throws IOException
            {
                    LOGGER.setUseParentHandlers(false);
                    File dir = new File(LOGDIR);
                    if (!dir.exists())
                    {
                            dir.mkdir();
                    }
                    fh = new FileHandler(getLogFilePattern(), getLogSizeLimit(), getLogCountLimit(), true); // Last param makes it append                                                                                                           
                    fh.setFormatter(new MmfLoggerFormatter());
                    LOGGER.addHandler(fh);
            }


            /**
             * Acts only when INFO is not loggable. It detaches and closes the current handler,
             * deletes the app's .log and .lck files, then attaches a new handler. Any exception,
             * including one from getMe returning null, is logged as an error.
             */
            public static void resetLogFile()
            {
                    try
                    {
                            if (!isLoggable(Severity.INFO))
                            {
                                    if (fh != null)
                                    {
                                            LOGGER.removeHandler(fh);
            
                                            fh.close();
                                    }

                                    File logDir = new File(LOGDIR);
                                    if (logDir.isDirectory())
                                    {
                                            List<File> logFiles = Arrays.asList(logDir.listFiles(new LogFilenameFilter()));

                                            for (File file : logFiles)
                                            {
                                                    file.delete();
                                            }

                                            List<File> lckFiles = Arrays.asList(logDir.listFiles(new LckFilenameFilter()));
                                            for (File file : lckFiles)
                                            {
                                                    file.delete();
                                            }

                                    }

                                    getMe().addHandlers();
                            }
                    }
                    catch (Exception ex)
                    {
                            error("Error during reset of log files", ex);
                    }
            }


        // pick off all the handlers and close them, so the lck files really go away

            private static void close()
            {
                    for (Handler handler : LOGGER.getHandlers())
                    {
                            handler.close();
                    }
            }

            /**
             * Generation 0 is the file FileHandler is writing to now. With a single-file pattern
             * there is no %g, so the .mmf.log path is used. Returns null when that file does not
             * exist yet.
             */
            public static String getLatestLogFilePath()
            {
                    String answer = null;
                    String latestFileName = getLogFilePattern().replace("%g", "0");
                    File latestFile = new File(latestFileName);
                    if (latestFile.exists())
                    {
                            answer = latestFile.getAbsolutePath();
                    }
                    return answer;
            }


        /**
         * Log handled app errors, which are reported to the logs and to Crashlytics and GA
         * as a handled error before the app recovers.
         * 
         * @param msg
         * @param thrown
         */
        public static void reportError(String msg, Throwable thrown) {
            MmfLogger myLogger = getMe();
            if (LOGGER.isLoggable(Level.SEVERE))
            {
                Log.e(LOGGER_NAME, msg, thrown);
                if (myLogger != null)
                {
                	myLogger.reportHandledException(msg, thrown);
                    myLogger.logit(Level.SEVERE, msg, thrown);
                }
            }
        }
        
        /**
         * getMe is called before the level check so that the first call applies the configured
         * level before isLoggable reads it.
         */
        public static void error(String msg, Throwable thrown)
        {
                MmfLogger myLogger = getMe();
                if (LOGGER.isLoggable(Level.SEVERE))
                {
                        Log.e(LOGGER_NAME, msg, thrown);
                        if (myLogger != null)
                        {
                                myLogger.logit(Level.SEVERE, msg, thrown);
                        }
                }
        }


            public static void error(String msg)
            {
                    MmfLogger myLogger = getMe();
                    if (LOGGER.isLoggable(Level.SEVERE))
                    {
                            Log.e(LOGGER_NAME, msg);

                            if (myLogger != null)
                            {
                                    myLogger.logit(Level.SEVERE, msg);
                            }
                    }
            }


            public static void warn(String msg)
            {
                    MmfLogger myLogger = getMe();
                    if (LOGGER.isLoggable(Level.WARNING))
                    {
                            Log.w(LOGGER_NAME, msg);
            
                            if (myLogger != null)
                            {
                                    myLogger.logit(Level.WARNING, msg);
                            }
                    }
            }


            public static void warn(String msg, Throwable thrown)
            {
                    MmfLogger myLogger = getMe();
                    if (LOGGER.isLoggable(Level.WARNING))
                    {
                            Log.w(LOGGER_NAME, msg, thrown);
            
                            if (myLogger != null)
                            {
                                    myLogger.logit(Level.WARNING, msg, thrown);
                            }
                    }
            }


            public static void info(String msg)
            {
                    MmfLogger myLogger = getMe();
                    if (LOGGER.isLoggable(Level.INFO))
                    {
                            Log.i(LOGGER_NAME, msg);

                            if (myLogger != null)
                            {
                                    myLogger.logit(Level.INFO, msg);
                            }
                    }
            }


            /**
             * Debug messages map to Level.FINE.
             */
            public static void debug(String msg)
            {
                    MmfLogger myLogger = getMe();
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                            Log.d(LOGGER_NAME, msg);

                            if (myLogger != null)
                            {
                                    myLogger.logit(Level.FINE, msg);
                            }
                    }
            }


            /**
             * raw and reason must be non-null. A null adjusted prints "null" for its three fields,
             * and distAd is the distance from raw to adjusted as given by Location.distanceTo.
             */
            public static void logWorkout(Location raw, Location adjusted, LocationFilterResult reason)
            {
                    MmfLogger myLogger = getMe();
                    if (LOGGER.isLoggable(Level.INFO))
                    {
                            StringBuilder sb = new StringBuilder();
                            sb.append(" lat:").append(raw.getLatitude()).append(" lng:").append(raw.getLongitude());

                        sb.append(" latAdj:").append(adjusted != null ? adjusted.getLatitude() : null);
                        sb.append(" longAd:").append(adjusted != null ? adjusted.getLongitude() : null);
                        sb.append(" distAd:").append(adjusted != null ? raw.distanceTo(adjusted) : null);
                        
                        sb.append(" acc:").append(raw.getAccuracy());
                        sb.append(" locts:").append(raw.getTime());
                        sb.append(" src:").append(raw.getProvider());
                        sb.append(" pfr:").append(reason.toString());

                            String msg = sb.toString();
                            Log.i(LOGGER_NAME, msg);

                            if (myLogger != null)
                            {
                                    myLogger.logit(Level.INFO, msg);
                            }
                    }
            }

            /*
             * Checks whether messages of the given severity are logged at the current level
             */

            public static boolean isLoggable(Severity checkSev)
            {
                    // Maps Severity to the configured level using the enum order ERROR < WARNING <
                    // INFO < DEBUG. At FINE every severity passes, at INFO all but DEBUG, at
                    // WARNING only ERROR and WARNING, and at SEVERE only ERROR. For example, at
                    // WARNING a check for INFO has ordinal 2, which is above WARNING's 1, so the
                    // result is false.
                    boolean isLoggable = false;
                    getMe();
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                            isLoggable = true;
                    }
                    else if (LOGGER.isLoggable(Level.INFO) &&
                             checkSev.ordinal() <= Severity.INFO.ordinal())
                    {
                            isLoggable = true;
                    }
                    else if (LOGGER.isLoggable(Level.WARNING) &&
                             checkSev.ordinal() <= Severity.WARNING.ordinal())
                    {
                            isLoggable = true;
                    }
                    else if (LOGGER.isLoggable(Level.SEVERE) &&
                             checkSev.equals(Severity.ERROR))
                    {
                            isLoggable = true;
                    }

                    return isLoggable;
            }

            /**
             * The counter lives on the instance, so after MAX_HANDLED_REPORTS calls the message is
             * still logged but no longer sent out. A new instance from testResetInstance starts
             * the count again.
             */
            private void reportHandledException(String msg, Throwable t) {
            	
            	if(handledReportCt < MAX_HANDLED_REPORTS) {
            		handledReportCt++;
            		
            		Crashlytics.logException(t);
            		EasyTracker.getTracker().sendException(msg, t, false);
            	}
            }
            
            protected void logit(Level level, String msg)
            {
            	logit(level, msg, null);
            }
            
            /**
             * Captures the calling thread's stack here, because the queue's thread has no record
             * of who logged the message.
             */
            protected void logit(Level level, String msg, Throwable thrown)
            {
                    queue.logMessage(new MmfLoggerMessage(level, msg, thrown, Thread.currentThread().getStackTrace()));
            }

        /**
         * Returns an empty string for a null throwable.
         */
        public static String getStackTrace(final Throwable throwable) {

            final StringWriter sw = new StringWriter();
            
            if(throwable != null) {
	            final PrintWriter pw = new PrintWriter(sw, true);
	            throwable.printStackTrace(pw);
            }
	    		return sw.getBuffer().toString();
        } 

        /**
         * Used by resetLogFile to pick lock files whose names start with the app name.
         */
        private static class LckFilenameFilter
                implements FilenameFilter
        {
            public boolean accept(File dir, String filename)
            {
            	// Logs, except final log portion, are  named by app name
                return filename.startsWith(MMFApplication.res.getString(R.string.app_name)) &&
                       filename.endsWith(".lck");
            }
        }

        private static class LogFilenameFilter
                implements FilenameFilter
        {
            public boolean accept(File dir, String filename)
            {
                //Logs, except final log portion, are  named by app name
                return filename.startsWith(MMFApplication.res.getString(R.string.app_name)) &&
                       filename.endsWith(".log");
            }
        }

        /**
         * Declaration order is significant, because isLoggable compares ordinals.
         */
        public static enum Severity
        {ERROR, WARNING, INFO, DEBUG}


        public static class MmfLoggerFormatter
                extends Formatter

        {
            /**
             * Formats local time with milliseconds and a numeric zone offset, using a fixed US
             * locale so the digits and markers do not vary with device settings.
             */
            private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            /**
             * Produces one line, "timestamp LEVEL: message", followed by the stack trace when the
             * record carries a throwable. formatMessage applies any parameter substitution in the
             * record.
             */
            public String format(LogRecord r)

            {
                StringBuilder sb = new StringBuilder();

                sb.append(DATE_FORMAT.format(new Date(r.getMillis()))).append(" ");

                sb.append(r.getLevel().getName()).append(": ");

                sb.append(formatMessage(r)).append("\n");

                if (r.getThrown() != null) {
                	sb.append(MmfLogger.getStackTrace(r.getThrown()));
                }

                return sb.toString();
            }

        }

    
    private class MmfLoggerQueue
        extends BackgroundThread
    {
        /**
         * Tags each queued message; the callback does not check it.
         */
        private static final int LOG_MESSAGE_ID = 2444;


        public MmfLoggerQueue()
        {
            super(new android.os.Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
				        // Every message reaching this callback is expected to carry a
				        // MmfLoggerMessage in obj.
				        MmfLoggerMessage log = (MmfLoggerMessage) msg.obj; 

						// Determine caller class name and method name for log file
	                    String className = "";
	                    String methodName = "";
	                    // Scanning starts at index 2, and the first frame whose class name does
	                    // not contain "MmfLogger" is taken as the caller. That excludes nested
	                    // classes such as MmfLogger$MmfLoggerQueue. For a stack of
	                    // [getThreadStackTrace, getStackTrace, MmfLogger.logit, MmfLogger.logit,
	                    // MmfLogger.info, Foo.bar], this picks Foo and bar. With no match, both
	                    // names stay empty.
	                    if(log.ste != null && log.ste.length > 2) {
	                            for(int i=0; i<log.ste.length; i++) {
	                                    if(i >= 2) {
	                                            if(!log.ste[i].getClassName().contains("MmfLogger")) {
	                                                    className = log.ste[i].getClassName();
	                                                    methodName = log.ste[i].getMethodName();
	                                                    break;
	                                            }
	                                    }
	                            }
	                    }

	                    if (log.thrown != null) {
	                        // logp records the found class and method as the record's source
	                        // instead of letting the logger infer it from this thread.
	                        LOGGER.logp(log.level, className, methodName, log.msg, log.thrown);
	                    } else {
	                    	LOGGER.logp(log.level, className, methodName, log.msg);
	                    }
				        return true;
				}
			});
        }


        /**
         * Message.obtain takes a message from the platform pool. If getHandler returns null, the
         * message is dropped without any notice.
         */
        public void logMessage(MmfLoggerMessage log)
        {
                Message msg = Message.obtain();
                msg.obj = log;
                msg.what = LOG_MESSAGE_ID;

                android.os.Handler handler = getHandler();

                if (handler != null)
                {
                        handler.sendMessage(msg);
                }
        }

    }


    /**
     * Carries one log call's data from the calling thread to the queue through Message.obj; its
     * fields are set only in the constructor.
     */
    private static class MmfLoggerMessage
    {
            public Level level;
            public String msg;
            public Throwable thrown;
            public StackTraceElement[] ste;


            public MmfLoggerMessage(Level l, String m, Throwable t, StackTraceElement[] st)
            {
                    level = l;
                    msg = m;
                    thrown = t;
                    ste = st;
            }
    }

    
    }
