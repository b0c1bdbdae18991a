package com.sytetix.service.communication.xmpp.handlers;

import android.content.Intent;
import android.database.Cursor;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUserCapabilities;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixUserCapabilitiesDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.utils.DBUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handler that handles presence requests
 *
 */
public class PresenceHandler extends AbstractXmppHandler {

    private static final String SOURCE = PresenceHandler.class.getSimpleName();

    /**
     * Monitor the worker waits on while the queue is empty; handle and clearPresenceqQueue notify
     * it after changing the queue.
     */
    private Object lockPresenceHandler = new Object();

    /**
     * Loop condition of the worker thread; while it stays true the thread keeps draining and
     * waiting.
     */
    private boolean parsePresence = true;

    /**
     * A single worker drains sytetixPresenceData in arrival order, so database writes and
     * broadcasts keep stanza order. It sleeps on lockPresenceHandler while the list is empty.
     */
    private Runnable presenceHandlerRunnable = new Runnable() {

        @Override
        public void run() {

            do {
                // The emptiness check and the wait sit under the same monitor that notify needs,
                // so a notify from handle cannot fall between the check and the wait and be lost.
                synchronized (lockPresenceHandler) {
                    if (sytetixPresenceData.size() <= 0) {
                        try {
                            lockPresenceHandler.wait();
                        } catch (InterruptedException e) {
                            Logger.exception(SOURCE, e);
                        }
                    }
                }

                // Checked again because the worker also wakes from the notify in
                // clearPresenceqQueue or from an interrupt with nothing queued; it then loops back
                // and waits.
                if (sytetixPresenceData.size() > 0) {
                    handlePresence(sytetixPresenceData.remove(0));
                }
            } while (parsePresence);
        }
    };

    /**
     * Guards compound steps across tempVerificationStrings, jidsWithUnknownCapabilities and
     * verificationStrings; each map is synchronized on its own, but steps that read one map and
     * write another need this lock to stay consistent.
     */
    private Object lock = new Object();
    /**
     * One Timer per unknown hash, added by handleUnknownCapabilities.
     */
    private List<Timer> timerList;
    /**
     * Hash awaiting a discovery answer mapped to the full JID it was asked of; it holds one JID
     * per hash, and every put sends a new discovery request.
     */
    private Map<String, String> tempVerificationStrings;
    /**
     * Full JID waiting for capabilities mapped to its hash; several JIDs can share one hash while
     * only one of them is being asked.
     */
    private Map<String, String> jidsWithUnknownCapabilities;
    /**
     * Resolved hashes; decisions only test whether a key is present, the stored value is never
     * read for them.
     */
    private Map<String, String> verificationStrings;
    /**
     * Inbound stanza queue filled by handle and drained from index 0 by the worker, which keeps
     * arrival order.
     */
    private List<Stanza> sytetixPresenceData;
    /**
     * Presences received before the roster, replayed by updatePresenceReceivedBeforeRoster; a
     * plain unsynchronized list.
     */
    private List<TempPresenceStore> presence;

    public PresenceHandler() {
        timerList = new ArrayList<Timer>();
        // The custom map is what makes each put issue a discovery request; the synchronized
        // wrapper forwards put to it.
        tempVerificationStrings = Collections.synchronizedMap(new CustomHashMap<String, String>());
        jidsWithUnknownCapabilities = Collections.synchronizedMap(new HashMap<String, String>());
        verificationStrings = Collections.synchronizedMap(new HashMap<String, String>());
        sytetixPresenceData = Collections.synchronizedList(new ArrayList<Stanza>());
        presence = new ArrayList<TempPresenceStore>();
        // The worker starts in the constructor, so every PresenceHandler instance owns its own
        // draining thread.
        Thread t1 = new Thread(presenceHandlerRunnable);
        t1.start();
    }

    @Override
    public void handle(Stanza stanza) {
        Logger.debug(SOURCE, "PresenceHandler stanza: " + stanza.getXml() + " this = " + this);
        // Added before notifying so the worker finds the stanza once woken; notify must hold the
        // monitor or it throws IllegalMonitorStateException.
        sytetixPresenceData.add(stanza);
        synchronized (lockPresenceHandler) {
            lockPresenceHandler.notify();
        }
    }

    /**
     * Drops every queued stanza the worker has not yet taken; one already removed is still
     * processed. The notify only wakes the worker, which finds the list empty and waits again.
     */
    public void clearPresenceqQueue() {
        sytetixPresenceData.clear();
        synchronized (lockPresenceHandler) {
            lockPresenceHandler.notify();
        }
    }

