/*
 * Defines the message code and Bundle keys for sending a log line to another component, plus a
 * builder for that Bundle.
 */
package com.sytetix.library.logging;

import android.os.Bundle;

public abstract class SytetixLogMessage {
  public static class Type {
    public static final int LOG_MESSAGE_WITH_LEVEL_AND_SOURCE = 0;
    public static class LogMessageWithLevelAndSource {
      public static class Fields {
        public static final String Level = "level";
        public static final String Source = "source";
        public static final String Message = "message";
      }
      public static Bundle create(Level level, String source, String message) {
        // Null text becomes "", so receivers reading source or message from this Bundle never get
        // null.
        if (source == null) {
          source = "";
        }
        if (message == null) {
          message = "";
        }

        Bundle b = new Bundle();
        b.putParcelable(Fields.Level, level);
        b.putString(Fields.Source, source);
        b.putString(Fields.Message, message);
        return b;
      }
    }
  }
}
