package com.sytetix.library.logging;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends each line to a client Messenger as a Message, with what set to
 * LOG_MESSAGE_WITH_LEVEL_AND_SOURCE and the data in a SytetixLogMessage Bundle.
 */
public class MessengerLogger implements LoggerInterface {

  private Messenger messenger;

  public MessengerLogger(Messenger messenger) {
    this.messenger = messenger;
  }

  @Override
  public void dispatchMessage(Level level, String source, String message) {
    Message m = Message.obtain();
    m.what = SytetixLogMessage.Type.LOG_MESSAGE_WITH_LEVEL_AND_SOURCE;
    Bundle b = SytetixLogMessage.Type.LogMessageWithLevelAndSource.create(level, source, message);
    m.setData(b);
    try {
      // If the receiver is gone, the line is dropped and this logger stays registered.
      messenger.send(m);
    } catch (RemoteException e) {
      // Nothing to do if sending fails.
    }
  }

  @Override
  public void setUserName(String userName) {

  }

  @Override
  public void onExternalMediaMounted() {

  }
}
