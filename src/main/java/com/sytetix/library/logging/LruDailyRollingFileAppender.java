/*
 * Extends log4j's daily rolling appender with a background timer that deletes old files from the
 * log folder. The timer task runs once at construction and then daily. Each run removes every file
 * in the active file's folder, other than the active file itself, that was last modified over
 * seven days ago.
 */
package com.sytetix.library.logging;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

public class LruDailyRollingFileAppender extends DailyRollingFileAppender {
  private static final long FILE_SCAN_DELAY = 1000 * 60 * 60 * 24; // 1 day
  /**
   * 604,800,000 ms, small enough that the int product does not overflow before it widens to long.
   */
  private static final long FILE_AGE = 1000 * 60 * 60 * 24 * 7; // 7 days

  private Timer timer;

  public LruDailyRollingFileAppender(Layout layout, String filename, String datePattern)
      throws IOException {
    super(layout, filename, datePattern);
    initScanningFileTimerTask();
  }

  private void initScanningFileTimerTask() {
    timer = new Timer();
    timer.scheduleAtFixedRate(new LogFileScannerTask(getFile()), 0, FILE_SCAN_DELAY);
  }

  private class LogFileScannerTask extends TimerTask {
    private String initialLogFilePath;

    private LogFileScannerTask(String initialLogFilePath) {
      this.initialLogFilePath = initialLogFilePath;
    }

    @Override
    public void run() {
      final File file = new File(initialLogFilePath);
      final File parent = file.getParentFile();
      final long currentTime = System.currentTimeMillis();
      // This covers any file in the folder, not only this appender's rolled copies.
      File[] oldestChildren = parent.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          final File child = new File(parent, filename);
          final long timeDiff = currentTime - child.lastModified();
          return dir.getAbsolutePath().equals(parent.getAbsolutePath())
              && (!filename.equals(file.getName())) && timeDiff > FILE_AGE;
        }
      });
      // listFiles returns null if the folder is missing or unreadable.
      if (oldestChildren != null && oldestChildren.length > 0) {
        for (File kid : oldestChildren) {
          kid.delete();
        }
      }
    }
  }
}
