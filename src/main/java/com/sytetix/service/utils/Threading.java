package com.sytetix.service.utils;

import android.os.HandlerThread;

import com.sytetix.library.logging.Logger;

import java.lang.reflect.Method;

/**
 * Helper class to have clean Threading management
 *
 *
 */
public class Threading {
    private static final String SOURCE = Threading.class.getSimpleName();

    private Threading() {

    }

    /**
     * Stop handler thread.
     *
     * @param handlerThread
     *            the handler thread
     * @param synchrone
     *            whether to wait for the thread to end when quitting it fails
     */
    public final static void stopHandlerThread(HandlerThread handlerThread, boolean synchrone) {
        if (handlerThread != null) {
            boolean mustwait = true;
            try {
                // getMethod also sees public methods inherited from HandlerThread, so a
                // subclass that does not redeclare quit() is quit as well.
                Method quit = handlerThread.getClass().getMethod("quit");
                quit.invoke(handlerThread);
                mustwait = false;
            } catch (final Exception e) {
                Logger.exception(SOURCE, e);
            }
            if (mustwait && handlerThread.isAlive() && synchrone) {
                try {
                    handlerThread.join(500);
                } catch (final Exception e) {
                    Logger.exception(SOURCE, e);
                }
            }
        }
    }
}
