/*
 * Acts as a process-wide static front end that fans each message out to a list of registered
 * sinks: file, logcat, Messenger or UI file. Messages below the current level threshold are
 * dropped before the list is touched, and the rest go to every sink in order under loggerLock. The
 * list holds at most one sink per exact class. Enable calls add a sink only if none of that class
 * is present, and disable calls remove it by class.
 */
package com.sytetix.library.logging;

import android.os.Messenger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Logger {

  private static final String SOURCE = Logger.class.getSimpleName();
  private static final Level DEFAULT_LOG_LEVEL = Level.INFO;

  /**
   * Every read and change of this list holds loggerLock.
   */
  private List<LoggerInterface> loggers = null;
  private final Object loggerLock = new Object();

  private final Object levelLock = new Object();
  /**
   * Threshold for dispatch; it starts at INFO, and resetLevel returns it there.
   */
  private Level level = DEFAULT_LOG_LEVEL;

  /**
   * Holder class: the instance is built when instance() first loads it, and class initialization
   * runs that only once across threads.
   */
  private static class LoggerHelper {
    private static final Logger INSTANCE = new Logger();
  }

  private static Logger instance() {
    return LoggerHelper.INSTANCE;
  }

  private Logger() {
    loggers = new ArrayList<LoggerInterface>();
  }

  public static void setUserName(String userName) {
    synchronized (instance().loggerLock) {
      for (LoggerInterface logger : instance().loggers) {
        logger.setUserName(userName);
      }
    }
  }

  public static void onExternalMediaMounted() {
    synchronized (instance().loggerLock) {
      for (LoggerInterface logger : instance().loggers) {
        logger.onExternalMediaMounted();
      }
    }
  }

  private static boolean addLogger(LoggerInterface logger) {
    synchronized (instance().loggerLock) {
      for (LoggerInterface eachLogger : instance().loggers) {
        // Classes are compared exactly, so a UiFileLogger and a FileLogger count as different
        // types and both can be registered.
        if (eachLogger.getClass() == logger.getClass()) {
          // Logging type already present
          return false;
        }
      }
      instance().loggers.add(logger);
      return true;
    }
  }

  private static boolean removeLogger(Class<? extends LoggerInterface> loggerClass) {
    synchronized (instance().loggerLock) {
      boolean retval = false;

      Iterator<LoggerInterface> iter = instance().loggers.iterator();
      while (iter.hasNext()) {
        LoggerInterface eachLogger = iter.next();
        if (eachLogger.getClass() == loggerClass) {
          iter.remove();
          retval = true;
          break;
        }
      }
      return retval;
    }
  }

  public static boolean isMessengerLoggingEnabled() {
    return isLoggerEnabled(MessengerLogger.class);
  }

  /**
   * If a MessengerLogger is already registered, the new one is dropped and the first Messenger
   * keeps receiving lines.
   */
  public static void enableMessengerLogging(Messenger messenger) {
    // Logged before the add, so this line reaches only the sinks already registered, while the
    // "enabled" line reaches the new one too.
    info(SOURCE, "enabling messenger logging");
    addLogger(new MessengerLogger(messenger));
    info(SOURCE, "messenger logging enabled");
  }

  public static void disableMessengerLogging() {
    info(SOURCE, "disabling messenger logging");
    removeLogger(MessengerLogger.class);
    info(SOURCE, "messenger logging disabled");
  }

  public static boolean isLogcatLoggingEnabled() {
    return isLoggerEnabled(LogcatLogger.class);
  }

  public static synchronized void enableLogcatLogging() {
    info(SOURCE, "enabling logcat logging");
    // Checking first avoids building a sink that addLogger would only reject.
    if (!isLoggerEnabled(LogcatLogger.class)) {
      addLogger(new LogcatLogger());
    }
    info(SOURCE, "logcat logging enabled");
  }

  public static void disableLogcatLogging() {
    info(SOURCE, "disabling logcat logging");
    removeLogger(LogcatLogger.class);
    info(SOURCE, "logcat logging disabled");
  }

  public static boolean isFileLoggingEnabled() {
    return isLoggerEnabled(FileLogger.class);
  }

  public static synchronized void enableFileLogging() {
    info(SOURCE, "enabling file logging");
    // Checking first avoids building a FileLogger, whose constructor creates folders and an
    // appender, only for addLogger to reject it.
    if (!isLoggerEnabled(FileLogger.class)) {
      addLogger(new FileLogger());
    }
    info(SOURCE, "file logging enabled");
  }

  public static void disableFileLogging() {
    info(SOURCE, "disabling file logging");
    removeLogger(FileLogger.class);
    info(SOURCE, "file logging disabled");
  }

  public static synchronized void enableUiFileLogging(String logName, String logFileName) {
    info(SOURCE, "enabling UI logging");
    if (!isLoggerEnabled(UiFileLogger.class)) {
      addLogger(new UiFileLogger(logName, logFileName));
    }
    info(SOURCE, "file UI logging enabled");
  }

  public static int numberOfActiveLoggers() {
    synchronized (instance().loggerLock) {
      return instance().loggers.size();
    }
  }

  private static boolean isLoggerEnabled(Class<? extends LoggerInterface> loggerClass) {
    synchronized (instance().loggerLock) {
      for (LoggerInterface eachLogger : instance().loggers) {
        if (eachLogger.getClass() == loggerClass) {
          return true;
        }
      }
      return false;
    }
  }

  public static void setLevel(Level level) {
    synchronized (instance().levelLock) {
      instance().level = level;
    }
  }

  public static void resetLevel() {
    setLevel(DEFAULT_LOG_LEVEL);
  }

  public static Level getLevel() {
    return instance().level;
  }

  private static boolean shouldMessageBeLogged(Level messageLevel) {
    // A message passes when its level's value() is at least the threshold's, so raising the
    // threshold drops more messages.
    return messageLevel.value() >= instance().level.value();
  }

  /**
   * Append a message to every registered logger if its level is high enough.
   */
  private static void dispatchMessage(Level level, String source, String msg) {
    if (shouldMessageBeLogged(level)) {
      // Sinks run on the caller's thread while this lock is held, so a slow sink delays every
      // other logging thread.
      synchronized (instance().loggerLock) {
        for (LoggerInterface logger : instance().loggers) {
          logger.dispatchMessage(level, source, msg);
        }
      }
    }
  }

  public static void trace(String source, String msg) {
    dispatchMessage(Level.TRACE, source, msg);
  }

  public static void debug(String source, String msg) {
    dispatchMessage(Level.DEBUG, source, msg);
  }

  public static void exception(String source, Throwable t) {
    // The whole stack trace, causes included, becomes one ERROR message.
    error(source, getStackTraceString(t));
  }

  public static void info(String source, String msg) {
    dispatchMessage(Level.INFO, source, msg);
  }

  public static void error(String source, String msg) {
    dispatchMessage(Level.ERROR, source, msg);
  }

  public static String getStackTraceString(Throwable t) {
    Writer stackTraceStringBuffer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stackTraceStringBuffer);
    // The PrintWriter over a StringWriter collects printStackTrace output in memory instead of
    // sending it to stderr.
    t.printStackTrace(printWriter);
    return stackTraceStringBuffer.toString();
  }
}
