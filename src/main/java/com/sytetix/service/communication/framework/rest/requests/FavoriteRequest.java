/*
 * Base for requests that exchange a user's private data: favorite jids, quick contacts, past
 * custom statuses, a font-size setting and ringtones. One object serves both directions. With
 * sendFavorites true, prepareRequest serializes the given favorites and the service's quick
 * contacts and statuses into a JSON body sent by POST. Otherwise a GET is issued and subclasses
 * pass a successful JSON reply to processFavorites. That method commits ringtone and font-size
 * preferences and builds a Response whose quick contacts also replace the service-wide table;
 * subclasses supply only the URL and the stream parsing.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.beans.CustomStatus;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.rest.listeners.PrivateDataListener;
import com.sytetix.service.communication.framework.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteRequest extends SytetixHttpRequest {
    protected HttpAccount httpAccount;
    protected XmppAccount xmppAccount;
    /**
     * Used only when sending; each entry becomes one element of the "jids" array, in list order.
     */
    private List<String> favorites;
    protected boolean sendFavorites;
    /**
     * Passed into each Response built here so the receiver can read it; this class does nothing
     * else with it.
     */
    private boolean ignoreFavoritesResponse = false;
    private static final String SOURCE = FavoriteRequest.class.getSimpleName();
    /**
     * Obtained from the service in the constructor and serialized by prepareRequest.
     */
    private Hashtable<String, SytetixUser> quickContactsList;
    private List<CustomStatus> customStatusesList;
    protected PrivateDataListener listener;
    protected boolean secure;
    private ServicePreferencesManager preferencesManager;

    public FavoriteRequest(HttpAccount httpAccount, XmppAccount xmppAccount, boolean sendFavorites, List<String> favorites, boolean ignoreFavorites, PrivateDataListener listener, boolean secure) {
        super(ApplicationEvents.FAVORITES_RECEIVED, null);
        this.sendFavorites = sendFavorites;
        this.httpAccount = httpAccount;
        this.xmppAccount = xmppAccount;
        this.favorites = favorites;
        ignoreFavoritesResponse = ignoreFavorites;
        quickContactsList = SytetixService.sInstance.getQuickContacts();
        customStatusesList = SytetixService.sInstance.getCustomStatuses();
        this.listener = listener;
        this.secure = secure;
        preferencesManager = SytetixService.sInstance.getPreferencesManager();
    }

    /**
     * Result of a read: favorite jids, quick contacts and past statuses from one reply, plus
     * whether the font-size preference changed. Its lists start empty and are filled only by
     * createQuickContactsAndFavorites.
     */
    public static class Response extends com.sytetix.service.communication.framework.Response{
        List<String> favoritesJid = new ArrayList<String>();
        ArrayList<SytetixUser> quickContacts = new ArrayList<SytetixUser>();
        List<CustomStatus> customStatusesList = new ArrayList<CustomStatus>();
        boolean ignoreFavoritesResponse = false;
        boolean fontSizeChanged = false;

        public Response(int statusCode, Request request, boolean ignoreFavoritesResponse) {
            super(statusCode, request);
            this.ignoreFavoritesResponse =  ignoreFavoritesResponse;
        }

        /**
         * Fills the lists from the reply arrays and, as a side effect, replaces the service's
         * quick-contact table. Any exception, such as a missing "name" key, is only logged and
         * stops the remaining steps. The Response then keeps whatever was added before the
         * failure, and the service table may stay unchanged.
         */
        public void createQuickContactsAndFavorites(JSONArray jids, JSONArray quickContactsJson, JSONArray customStatusesJsonArray, boolean ignoreFavoritesResponse) {
            try{
                JSONObject obj;
                int size = jids.length();
                int quickContactsSize = quickContactsJson.length();
                // An empty array still resets the service table to an empty one, so quick contacts
                // absent from the reply disappear locally.
                if(quickContactsSize > 0){
                    Hashtable<String, SytetixUser> receivedQuickContacts = new Hashtable<String, SytetixUser>();
                    for(int i = 0; i < quickContactsSize; i++){
                        String displayName = quickContactsJson.getJSONObject(i).get("name").toString();
                        String telNumber = quickContactsJson.getJSONObject(i).get("number").toString();
                        String title = quickContactsJson.getJSONObject(i).get("title").toString();
                        String unit = quickContactsJson.getJSONObject(i).get("unit").toString();

                        // Quick contacts get a jabberId derived from the name, for example
                        // "O'Neil" becomes "O&#44Neil".
                        String jabberId = displayName.replace("'","&#44");

                        // This fallback runs after the jabberId is taken. A contact with no name
                        // therefore gets its phone number as display name but a jabberId built
                        // from the empty name.
                        if (android.text.TextUtils.isEmpty(displayName))
                            displayName = telNumber;

                        // Each quick contact is created with the QC_AVAILABLE presence and flagged
                        // as both quick contact and favorite.
                        SytetixUser sytetixUser = new SytetixUser(jabberId, displayName, "", displayName, displayName, title, unit, "", telNumber, "", 0, SytetixPresence.QC_AVAILABLE.getPresenceId(), 0, 0 ,0);
                        sytetixUser.setCapsHash("");
                        sytetixUser.setIsQuickContact(1);
                        sytetixUser.setIsFavorite(1);
                        quickContacts.add(sytetixUser);
                        // The table is keyed by phone number. Two entries with the same number
                        // leave only the later one in the table, but both stay in the
                        // quickContacts list.
                        receivedQuickContacts.put(sytetixUser.getTelephoneNumber(), sytetixUser);

                        Logger.debug(SOURCE, "Create quick contact "+sytetixUser.getJabberId());
                    }
                    SytetixService.sInstance.setQuickContacts(receivedQuickContacts);
                }else{
                    SytetixService.sInstance.setQuickContacts(new Hashtable<String, SytetixUser>());
                }

                for (int i = 0; i < size; i++) {
                    Logger.debug(SOURCE, "add favorite jid "+jids.getString(i));
                    favoritesJid.add(jids.getString(i));
                }

                // Null when the reply had no "pastStatuses"; the status list then stays empty.
                if(customStatusesJsonArray != null){
                    for(int i=0;i<customStatusesJsonArray.length();i++){
                        obj = customStatusesJsonArray.getJSONObject(i);
                        String statusDate = obj.get("date").toString();
                        String statusText = obj.get("status").toString();
                        customStatusesList.add(new CustomStatus(statusDate, statusText));
                    }
                }

                // Sorts oldest first by the parsed UTC date. A pair where either date fails to
                // parse compares as equal, so those entries keep the order the stable sort gives
                // them.
                Collections.sort(customStatusesList, new Comparator<CustomStatus>() {
                    @Override
                    public int compare(CustomStatus lhs, CustomStatus rhs) {

                        Date lhsDate = DateUtils.generateDateFromUTCString(lhs.getStatusDate());
                        Date rhsDate = DateUtils.generateDateFromUTCString(rhs.getStatusDate());
                        if (lhsDate != null && rhsDate != null)
                            return lhsDate.compareTo(rhsDate);
                        else
                            return 0;
                    }
                });

            }catch(Exception e){
                Logger.exception(SOURCE, e);
            }
        }

        public List<String> getFavoritesJid() {
            return favoritesJid;
        }

        public ArrayList<SytetixUser> getQuickContacts() {
            return quickContacts;
        }

        public List<CustomStatus> getCustomStatusesList() { return customStatusesList; }

        public boolean getIgnoreFavoritesResponse() {
            return ignoreFavoritesResponse;
        }

        public boolean isFontSizeChanged() {
            return fontSizeChanged;
        }

        public void setFontSizeChanged(boolean fontSizeChanged) {
            this.fontSizeChanged = fontSizeChanged;
        }
    }

    @Override
    protected String getRequestMethod() {
        // The same flag decides both the method and whether prepareRequest writes a body.
        if (sendFavorites)
            return "POST";
        else
            return "GET";
    }

    @Override
    public Response parseResponse(byte[] response) {
        //Do nothing
        return null;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public void prepareRequest() throws Exception {

        // Base preparation runs first. The JSON body is added only when sending, so a GET carries
        // no input.
        super.prepareRequest();
        if (sendFavorites) {
            String params = "";
            try {
                // Shape:
                // {"private":{"data":{"jids":[...],"numbers":[...],"quickContacts":[...],
                // "pastStatuses":[...],"settings":{...}},"server":...,"user":jid}}.
                JSONObject mainObject = new JSONObject();
                JSONObject privateObject = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // Never filled, so "numbers" is always sent as an empty array.
                JSONArray telArray = new JSONArray();
                JSONArray quickContacts = new JSONArray();
                JSONArray customStatusesJsonArray = new JSONArray();
                JSONObject reminders = new JSONObject();

                for (int i = 0 ; i < favorites.size() ; i++){
                    jsonArray.put(i, favorites.get(i));
                }

                int i = 0;
                // Quick contacts are written in the Hashtable's iteration order. A null title is
                // sent as "" so the key is always present.
                for (SytetixUser quickContactNumber : quickContactsList.values()) {
                    JSONObject contact = new JSONObject();
                    contact.put("number", quickContactNumber.getTelephoneNumber());
                    contact.put("unit", quickContactNumber.getUnit());
                    contact.put("title", (quickContactNumber.getTitle() == null ) ? "" : quickContactNumber.getTitle());
                    contact.put("name", quickContactNumber.getDisplayName());
                    quickContacts.put(i++, contact);
                }

                i = 0;
                for(CustomStatus customStatus : customStatusesList){
                    JSONObject customStatusJsonObj = new JSONObject();
                    customStatusJsonObj.put("date", customStatus.getStatusDate());
                    customStatusJsonObj.put("status", customStatus.getStatusText());
                    customStatusesJsonArray.put(i++, customStatusJsonObj);
                }

                // Leaves "settings" as an empty object when the stored font size is not a number.
                addRemindersToSend(reminders);

                //Write the private part into the json request object
                mainObject.put("private", privateObject);

                //Write the favorites data part into the private object
                privateObject.put("data", data);

                //Write the jids list into the favorites list object
                data.put("jids", jsonArray);

                //Write the tels list into the favorites list object
                data.put("numbers", telArray);

                //Write the quickContacts list into the favorites list object
                data.put("quickContacts", quickContacts);

                //Write the past custom statuses, which processFavorites reads back
                data.put("pastStatuses", customStatusesJsonArray);

                data.put("settings", reminders);

                //Write the server and user values
                privateObject.put("server", httpAccount.getDomain());
                // "server" uses the passed account's getDomain, not the HTTP domain used to build
                // the URL.
                privateObject.put("user", xmppAccount.getJid());

                params = mainObject.toString();

                Logger.debug(SOURCE, "Favorites are  " + params);

            } catch (JSONException e) {
                // Rethrows unchanged, so a JSON failure aborts preparation before any input is set
                // on the connector.
                throw e;
            }
            // getBytes is called without a charset, so the body uses the platform default
            // encoding.
            getConnector().setInput(params.getBytes());
        }
    }

    /**
     * Expects body.private.data with "jids" and "quickContacts" arrays; if either is missing, a
     * JSONException propagates to the caller. "pastStatuses", "ringtone" and "settings" are
     * optional. Ringtones and font size are committed to preferences before the Response lists are
     * built.
     */
    protected Response processFavorites(JSONObject jsonObject) throws Exception{

        JSONObject dataObject = jsonObject.getJSONObject("body").getJSONObject("private").getJSONObject("data");
        JSONArray jidsArray = dataObject.getJSONArray("jids");
        JSONArray quickContactArray = dataObject.getJSONArray("quickContacts");
        JSONArray customStatusesJsonArray = null;
        if (dataObject.has("pastStatuses")){
            customStatusesJsonArray =  dataObject.getJSONArray("pastStatuses");
        }

        if (dataObject.has("ringtone")) {
            JSONObject preferences = dataObject.getJSONObject("ringtone");
            processRingtones(preferences);
        }
        boolean fontSizeChanged = false;
        // A JSON null "settings" is skipped here, because getJSONObject would reject it.
        if(dataObject.has("settings") && !dataObject.isNull("settings")){
            JSONObject preferences = dataObject.getJSONObject("settings");
            fontSizeChanged = processReminders(preferences);
        }

        // The Response carries status code 0, not the HTTP status from the connector.
        Response quickContactsFavoriteResponse = new Response(0 , this, ignoreFavoritesResponse);
        quickContactsFavoriteResponse.createQuickContactsAndFavorites(jidsArray,quickContactArray, customStatusesJsonArray,ignoreFavoritesResponse);
        quickContactsFavoriteResponse.setFontSizeChanged(fontSizeChanged);
        return quickContactsFavoriteResponse;

    }

	/**
	 * Sends the stored font size as a number. A stored "16" gives "font-size":16, and a missing
	 * value gives 14. A non-numeric value is logged and the key is left out.
	 */
	private void addRemindersToSend(JSONObject reminders) throws JSONException{
		try{
			int fontSizeValue = Integer.parseInt(preferencesManager.getString("font-size", "14"));
			reminders.put("font-size", fontSizeValue);
		}catch (NumberFormatException e){
			Logger.exception(SOURCE, e);
		}
	}
	
	/**
	 * Reads only the "font-size" key and ignores the others. The service converts the reply's
	 * integer to a string, which is compared with the stored string (default ""). On a difference,
	 * the new string is committed and true is returned.
	 */
	private boolean processReminders(JSONObject reminders) throws JSONException{
		boolean fontSizeChanged = false;
		//Process reminder preferences
        Iterator<String> reminderIterator = reminders.keys();
		String oldFontSize = preferencesManager.getString("font-size", "");
        while (reminderIterator.hasNext()) {
            String reminder = reminderIterator.next();
            if("font-size".equals(reminder)){
				if(!oldFontSize.equals(SytetixService.getReminderStringValue(reminders.getInt(reminder), reminder))){
					fontSizeChanged = true;
					preferencesManager.commitString(reminder, SytetixService.getReminderStringValue(reminders.getInt(reminder), reminder));
					break;
				}
			}
        }
		return fontSizeChanged;
	}
    
    /**
     * Commits every key of the "ringtone" object as a preference of the same name, overwriting any
     * earlier value.
     */
    private void processRingtones(JSONObject jsonObject) throws JSONException{
        Iterator<String> ringtonesIterator = jsonObject.keys();
        while (ringtonesIterator.hasNext()) {
            String ringtone = ringtonesIterator.next();
            preferencesManager.commitString(ringtone, jsonObject.getString(ringtone));
        }
    }
}
