/*
 * Forwards each line to Android logcat, using the caller's source as the tag and mapping TRACE to
 * verbose; user names and media mounts are ignored.
 */
package com.sytetix.library.logging;

import android.util.Log;

public class LogcatLogger implements LoggerInterface {

  private static final String SOURCE = LogcatLogger.class.getSimpleName();

  @Override
  public void setUserName(String userName) {

  }

  @Override
  public void onExternalMediaMounted() {

  }

  @Override
  public void dispatchMessage(Level level, String source, String message) {
    switch (level) {
      case TRACE:
        Log.v(source, message);
        break;
      case DEBUG:
        Log.d(source, message);
        break;
      case INFO:
        Log.i(source, message);
        break;
      case ERROR:
        Log.e(source, message);
        break;
      default:
        // An unknown level is reported under this class's own tag, and the message itself is
        // dropped.
        Log.e(SOURCE, "Unrecognized logging level: " + level);
    }
  }

}