    /**
     * Handles the presence
     *
     * @param stanza
     */
    private void handlePresence(Stanza stanza) {
        if (stanza == null) {
            Logger.debug(SOURCE, "PresenceHandler handlePresence: NULL stanza");
        } else {
            Attribute from = stanza.getAttribute("from");
            String fullJid = from.getValue();
            Logger.debug(SOURCE, "handlePresenceRequest() > Current time: " + SytetixService.getDeviceCurrentDate()
                    + " for: " + fullJid + " xmppAccount: " + getXmppAccount());
            // Presence echoed from this account's own full JID is ignored.
            if (!fullJid.equalsIgnoreCase(getXmppAccount().getFullJid())) {
                try {
                    Node doc = stanza.getDocumentNode();
                    NodeList childs = doc.getChildNodes();
                    int size = childs.getLength();
                    String jid;
                    // Bare JID: the part from the first slash on is cut and the rest lowercased,
                    // e.g. User@host/phone becomes user@host; a JID without a slash is kept as is,
                    // case included.
                    if (fullJid.indexOf("/") < 0) {
                        jid = fullJid;
                    } else {
                        jid = fullJid.substring(0, fullJid.indexOf("/")).toLowerCase();
                    }

                    // Presence from another resource of the same account is ignored as well,
                    // compared case-insensitively.
                    if (!jid.equalsIgnoreCase(getXmppAccount().getJid())) {
                        SytetixPresence vPresence = null;

                        String type = stanza.getAttributeValue("type");

                        int lowBattery = 0;

                        boolean hasPresenceCase = false;

                        String statusText = "";

                        // Children are read in order after this and each p or show child
                        // overwrites vPresence, so a type of unavailable ends as OFFLINE only if
                        // no p or show element follows.
                        if (type != null && "unavailable".equalsIgnoreCase(type)) {
                            vPresence = SytetixPresence.OFFLINE;
                            hasPresenceCase = true;
                        }

                        // Text and whitespace nodes have a null local name and are skipped.
                        for (int i = 0; i < size; i++) {
                            String childElement = childs.item(i).getLocalName();
                            if (childElement != null) {

                                // Handles the capabilities check
                                if (childElement.equalsIgnoreCase("c")) {
                                    try {
                                        // A missing ver attribute or a database error is logged
                                        // here and does not stop the rest of the stanza being
                                        // read.
                                        processCElement(childs.item(i), jid, fullJid);
                                    } catch (Exception e) {
                                        Logger.exception(SOURCE, e);
                                    }
                                }

                                // Another way to get presence
                                if (childElement.equalsIgnoreCase("p")) {
                                    hasPresenceCase = true;
                                    vPresence = SytetixPresence.AVAILABLE;
                                }

                                // Show element carries the user's availability
                                if (childElement.equalsIgnoreCase("show")) {
                                    hasPresenceCase = true;
                                    String showMessage = childs.item(i).getTextContent().trim();

                                    // Any non-empty show text other than the show value of
                                    // AVAILABLE means BUSY; an empty show element or one matching
                                    // that value means AVAILABLE.
                                    if (!SytetixPresence.getShow(SytetixPresence.AVAILABLE.getPresenceId()).equalsIgnoreCase(showMessage)
                                            && !"".equals(showMessage)) {
                                        vPresence = SytetixPresence.BUSY;
                                    } else {
                                        vPresence = SytetixPresence.AVAILABLE;
                                    }
                                }

                                // x element have low battery status
                                if (childElement.equalsIgnoreCase("x") && 1 != lowBattery) {
                                    // Once a lowbattery child has set the flag to 1, later x
                                    // elements are skipped, so an x without one cannot reset it to
                                    // 0.
                                    Node extensionNode = childs.item(i);
                                    NodeList xChilds = extensionNode.getChildNodes();
                                    lowBattery = getLowBatteryValue(xChilds);
                                }

                                /*
                                 * Status element with the URL encoded status
                                 * text
                                 */
                                if (childElement.equalsIgnoreCase("status")) {
                                    String statusEncoded = childs.item(i).getTextContent();
                                    String decoded = null;
                                    try {
                                        // Out%20to%20lunch decodes to Out to lunch; text that
                                        // fails to decode, such as a lone % sign, leaves decoded
                                        // null and the raw text is kept.
                                        decoded = URLDecoder.decode(statusEncoded, "utf-8");
                                    } catch (UnsupportedEncodingException e) {
                                        Logger.exception(SOURCE, e);
                                    } catch (Exception e) {
                                        Logger.exception(SOURCE, e);
                                    }
                                    if (decoded != null) {
                                        statusText = decoded;
                                    } else {
                                        statusText = statusEncoded;
                                    }
                                }
                            }
                        }

                        // A stanza with no type of unavailable and no p or show child counts as
                        // AVAILABLE, so vPresence is never null past this point.
                        if (!hasPresenceCase) {
                            vPresence = SytetixPresence.AVAILABLE;
                        }

                        // Until the resolver reports the roster received, the presence is only
                        // buffered; updatePresenceReceivedBeforeRoster writes it later and does
                        // not broadcast it.
                        if (vPresence != null && !XMPPRequestResolver.getInstance().isRosterReceived()) {
                            Logger.debug(SOURCE, "handlePresenceRequest() > presence received but roster wasn't received "
                                    + jid + " | " + type + " | " + SytetixPresence.getShow(vPresence.getPresenceId())
                                    + " | " + lowBattery);
                            presence.add(new TempPresenceStore(jid, vPresence, lowBattery, statusText));
                        } else if (vPresence != null && XMPPRequestResolver.getInstance().isRosterReceived()) {
                            Logger.debug(SOURCE, "handlePresenceRequest() > presence received " + jid + " | " + type
                                    + " | " + SytetixPresence.getShow(vPresence.getPresenceId()) + " | " + lowBattery);
                            try {
                                // The database write comes first; if it throws, the broadcast is
                                // skipped and the error logged.
                                storeSytetixUser(vPresence, lowBattery, statusText, jid);
                                broadcastPresence(vPresence, lowBattery, statusText, jid);
                            } catch (Exception e) {
                                Logger.exception(SOURCE, e);
                            }
                        }
                    }
                } catch (XmppMalformedException e) {
                    Logger.exception(SOURCE, e);
                }
            }
        }
    }

