/*
 * FileLogger with a caller-chosen logger and file name, at TRACE.
 */
package com.sytetix.library.logging;

public class UiFileLogger extends FileLogger {
  public UiFileLogger(String logName, String logFileName) {
    super(logName, logFileName, org.apache.log4j.Level.TRACE);
  }
}
