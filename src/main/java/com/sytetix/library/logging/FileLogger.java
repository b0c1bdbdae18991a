/*
 * Writes log lines through a log4j logger to a file in an app folder on external storage, and
 * prefixes each line with the current user name or "offline". The constructor names the log4j
 * logger, sets its level and calls initialize, which creates the folder and attaches one rolling
 * appender per instance. onExternalMediaMounted reruns initialize to restore the folder and the
 * attachment. dispatchMessage maps this library's levels to log4j calls under the instance lock.
 */
package com.sytetix.library.logging;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class FileLogger implements LoggerInterface {

  /**
   * Resolved once at class load, from wherever external storage points at that moment.
   */
  private static final String LOG_FILE_DIRECTORY =
      Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SytetixService"
          + File.separator + "logs";
  private static final String LOG_FILE_NAME = "log.txt";
  private static final String LOG_NAME_SERVICE = "service";
  private static final String CURRENT_LOG_FILE_PATH = LOG_FILE_DIRECTORY + File.separator
      + LOG_FILE_NAME;

  private org.apache.log4j.Logger logger;
  private String userName;
  private String logFileName;
  private LruDailyRollingFileAppender fileAppender;

  public FileLogger() {
    this(LOG_NAME_SERVICE, LOG_FILE_NAME, org.apache.log4j.Level.TRACE);
  }

  public FileLogger(String logName, String logFileName, org.apache.log4j.Level level) {
    this.logFileName = logFileName;
    // Adds a console appender to the root logger
    BasicConfigurator.configure();
    // log4j returns the same logger for the same name, so instances built with one logName share
    // it.
    logger = org.apache.log4j.Logger.getLogger("com.sytetix." + logName);
    logger.setLevel(level);
    initialize();
    userName = null;
  }

  @Override
  public void setUserName(String userName) {
    this.userName = userName;
  }

  @Override
  public void onExternalMediaMounted() {
    synchronized (this) {
      initialize();
    }
  }

  private synchronized void initialize() {
    try {
      // A line looks like "offline | INFO <date> com.sytetix.service - Source: text|", followed by
      // a newline.
      final Layout patternLayout = new SytetixPatternLayout("%p %d %c - %m|%n");

      final File fileRoot = new File(LOG_FILE_DIRECTORY);
      fileRoot.mkdirs();

      // Created once per instance; later calls only re-attach it.
      if (fileAppender == null) {
        // The appender is named by its file path, so an earlier appender for the same file can be
        // found and closed here.
        final String appenderName = new File(fileRoot, logFileName).getAbsolutePath();
        // An earlier instance may have left its appender on the same shared log4j logger.
        final Appender previous = logger.getAppender(appenderName);
        if (previous != null) {
          logger.removeAppender(previous);
          previous.close();
        }
        fileAppender =
            new LruDailyRollingFileAppender(patternLayout, new File(fileRoot, logFileName)
                .getAbsolutePath(), "'_'yyyy-MM-dd'.txt'");
        fileAppender.setName(appenderName);
      }

      // Keeps a repeat call from attaching the appender twice, which would write each line twice.
      if (!logger.isAttached(fileAppender)) {
        logger.addAppender(fileAppender);
      }
    } catch (Exception e) {
      Logger.exception(Logger.class.getSimpleName(), e);
    }
  }

  @Override
  public void dispatchMessage(Level level, String source, String message) {
    synchronized (this) {
      switch (level) {
        case TRACE:
          // Each line's text is "source: message"; source "Net" and message "up" give "Net: up".
          logger.trace(source + ": " + message);
          break;
        case DEBUG:
          logger.debug(source + ": " + message);
          break;
        case INFO:
          logger.info(source + ": " + message);
          break;
        case ERROR:
          logger.error(source + ": " + message);
          break;
        default:
          logger.error(source + ": Unrecognized logging level: " + level);
          break;
      }
    }
  }

  private class SytetixPatternLayout extends PatternLayout {
    public SytetixPatternLayout(String pattern) {
      super(pattern);
    }

    @Override
    public String format(LoggingEvent event) {
      String formattedMessage = super.format(event);
      // TextUtils.isEmpty treats null and "" alike, so lines start "offline | " until a non-empty
      // name is set.
      return (TextUtils.isEmpty(userName) ? "offline" : userName) + " | " + formattedMessage;
    }
  }

  /**
   * Always uses the default file name, even for instances built with another logFileName.
   */
  public static String getCurrentLogFilePath() {
    return CURRENT_LOG_FILE_PATH;
  }
}
