/*
 * Queues encrypted message and alarm payloads by id and decrypts them on a fixed thread pool,
 * reporting results only through the static listener list. The add methods wrap the ciphertext in
 * a Bean and append it under the decryptionItems lock. A dispatcher thread started by the
 * constructor waits on that lock, takes items in arrival order and hands each to a
 * DecryptionWorker on the executor. The worker decrypts with the password, passes the resulting
 * map to a snapshot of the listeners, then frees the id so it can be queued again; stopDecryption
 * ends the dispatcher loop.
 */
package com.sytetix.library.crypto;

import com.sytetix.library.listeners.DecryptionListener;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.persistence.bean.Bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decrypts encrypted message and alarm beans asynchronously. Beans are queued with
 * BeanDecryptionManager.addMessageForDecryption and BeanDecryptionManager.addAlarmForDecryption,
 * and afterwards decryption is performed in the background.
 * The manager itself does not return a decrypted bean. In order to receive notification about a decryption
 * done, one needs to register as a DecryptionListener with BeanDecryptionManager.
 */
public class BeanDecryptionManager {
    private static String SOURCE = BeanDecryptionManager.class.getSimpleName();

    // a global array that holds listeners to decryption events
    private static final ArrayList<DecryptionListener> listeners = new ArrayList<DecryptionListener>();

    /**
     * The dispatcher checks this after each pass; once stopDecryption sets it false, the loop
     * exits at its next check.
     */
    private boolean continueDecryption = true;
    private ExecutorService executor;

    // a list of beans we have to decrypt
    private final ArrayList<Bean> decryptionItems = new ArrayList<Bean>();
    // a list of beans currently waiting to be decrypted
    private volatile ArrayList<String> awaitingDecryption = new ArrayList<String>();

    private String password;

    /**
     * Starts a thread that hands beans pushed by addAlarmForDecryption and addMessageForDecryption
     * to a thread pool sized by the amount of processors available in the system.
     * @param password the password used for decryption
     */
    public BeanDecryptionManager(String password) {
        this.password = password;
        // One worker per available processor, so at most that many beans decrypt at once; further
        // tasks wait in the executor's own queue.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // decryptionRunnable is set by a field initializer, which has already run before this
        // constructor body, so the thread never gets a null runnable; dispatching starts as soon
        // as the manager exists.
        Thread decryptionThread = new Thread(decryptionRunnable);
        decryptionThread.start();
    }

    /**
     * Checks if the decryption of a bean is waiting in queue for processing, so that we won't push the
     * same bean again for decryption if it is still there.
     * @param id - the unique identity of the bean
     * @return a boolean indicating if the bean is waiting to be decrypted
     */
    private boolean isAwaitingDecryption(String id) {
        // Callers hold the decryptionItems lock, so this check and the add that follows act as one
        // step.
        return awaitingDecryption.contains(id);
    }

    /**
     * Add a message to the array of the beans that await for decryption
     */
    public void addMessageForDecryption(String id, String cipherText) {
        EncryptedMessage encryptedMessage = new EncryptedMessage(id, cipherText);
        addObjectForDecryption(encryptedMessage);
    }

    /**
     * Add an alarm to the array of the beans that await for decryption
     */
    public void addAlarmForDecryption(String id, String cipherText) {
        EncryptedAlarm encryptedAlarm = new EncryptedAlarm(id, cipherText);
        addObjectForDecryption(encryptedAlarm);
    }

    /**
     * This function is called by the two above functions, if a bean is not already awaiting decryption it
     * is added to the awaitingDecryption and decryptionItems arrays
     * @param object the bean to be decrypted
     */
    private void addObjectForDecryption(Bean object) {
        // The lock covers both lists, so the duplicate check, the two adds and the wake-up cannot
        // interleave with the dispatcher or with a worker freeing an id.
        synchronized (decryptionItems) {
            // Messages and alarms share one id space: while an id is queued or being decrypted,
            // any bean with that id, of either kind, is dropped. Example: adding id "a" twice
            // before its worker ends leaves one entry; adding it after the worker ends queues it
            // again.
            if (!isAwaitingDecryption(object.getIdentity())) {
                awaitingDecryption.add(object.getIdentity());
                decryptionItems.add(object);
                decryptionItems.notify();
            }
        }
    }

    /**
     * Decrypt a message bean
     * @param bean the encrypted message bean
     */
    private void decryptSytetixMessage(EncryptedMessage bean) {
        Logger.debug(SOURCE, "decryptSytetixMessage " + bean.getIdentity());
        try {
            // Any failure here or in a listener is caught below and only logged, so listeners hear
            // nothing about a failed decryption.
            HashMap<String,String> decryptedMap = Crypto.decryptToHashMap(password, bean.getCipherText());
            /**
             * notify decryption listeners about the new decrypted data fields of the message bean
             */
            ArrayList<DecryptionListener> tempListeners;
            // Copying under the lock lets callbacks run without holding it, so a listener may add
            // or remove listeners from inside its own callback.
            synchronized (listeners) {
                tempListeners = new ArrayList<DecryptionListener>(listeners);
            }
            for (DecryptionListener listener : tempListeners) {
                listener.onMessageDecryption(bean.getIdentity(), decryptedMap);
            }
        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        }
    }