    /**
     * Process C element - show capabilities
     *
     * @param cElement
     * @param jid
     * @param fullJid
     */
    private void processCElement(Node cElement, String jid, String fullJid) {
        // A c element without ver throws NullPointerException here, which handlePresence catches
        // and logs.
        String verificationString = cElement.getAttributes().getNamedItem("ver").getNodeValue();

        SytetixUserCapabilities caps = null;
        SytetixUserCapabilitiesDb dbCapabilities = null;
        Cursor cursorCapabilities = null;
        try {
            // Looks the hash up in the local capabilities table first; cursor and database are
            // closed whether or not a row was read.
            dbCapabilities = SytetixUserCapabilitiesDb.getInstance(SytetixService.getContext()).open();
            cursorCapabilities = dbCapabilities.getCapabilities(verificationString);
            if (cursorCapabilities != null && cursorCapabilities.getCount() > 0) {
                cursorCapabilities.moveToFirst();
                caps = DBUtils.readCapabilities(cursorCapabilities);
            }
        } finally {
            DbUtilHelper.closeCursor(cursorCapabilities);
            DbUtilHelper.closeDb(dbCapabilities);
        }

        // Verification Hash found locally
        if (caps != null) {
            Logger.debug(SOURCE, "Verification hash found " + verificationString);

            // Known hashes are stored on the user row by bare JID without any discovery request.
            updateUserForVerificationHash(jid, verificationString);

        } else if (verificationString.equalsIgnoreCase(SytetixService.getVerificationString())) { // Verification hash same as our
            // one
            Logger.debug(SOURCE, "Verification hash equal our one " + verificationString + " for jid " + jid);

            updateUserForVerificationHash(jid, verificationString);

        } else if (verificationStrings.get(verificationString) == null && jidsWithUnknownCapabilities.get(fullJid) == null) { // Verification
            // hash
            // not
            // yet
            // calculated
            Logger.debug(SOURCE, " Verification string not calculated " + verificationString + ".. send get " + jid);

            // Hash unknown, not resolved, and this full JID not yet waiting: the put below asks
            // fullJid, and if another JID already held the entry for this hash it is replaced and
            // asked again.
            synchronized (lock) {

                tempVerificationStrings.put(verificationString, fullJid);

                jidsWithUnknownCapabilities.put(fullJid, verificationString);

            }
            // Starts a new timer for this hash every time this branch runs, even when one for the
            // same hash already runs.
            handleUnknownCapabilities(verificationString);
        } else if (verificationStrings.get(verificationString) != null) { // Verification hash already calculated

            // If the full JID is already waiting and the hash is still unresolved, no branch
            // matches and nothing is done.
            Logger.debug(SOURCE, " Verification string calculated .." + verificationString + " save it for jid" + jid);

            updateUserForVerificationHash(jid, verificationString);
        }
    }

