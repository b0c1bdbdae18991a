/*
 * Holds the display rows of one chat conversation and decides inside add where each incoming
 * message goes. Besides real messages it inserts synthetic rows: timestamp separators, a
 * quick-response row after a received text ending in "?", and transient COMPOSING rows that are
 * dropped when a later state or message arrives. Messages that arrive in time order go to the end.
 * Older ones are placed by a backward scan after the last row with an earlier timestamp. The
 * private finders scan from the end, so each returns the most recent matching row.
 */
package com.library.voaltecoreui.util;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class ArrayListMessages extends ArrayList<SytetixMessage> {

    private static final long serialVersionUID = 1236545632256545656L;

    public ArrayListMessages() {
        super();
    }

    public ArrayListMessages(Collection<? extends SytetixMessage> collection) {
        super(collection);
    }

    /**
     * Returns true when a row was appended or inserted. Returns false for a duplicate, for a
     * repeated presence status, and for some chat-state-only messages.
     */
    @Override
    public boolean add(SytetixMessage addedMessage) {
        boolean added = false;
        if (size() > 0) {
            SytetixMessage lastMessage = this.get(size() - 1);

            SytetixMessage.ChatState chatState = addedMessage.getState();
            if (chatState != null) {
                if (chatState.equals(SytetixMessage.ChatState.COMPOSING)) {
                    return super.add(addedMessage);

                } else if (chatState.equals(SytetixMessage.ChatState.PAUSED) || chatState.equals(SytetixMessage.ChatState.ACTIVE)) {
                    // PAUSED and ACTIVE rows are never stored. They only clear a trailing
                    // COMPOSING row, and the result is true when nothing was removed. Other
                    // non-null states carry on below like ordinary messages.
                    return !removeMessageForState(lastMessage, SytetixMessage.ChatState.COMPOSING);
                }
            }

            // Duplicates are found through SytetixMessage.equals. The result is false either way,
            // and only encryption state 1 swaps the stored instance.
            if (contains(addedMessage)) {
                // if the list already contains the message and it arrives with encryption state 1, replace the old one in list
                if (addedMessage.getEncryptionState() == 1) {
                    int index = this.indexOf(addedMessage);
                    // Removing and reinserting at the same index keeps the message in its place in
                    // the conversation.
                    this.remove(index);
                    this.add(index, addedMessage);
                }
                added = false;

            } else if (addedMessage.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED) {
                removeMessageForState(lastMessage, SytetixMessage.ChatState.COMPOSING);

                // check if last received presence is still the same presence status
                SytetixMessage lastPresenceReceivedMessage = getLastPresenceReceivedMessage();
                // Two presence rows count as the same status when the last space-separated word of
                // their contents matches, ignoring case.
                if (lastPresenceReceivedMessage != null && isSamePresenceStatus(lastPresenceReceivedMessage.getContent(), addedMessage.getContent())) {

                    added = false; // do not display the same presence status

                } else {
                    // if the previous text massage, has more than ( x > 1 ) minute(s) difference, we must put a date between them.
                    if (addedMessage.getMessageTimeStamp().getTime() - lastMessage.getMessageTimeStamp().getTime() > 1000 * 60) {
                        addTimestamp(addedMessage.getMessageTimeStamp());
                    }

                    added = super.add(addedMessage);
                }

            } else {

                // Only the newest quick-response row is removed, and this happens before the new
                // message is placed.
                removeQuickResponseMessage();

                /*
                 * if the recieved message is the last in the conversation list.
                 */

                if ((lastMessage.getOutbound() != SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP) && (lastMessage.getMessageTimeStamp().before(addedMessage.getMessageTimeStamp())
                        || lastMessage.getMessageTimeStamp().equals(addedMessage.getMessageTimeStamp()))) {


                    /*
                     * compare with the last received text message when there is one, otherwise with the last item in the list.
                     */

                    SytetixMessage lastMessageAux;
                    // The reference row is the newest row with no chat state and content not equal
                    // to "". It is not limited to received messages.
                    if (getLastReceivedTextMessage() != null) {
                        lastMessageAux = getLastReceivedTextMessage();
                    } else {
                        lastMessageAux = lastMessage;
                    }

                    // A separator is appended when more than 60000 ms have passed since the
                    // reference row, or when the list has no separator yet.
                    if ((addedMessage.getMessageTimeStamp().getTime() - lastMessageAux.getMessageTimeStamp().getTime()) > 1000 * 60
                            || getLastTimestampMessage() == null) {
                        addTimestamp(addedMessage.getMessageTimeStamp());
                    }
                    removeMessageForState(lastMessage, SytetixMessage.ChatState.COMPOSING);

                    if (addedMessage.getContent() != null && addedMessage.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED && addedMessage.getContent().endsWith("?")) {
                        super.add(addedMessage);
                        added = super.add(createQuickResponseMessage());
                    } else if (addedMessage.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_SENT && lastMessage.getState() != null && lastMessage.getState()
                            == SytetixMessage.ChatState.COMPOSING) {
                        // The trailing COMPOSING row was just removed above. Re-appending it after
                        // the sent message keeps the typing indicator at the bottom.
                        super.add(addedMessage);
                        added = super.add(lastMessage); //composing message
                    } else {
                        added = super.add(addedMessage);
                    }

                } else {
                    // This is the out-of-order path: the message is older than the last row, or
                    // the last row is a separator.
                    boolean addedTemp = true;
                    boolean addQuickResponse = true;

                    // A null content leaves addQuickResponse true. Only non-null content not
                    // ending in "?" turns it off.
                    if (addedMessage.getContent() != null && !addedMessage.getContent().endsWith("?")) {
                        addQuickResponse = false;
                    }

                    // We need to search for the first message before the one that we have added.
                    for (int i = this.size() - 1; i > 0; i--) {
                        SytetixMessage currentMessage = this.get(i);

                        if (currentMessage.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP) {
                            addQuickResponse = false;

                        } else {
                            if (currentMessage.getOutbound() != SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED
                                    && !currentMessage.getMessageTimeStamp().before(addedMessage.getMessageTimeStamp())) {
                                addQuickResponse = false;
                            }
                            // The message is inserted right after the first earlier row found.
                            // Example: a row at i = 4 at 09:00 and a new message at 09:05 give a
                            // separator at 5 and the message at 6, because position becomes 2.
                            if (currentMessage.getMessageTimeStamp().before(addedMessage.getMessageTimeStamp())) {
                                int position = 1;

                                // if the previous text massage, has more than ( x > 1 ) minute(s) difference, we must put a date between them.
                                if (addedMessage.getMessageTimeStamp().getTime() - currentMessage.getMessageTimeStamp().getTime() > 1000 * 60) {
                                    addTimestamp(i + position, addedMessage.getMessageTimeStamp());
                                    position = 2;
                                }

                                super.add(i + position, addedMessage);
                                if (addQuickResponse) {
                                    super.add(i + position + 1, createQuickResponseMessage());
                                }
                                return true;
                            }
                        }
                    }
                    // When no earlier row is found, a separator goes to index 0 and the message to
                    // index 1. Any quick response is appended at the end of the list, not next to
                    // the message.
                    if (addedTemp) {
                        addTimestamp(0, addedMessage.getMessageTimeStamp());
                        super.add(1, addedMessage);
                        if (addQuickResponse) {
                            super.add(createQuickResponseMessage());
                        }
                        return true;
                    }
                }
            }

        } else {

            // On an empty list, ACTIVE, PAUSED and GONE are rejected. A message with any other
            // state is added without a separator, and a stateless message gets a leading
            // separator.
            SytetixMessage.ChatState chatState = addedMessage.getState();
            if (chatState != null && (chatState.equals(SytetixMessage.ChatState.ACTIVE) || chatState.equals(SytetixMessage.ChatState.PAUSED) || chatState.equals
                    (SytetixMessage.ChatState.GONE))) {
                return false;
            } else {
                if (addedMessage.getState() == null) {
                    addTimestamp(addedMessage.getMessageTimeStamp());
                }

                if (addedMessage.getContent() != null && addedMessage.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED && addedMessage.getContent()
                        .endsWith("?")) {
                    super.add(addedMessage);
                    added = super.add(createQuickResponseMessage());
                } else {
                    added = super.add(addedMessage);
                }
            }

        }
        return added;
    }

    /**
     * Removal goes through remove(Object), so it uses equality, and it happens only when the row's
     * state equals the given state. A null state always gives false.
     */
    private boolean removeMessageForState(SytetixMessage message, SytetixMessage.ChatState state) {
        boolean removed = false;
        if (message.getState() != null) {
            if (message.getState() == state) {
                removed = remove(message);
            } else {
                removed = false;
            }
        }
        return removed;
    }

    /**
     * Both contents must be non-null and contain a space. Each substring keeps its leading space,
     * so " Online" and " ONLINE" compare equal.
     */
    private boolean isSamePresenceStatus(String firstMessage, String secondMessage) {
        firstMessage = firstMessage.trim();
        secondMessage = secondMessage.trim();

        String timeStamp = firstMessage.substring(firstMessage.lastIndexOf(' '), firstMessage.length());
        String newTimeStamp = secondMessage.substring(secondMessage.lastIndexOf(' '), secondMessage.length());

        return timeStamp.equalsIgnoreCase(newTimeStamp);
    }

    private SytetixMessage getLastReceivedTextMessage() {
        for (int i = this.size() - 1; i >= 0; i--) {
            SytetixMessage msg = this.get(i);
            if (msg.getState() == null && !"".equals(msg.getContent())) {
                return this.get(i);
            }
        }
        return null;
    }

    private SytetixMessage getLastTimestampMessage() {
        for (int i = this.size() - 1; i >= 0; i--) {
            SytetixMessage msg = this.get(i);
            if (msg.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP) {
                return this.get(i);
            }
        }
        return null;
    }

    private SytetixMessage getLastPresenceReceivedMessage() {
        for (int i = this.size() - 1; i >= 0; i--) {
            SytetixMessage msg = this.get(i);
            if (msg.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED) {
                return this.get(i);
            }
        }
        return null;
    }

    /**
     * This plain delegation is what the in-place replacement inside add(SytetixMessage) calls. The
     * synthetic-row helpers call super.add directly, so they bypass that placement logic.
     */
    @Override
    public void add(int index, SytetixMessage object) {
        super.add(index, object);
    }

    /**
     * Create a custom message that shows the given timestamp
     */
    private void addTimestamp(Date timestamp) {
        SytetixMessage timeStamp = new SytetixMessage();
        timeStamp.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP);
        timeStamp.setContent(Helper.getMediumDateAndTimeFormatted(SytetixCoreApp.getInstance(),  timestamp));

        // Appended at the end, so callers must call this before adding the message the separator
        // introduces.
        super.add(timeStamp);
    }

    /**
     * Create a custom message that shows the given timestamp
     */
    private void addTimestamp(int index, Date timestamp) {
        SytetixMessage timeStamp = new SytetixMessage();
        timeStamp.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP);
        timeStamp.setContent(Helper.getMediumDateAndTimeFormatted(SytetixCoreApp.getInstance(), timestamp));

        // The index must be within 0..size(), as for ArrayList.add(int, E).
        super.add(index, timeStamp);
    }

    /**
     * add a quick response message if the last non-presence message is a question
     */
    public void addQuickResponseMessage() {
        // Presence rows are skipped, and the loop stops at the first other row whatever its type.
        // A received row must have non-null content here.
        for (int i = this.size() - 1; i >= 0; i--) {
            SytetixMessage message = this.get(i);
            int messageType = message.getOutbound();

            if (messageType == SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED) {
                continue;
            } else {
                if (messageType == SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED && message.getContent().endsWith("?")) {
                    super.add(createQuickResponseMessage());
                }
            }
            break;
        }
    }

    /**
     * The row is stamped with the device's current date, not with the question's time.
     */
    public SytetixMessage createQuickResponseMessage() {
        SytetixMessage messageQuickResponse = new SytetixMessage();
        messageQuickResponse.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_QUICK_RESPONCE_RECEIVED);
        messageQuickResponse.setMessageTimeStamp(SytetixCoreApp.getDeviceCurrentDate());

        return messageQuickResponse;
    }

    /**
     * Removes at most one row, the newest quick response.
     */
    public void removeQuickResponseMessage() {
        for (int i = this.size() - 1; i >= 0; i--) {
            SytetixMessage message = this.get(i);
            int messageType = message.getOutbound();

            if (messageType == SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_QUICK_RESPONCE_RECEIVED) {
                this.remove(i);
                break;
            }
        }
    }

    /**
     * Removes only the newest received row in the COMPOSING state.
     */
    public void removeChatStateMessage() {
        for (int i = this.size() - 1; i >= 0; i--) {
            SytetixMessage message = this.get(i);
            int messageType = message.getOutbound();
            SytetixMessage.ChatState state = message.getState();

            if (messageType == SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED && state != null && state.equals(SytetixMessage.ChatState.COMPOSING)) {
                this.remove(i);
                break;
            }
        }
    }

    /**
     * True only when the newest non-presence row is a quick response. Presence rows after it are
     * ignored.
     */
    public boolean needRemoveQuickResponseMessage() {
        boolean needRemove = false;

        for (int i = this.size() - 1; i >= 0; i--) {
            SytetixMessage message = this.get(i);
            int messageType = message.getOutbound();

            if (messageType == SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED) {
                continue;
            } else {
                if (messageType == SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_QUICK_RESPONCE_RECEIVED) {
                    needRemove = true;
                }
            }
            break;
        }
        return needRemove;
    }

    /**
     * Only the last row is checked, so a COMPOSING row deeper in the list stays.
     */
    public void removeComposingStates() {
        if (this.size() > 0) {
            removeMessageForState(this.get(this.size() - 1), SytetixMessage.ChatState.COMPOSING);
        }
    }

}
