/*
 * Registers this device with the gateway and applies the per-account settings the gateway returns.
 * prepareRequest sends an iq set with a device_map event carrying the device serial, model, push
 * token, app bundle id and push type. handleResponse reads attributes of the reply's result
 * element. When the status is 100 or there is no sid it reports failure to the listener and stores
 * nothing. Otherwise it reports success, writes the settings to preferences and to the account of
 * the connection passed in, may refresh the SIP account, and broadcasts the IVR number.
 */
package com.sytetix.service.communication.xmpp.request;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.utils.ServiceHelper;
import com.sytetix.service.utils.UidUtils;
import com.sytetix.service.utils.SytetixServicePreferences;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceMapRequest extends XMPPRequest {

    private final static String SOURCE = DeviceMapRequest.class.getSimpleName();
    /**
     * Placeholder sent as apns_token when no registration id is supplied.
     */
    private static String APNS_TOKEN = "0000000000000000000000000000000000000000000000000000000000000000";
    private DeviceMapRequest.DeviceMapListener listener;
    private AccountConnection state;
    private ServicePreferencesManager preferencesManager;
    private String registerId;
    private String appBundleId;

    public DeviceMapRequest(DeviceMapRequest.DeviceMapListener listener, AccountConnection state, String registerId, String appBundleId, ServicePreferencesManager preferencesManager) {
        super(ApplicationEvents.DEVICE_MAP_SUCCEDED);
        this.listener = listener;
        this.state = state;
        this.registerId = registerId;
        this.appBundleId = appBundleId;
        // TextUtils.isEmpty covers both null and "", so apns_token is never empty in the stanza.
        if (TextUtils.isEmpty(registerId)) {
            this.registerId = APNS_TOKEN;
        }
        this.preferencesManager = preferencesManager;
        // This logs the constructor argument, so a missing id shows as empty here rather than as
        // the placeholder.
        Logger.debug(SOURCE, "Register id " + registerId);


    }

    @Override
    public void prepareRequest() {
        String push_notification_type;
        // The push type is "gcm" when the service has GCM enabled and "none" otherwise.
        if (SytetixService.isGCMEnabled())
            push_notification_type = "gcm";
        else push_notification_type = "none";

        String xml = "<iq>"
                + "<event xmlns=\"wctpgw:event:device_map\"><device_map device_id=\"" + ServiceHelper.getUniqueSerialNumber() +
                "\" " + "device_name=\"" + Build.MODEL + "\" apns_token=\"" + registerId + "\" app_bundle_id=\"" + appBundleId + "\" push_notification_type=\"" +
                push_notification_type + "\"/></event>"
                + "</iq>";

        List<Attribute> attributes = new ArrayList<Attribute>(3);
        attributes.add(new Attribute("type", null, "set"));
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        // Uses the account of the connection given to the constructor, prefixed with "wctpgw."
        // like the alarm requests.
        attributes.add(new Attribute("to", null, "wctpgw." + state.getAccount().getDomain()));
        stanza = new Stanza("iq", "", "", xml, attributes);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        Logger.trace(SOURCE, ">> getUniqueSerialNumber()");
        // These defaults are what gets stored later when the reply has no result element, lacks an
        // attribute or fails to parse.
        String sid = "";
        String defaultIncomingCallRingtone = "";
        String defaultPriorityTextRingtone = "";
        String defaultTextRingtone = "";
        boolean autoCorrect = false;
        String sipHost = "";
        String sipPort = "";
        String vlfw = "";
        String ivrNumber = "";

        try {
            Node iqChild = stanza.getDocumentNode();
            NodeList childs = iqChild.getChildNodes();

            // Only the first child named result is read; the break stops the scan there.
            for (int i = 0; i < childs.getLength(); i++) {
                if ("result".equalsIgnoreCase(childs.item(i).getLocalName())) {
                    Node resultNode = childs.item(i);

                    Node statusCodeNode = resultNode.getAttributes().getNamedItem("status_code");
                    String statusCode = statusCodeNode == null ? "" : statusCodeNode.getNodeValue();

                    Node sidNode = resultNode.getAttributes().getNamedItem("sid");
                    sid = sidNode == null ? "" : sidNode.getNodeValue();

                    // Failure ends the method before any storage: status_code="100" fails even
                    // with a sid, and status_code="200" passes only when sid is non-empty.
                    if (statusCode.equalsIgnoreCase("100") || TextUtils.isEmpty(sid)) {
                        listener.onDeviceRegisteredFailed();
                        return;
                    }

                    Node defaultIncomingCallRingtoneNode = resultNode.getAttributes().getNamedItem("default_ringtone_incoming_call");
                    defaultIncomingCallRingtone = defaultIncomingCallRingtoneNode == null ? "" : defaultIncomingCallRingtoneNode.getNodeValue();

                    Node defaultPriorityTextRingtoneNode = resultNode.getAttributes().getNamedItem("default_ringtone_priority_text");
                    defaultPriorityTextRingtone = defaultPriorityTextRingtoneNode == null ? "" : defaultPriorityTextRingtoneNode.getNodeValue();

                    Node defaultTextRingtoneNode = resultNode.getAttributes().getNamedItem("default_ringtone_text");
                    defaultTextRingtone = defaultTextRingtoneNode == null ? "" : defaultTextRingtoneNode.getNodeValue();

                    Node autoCorrectNode = resultNode.getAttributes().getNamedItem("default_textfield_autocorrect");
                    // Only "true" in any letter case enables autocorrect; a missing attribute or
                    // any other text gives false.
                    autoCorrect = (autoCorrectNode != null && Boolean.parseBoolean(autoCorrectNode.getNodeValue())) ? true : false;

                    Node sipHostNode = resultNode.getAttributes().getNamedItem("sip_host");
                    sipHost = sipHostNode == null ? "" : sipHostNode.getNodeValue();

                    Node sipPortNode = resultNode.getAttributes().getNamedItem("sip_port");
                    sipPort = sipPortNode == null ? "" : sipPortNode.getNodeValue();

                    Node vlfwNode = resultNode.getAttributes().getNamedItem("vlfw_url");
                    vlfw = vlfwNode == null ? "" : vlfwNode.getNodeValue();

                    Node ivrNode = resultNode.getAttributes().getNamedItem("ivr_number");
                    ivrNumber = ivrNode == null ? "" : ivrNode.getNodeValue();

                    Logger.debug(SOURCE, "getUniqueSerialNumber() > sid: " + sid + " ivr number " + ivrNumber);
                    break;
                }
            }
        } catch (XmppMalformedException e) {
            Logger.exception(SOURCE, e);
        }

        Logger.debug(SOURCE, "getUniqueSerialNumber() > Before on device registered");
        // Reached after a normal parse, and also after a parse exception or when no result element
        // was found.
        listener.onDeviceRegistered();
        Logger.debug(SOURCE, "getUniqueSerialNumber() > Sytetix service is " + SytetixService.getVerificationString());

        preferencesManager.commitString("sessionId", sid);

        // The incoming-call ringtone is written to the shared service preferences, to the account
        // and to preferencesManager.
        SytetixServicePreferences.getSharedPreferences().commitString("com.sytetix.defaultIncomingCallRingtone", defaultIncomingCallRingtone);
        state.getAccount().setDefaultRingtoneCall(defaultIncomingCallRingtone);

        preferencesManager.commitString("default_ringtone_incoming_call", defaultIncomingCallRingtone);

        state.getAccount().setDefaultRingtonePriorityText(defaultPriorityTextRingtone);
        preferencesManager.commitString("default_ringtone_priority_text", defaultPriorityTextRingtone);

        preferencesManager.commitString("default_ringtone_text", defaultTextRingtone);
        state.getAccount().setDefaultRingtoneText(defaultTextRingtone);

        preferencesManager.commitBoolean("key_preferences_auto_correct", autoCorrect);
        preferencesManager.commitString("key_preferences_sip_server", sipHost);
        preferencesManager.commitString("key_preferences_sip_port", sipPort);
        preferencesManager.commitString("key_preferences_vlfw_url", vlfw);
        state.getAccount().setAutoCorrect(autoCorrect);
        state.getAccount().setServer(sipHost);
        state.getAccount().setServerPort(sipPort);
        state.getAccount().setVlfw_url(vlfw);

        // The SIP account is refreshed only when the service runs as APPLICATION_SYTETIX_ONE, and
        // the work is handed to the service executor instead of run inline.
        if (SytetixService.isPerformingAs() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE) {
            SytetixService.sInstance.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    SytetixService.sInstance.getSipManager().setAccount(state.getAccount());
                }
            });
        }

        // The IVR number is broadcast on every successful path, as an empty string when the reply
        // had none.
        Intent intent = new Intent("com.sytetix.library.ivrReceived");
        intent.putExtra("com.sytetix.library.ivrNumber", ivrNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SytetixService.sInstance.sendBroadcast(intent);
        Logger.trace(SOURCE, "<< getUniqueSerialNumber()");
    }

    /**
     * handleResponse calls one of these two per reply: the failure callback on the early return
     * and the success callback otherwise.
     */
    public interface DeviceMapListener {
        public void onDeviceRegistered();

        public void onDeviceRegisteredFailed();
    }
}