    /**
     * Returns the value for low_battery
     *
     * @param xChilds
     * @return int
     */
    private int getLowBatteryValue(NodeList xChilds) {
        // Returns 1 as soon as a direct child of the x element has local name lowbattery, else 0;
        // deeper descendants are not searched.
        int xSize = xChilds.getLength();
        for (int j = 0; j < xSize; j++) {
            if ("lowbattery".equalsIgnoreCase(xChilds.item(j).getLocalName())) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Writes presence id, battery flag and status text for the bare JID, closes the database even
     * on failure, then notifies observers of the users content URI so cursors on it reload.
     */
    private void storeSytetixUser(SytetixPresence vPresence, int lowBattery, String statusText, String jid) {
        SytetixUsersDb db = null;
        try {
            db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
            db.updateUser(vPresence.getPresenceId(), lowBattery, statusText, jid);
        } finally {
            DbUtilHelper.closeDb(db);
        }
        // Notify content observers
        SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
    }

    /**
     * Synchronized on the handler because timerList is a plain list; the first run comes 10
     * seconds later, then every 40 seconds, each run retrying or ending the wait for this hash.
     */
    private synchronized void handleUnknownCapabilities(String verificationString) {
        UnknownCapabilitiesTimerTask timerTask = new UnknownCapabilitiesTimerTask(verificationString);
        Timer timer = new Timer();
        // Schedule the capabilities check on every 40 seconds
        timer.scheduleAtFixedRate(timerTask, 10 * 1000, 40 * 1000);
        // save the timer on timer list 
        timerList.add(timer);
    }

    /**
     * Clear all the queues used for managing Unknown Capabilities
     */
    public void clearQueues() {
        // Empties the worker queue and every capability map; timers are only dropped from
        // timerList, and each task cancels itself on its next run because its hash is gone from
        // tempVerificationStrings.
        Logger.trace(SOURCE, ">> PresenceHandler clearQueues()");
        clearPresenceqQueue();
        sytetixPresenceData.clear();
        tempVerificationStrings.clear();
        jidsWithUnknownCapabilities.clear();
        verificationStrings.clear();
        timerList.clear();
        Logger.trace(SOURCE, "<< PresenceHandler clearQueues()");
    }

    /**
     * Clear the queues that those who use for wait until Unknown Capabilities susccess or not
     */
    public void clearUnknownVerificationQueues() {
        // Like the capability part of clearQueues, but keeps verificationStrings so resolved
        // hashes stay known.
        timerList.clear();
        jidsWithUnknownCapabilities.clear();
        tempVerificationStrings.clear();
    }

    /**
     * Marks a hash resolved: drops its pending entry, records it in verificationStrings and stores
     * it on every user waiting with it; a null jid does nothing. The timer task calls this while
     * already holding lock, which Java monitors allow.
     */
    public synchronized void removeVerificationString(String verificationString, String jid) {
        Logger.debug(SOURCE, "removeVerificationString() > verification string: " + verificationString);
        if (jid != null) {
            synchronized (lock) {

                tempVerificationStrings.remove(verificationString);

                // The key alone marks the hash as resolved.
                verificationStrings.put(verificationString, "");

                Iterator<String> it = jidsWithUnknownCapabilities.keySet().iterator();
                while (it.hasNext()) {
                    String fullJid = it.next();
                    if (jidsWithUnknownCapabilities.get(fullJid).equalsIgnoreCase(verificationString)) {
                        it.remove();
                        // Substring match: with jid user@host the waiting user@host/phone is
                        // skipped because the final save below covers it, while other@host/pc is
                        // stored here.
                        if (!fullJid.contains(jid)) {
                            saveUserVerificationHashToDB(fullJid, verificationString);
                        }

                    }
                }
                // The saver cuts any resource, so jid may be bare or full.
                saveUserVerificationHashToDB(jid, verificationString);

            }

        }
    }

    /**
     * Cuts at the last slash, unlike handlePresence, which cuts at the first; e.g. u@h/x/y gives
     * u@h/x, and only a JID with a slash is lowercased.
     */
    private void saveUserVerificationHashToDB(String fullJid, String calculatedHash) {
        String jid;
        if (fullJid.lastIndexOf("/") < 0) {
            jid = fullJid;
        } else {
            jid = fullJid.substring(0, fullJid.lastIndexOf("/")).toLowerCase();
        }

        SytetixUsersDb db = null;
        try {
            db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
            db.updateUserCapsHash(calculatedHash, jid);
        } finally {
            DbUtilHelper.closeDb(db);
        }
        // Notify content observers
        SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
    }

    /**
     * Used when asking one JID failed: drops the pending entry and, if a JID was recorded, asks
     * every other waiting JID with the same hash. Each put sends its own request and replaces the
     * previous one, so the map ends with the last JID iterated.
     */
    public void removeVerificationStringFromTemp(String verificationString) {
        synchronized (lock) {
            String errorJabber = tempVerificationStrings.remove(verificationString);
            if (errorJabber != null) {
                Iterator<String> iterator = jidsWithUnknownCapabilities.keySet().iterator();
                while (iterator.hasNext()) {
                    String jid = iterator.next();
                    String tempverificationString = jidsWithUnknownCapabilities.get(jid);
                    // The JID that just failed is left out so it is not asked again.
                    if (tempverificationString.equalsIgnoreCase(verificationString)
                            && !errorJabber.equalsIgnoreCase(jid)) {
                        tempVerificationStrings.put(tempverificationString, jid);
                    }
                }
            }
        }
    }

    // Store the verification hash for this jid
    private void updateUserForVerificationHash(String jid, String verificationString) {
        SytetixUsersDb db = null;
        try {
            db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
            db.updateUserCapsHash(verificationString, jid);
        } finally {
            DbUtilHelper.closeDb(db);
        }
        // Notify content observers
        SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
    }

    /**
     * Replays buffered presences in arrival order through one open database; a failing row is
     * logged and skipped, the list is cleared afterwards and observers notified once. With nothing
     * buffered it only opens and closes the database.
     */
    public void updatePresenceReceivedBeforeRoster() {
        SytetixUsersDb db = null;
        try {
            db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
            if (presence.size() > 0) {
                for (int i = 0; i < presence.size(); i++) {
                    try {
                        db.updateUser(presence.get(i).sytetixPresence.getPresenceId(), presence.get(i).lowBattery,
                                presence.get(i).statusText, presence.get(i).jid);
                    } catch (Exception e) {
                        Logger.exception(SOURCE, e);
                    }
                }
                presence.clear();
                // Notify content observers
                SytetixService.getContext().getContentResolver()
                        .notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
            }
        } finally {
            DbUtilHelper.closeDb(db);
        }
    }

    /**
     * Debug dump of the three capability maps.
     */
    private void printArrays() {
        for (String tempVerificationString : tempVerificationStrings.keySet()) {
            Logger.debug(SOURCE, "printArrays() > Temp verifications String " + tempVerificationString + " value"
                    + tempVerificationStrings.get(tempVerificationString));
        }
        for (String verificationString : verificationStrings.keySet()) {
            Logger.debug(SOURCE, " verifications String " + verificationString + " value"
                    + verificationStrings.get(verificationString));
        }
        for (String jid : jidsWithUnknownCapabilities.keySet()) {
            Logger.debug(SOURCE, "printArrays() > jid with unknown " + jid + " value"
                    + jidsWithUnknownCapabilities.get(jid));
        }
    }

    /**
     * Broadcasts the user presence
     *
     * @param vPresence
     * @param lowBattery
     * @param statusText
     * @param jid
     */
    private void broadcastPresence(SytetixPresence vPresence, int lowBattery, String statusText, String jid) {
        // Only this application type gets the broadcast; for any other the database write and
        // content notification are all that happens.
        if (SytetixService.getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER) {
            Intent broadcastPresence = new Intent("com.sytetix.library.presenceUpdate");
            broadcastPresence.putExtra("com.sytetix.library.extraPresenceUserId", jid);
            broadcastPresence.putExtra("com.sytetix.library.extraPresenceStatusText", statusText);
            broadcastPresence.putExtra("com.sytetix.library.extraPresenceStateValue", vPresence.getPresenceId());
            broadcastPresence.putExtra("com.sytetix.library.extraLowBattery", lowBattery);
            broadcastPresence.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only receivers holding this permission get the intent.
            SytetixService.getContext().sendBroadcast(broadcastPresence,
                    "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
        }
    }

    /**
     * Presence held back until the roster arrives, read by updatePresenceReceivedBeforeRoster.
     */
    private class TempPresenceStore {

        private String jid;
        private SytetixPresence sytetixPresence;
        private int lowBattery;
        private String statusText;

        public TempPresenceStore(String jid, SytetixPresence vPresence, int lowBattery, String statusText) {
            this.jid = jid;
            this.sytetixPresence = vPresence;
            this.lowBattery = lowBattery;
            this.statusText = statusText;
        }

    }

    // Check for unknown capabilities on every 40 seconds
    private class UnknownCapabilitiesTimerTask extends TimerTask {
        private String verificationString;

        public UnknownCapabilitiesTimerTask(String verificationString) {
            this.verificationString = verificationString;
        }

        /**
         * Each run holds lock for its whole body and takes one of three paths: it cancels itself
         * when the hash has left tempVerificationStrings, re-asks the same JID when nobody is
         * waiting, or moves the request to the first waiting JID with this hash.
         */
        @Override
        public void run() {
            Logger.debug(SOURCE, "handleUnknownCapabilities() > Inside timer task " + verificationString);
            synchronized (lock) {
                // if the verification string still in temp map
                if (tempVerificationStrings.get(verificationString) != null) {

                    if (jidsWithUnknownCapabilities.size() > 0) {
                        // Iterates a copy so the live map can be changed inside the loop without a
                        // ConcurrentModificationException.
                        HashMap<String, String> jidsWithUnknownCapabilitiesTemp = new HashMap<String, String>(
                                jidsWithUnknownCapabilities);
                        Iterator<String> iterator = jidsWithUnknownCapabilitiesTemp.keySet().iterator();
                        while (iterator.hasNext()) {
                            String jid = iterator.next();
                            Logger.debug(SOURCE, "handleUnknownCapabilities() > Go through each jid " + jid
                                    + " and search for verification " + verificationString);
                            if (jidsWithUnknownCapabilitiesTemp.get(jid) != null
                                    && jidsWithUnknownCapabilitiesTemp.get(jid).equalsIgnoreCase(verificationString)) {
                                Logger.debug(SOURCE, "handleUnknownCapabilities() > Remove verification string for jid "
                                        + jid);
                                // If the hash was resolved meanwhile, this JID gets it through
                                // removeVerificationString, which also clears the other JIDs
                                // waiting on it.
                                if (verificationStrings.get(verificationString) != null) {
                                    removeVerificationString(verificationString, jid);
                                } else {
                                    tempVerificationStrings.remove(verificationString);
                                    // The remove returns this same hash, so the entry becomes hash
                                    // to this JID, the JID leaves the waiting map and the put
                                    // sends it a new discovery request; e.g. with user@host/phone
                                    // waiting, this run asks user@host/phone.
                                    tempVerificationStrings.put(jidsWithUnknownCapabilities.remove(jid), jid);
                                }
                                break;
                            } else if (jidsWithUnknownCapabilities.get(jid) == null) {
                                // A key of the copy no longer in the live map cancels this task,
                                // but the loop still goes on to later keys.
                                Logger.debug(SOURCE, "handleUnknownCapabilities() > Cancel timer task");
                                cancel();
                            }
                        }
                    } else {
                        // Nobody waits: removing and putting back the same pair re-sends the
                        // discovery request to the same JID through CustomHashMap.
                        tempVerificationStrings.put(verificationString,
                                tempVerificationStrings.remove(verificationString));
                    }
                } else {
                    // The hash left the pending map through removeVerificationString,
                    // removeVerificationStringFromTemp or a clear, so this task stops.
                    Logger.debug(SOURCE, "handleUnknownCapabilities() > Cancel timer task");
                    cancel();
                }
            }

        }
    }

    // Send get capabilities when a new verificationHash is put on the map
    private class CustomHashMap<K, V> extends HashMap<String, String> {

        private static final long serialVersionUID = 1L;

        /**
         * Every put, including a re-put of an existing pair, submits a discovery request for the
         * key, the hash, to the value, the full JID, through the outer handler's requestManager
         * before storing the entry.
         */
        @Override
        public String put(String key, String value) {
            requestManager.submitRequest(RequestFactory.getDiscoveryRequest(key, value, PresenceHandler.this));
            return super.put(key, value);
        }
    }
}