    /**
     * Decrypt an alarm bean
     * @param bean the encrypted alarm bean
     */
    private void decryptSytetixAlarm(EncryptedAlarm bean) {
        Logger.debug(SOURCE, "decryptSytetixAlarm " + bean.getIdentity());
        try {
            HashMap<String,String> decryptedMap = Crypto.decryptToHashMap(password, bean.getCipherText());
            /**
             * notify decryption listeners about the new decrypted data fields of the alarm bean
             */
            ArrayList<DecryptionListener> tempListeners;
            synchronized (listeners) {
                tempListeners = new ArrayList<DecryptionListener>(listeners);
            }
            for (DecryptionListener listener : tempListeners) {
                listener.onAlarmDecryption(bean.getIdentity(), decryptedMap);
            }
        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        }
    }

    /**
     * In order to make the thread shut down, we notify the thread, cause it to exit from its loop
     */
    public void stopDecryption() {
        // The flag is set before the wake-up, so the dispatcher finds an empty queue and leaves
        // the loop instead of waiting again; beans already handed to the executor still run.
        continueDecryption = false;
        synchronized (decryptionItems) {
            decryptionItems.clear();
            decryptionItems.notify();
        }
    }

    public static void addDecryptionListener(DecryptionListener listener) {
        synchronized (listeners) {
            // A listener is kept at most once, so it hears each event once; the list is static and
            // shared by every manager.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeDecryptionListener(DecryptionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The decryption thread is a loop that waits for items to be submitted to the executor, so that they will be processed.
     * Once the decryption of an item is done, the item is removed from awaitingDecryption, so that it will be possible to
     * submit it again for decryption.
     */
    private Runnable decryptionRunnable = new Runnable() {
        @Override
        public void run() {

            do {
                synchronized (decryptionItems) {
                    // Waits only on an empty queue; an interrupt is logged and the loop goes on.
                    if (decryptionItems.size() == 0) {
                        try {
                            decryptionItems.wait();
                        } catch (InterruptedException e) {
                            Logger.exception(SOURCE, e);
                        }
                    }

                    // Rechecked because the wake-up may come from stopDecryption after it cleared
                    // the queue, or from an interrupt.
                    if (decryptionItems.size() > 0) {
                        // Taking from the front dispatches beans in the order they were added, one
                        // per pass, though the pool may finish them out of order.
                        executor.execute(new DecryptionWorker(decryptionItems.remove(0)));
                    }
                }
            } while (continueDecryption);
        }
    };

    private class DecryptionWorker implements Runnable {
        private final Bean bean;

        public DecryptionWorker(Bean bean) {
            this.bean = bean;
        }

        @Override
        public void run() {
            if (bean != null) {
                if (bean instanceof EncryptedMessage) {
                    decryptSytetixMessage((EncryptedMessage) bean);
                } else if (bean instanceof EncryptedAlarm) {
                    decryptSytetixAlarm((EncryptedAlarm) bean);
                } else {
                    Logger.error(SOURCE, "Unknown decrypt object type");
                }

                // Reached whether decryption succeeded or not, since both decrypt methods catch
                // their exceptions; the shared lock keeps freeing an id from racing with
                // addObjectForDecryption.
                synchronized (decryptionItems) {
                    /**
                     * this causes the removal of the bean id from the awaiting array, and enables resubmission
                     * of the same bean for decryption upon need.
                     */
                    awaitingDecryption.remove(bean.getIdentity());
                }
            }
        }
    }

    /**
     * Wraps an encrypted message so that it can be queued for decryption
     */
    private class EncryptedMessage implements Bean {
        String uuid;
        String cipherText;

        public EncryptedMessage(String uuid, String cipherText) {
            this.uuid = uuid;
            this.cipherText = cipherText;
        }

        @Override
        public String getIdentity() {
            // This id is the key in awaitingDecryption and the id passed to listeners.
            return uuid;
        }

        public String getCipherText() {
            return cipherText;
        }
    }

    /**
     * Wraps an encrypted alarm so that it can be queued for decryption
     */
    private class EncryptedAlarm implements Bean {
        String uuid;
        String cipherText;

        public EncryptedAlarm(String uuid, String cipherText) {
            this.uuid = uuid;
            this.cipherText = cipherText;
        }

        @Override
        public String getIdentity() {
            return uuid;
        }

        public String getCipherText() {
            return cipherText;
        }
    }
}
