/*
 * One log sink; Logger calls these on every registered instance.
 */
package com.sytetix.library.logging;

public interface LoggerInterface {
  void dispatchMessage(Level level, String source, String message);

  void setUserName(String userName);

  void onExternalMediaMounted();
}
