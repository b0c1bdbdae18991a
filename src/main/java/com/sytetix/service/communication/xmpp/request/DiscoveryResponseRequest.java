/*
 * Builds this client's disco#info result stanza in two ways: as a queued request through
 * prepareRequest, or directly through generateDiscoveryResponse. Both go through the private build
 * method. build reads the application type, the performing-as value and the verification string
 * from SytetixService's static state. It writes the query XML by hand and passes type, id, from
 * and to as separate attributes. The version comes from the constructor for a queued request and
 * from the package manager for the static call.
 */
package com.sytetix.service.communication.xmpp.request;

import android.content.Context;
import android.content.pm.PackageManager;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * This client's own disco#info (XEP-0030): the answer to a peer's capabilities query, also sent
 * to the server once its features are known.
 * <p>
 * The content is what XEP115Hashing reads and hashes: the identity (category client, type phone,
 * the application's name from SytetixService.SYTETIX_IDENTITY_NAMES), the features the client
 * handles (caps, disco#info, receipts, chat states), and a software-information form with the
 * application version and, for a client with calls, the field voice_capabilities = voip. The
 * verification string the client advertises is the hash of this content
 * (SytetixService.loadVerificationHash, from generateDiscoveryResponse), so the answer carries the
 * same content for the same application and version, and peers can check it against the string.
 * </p>
 */
public class DiscoveryResponseRequest extends XMPPRequest {

    private static final String SOURCE = DiscoveryResponseRequest.class.getSimpleName();

    /**
     * Used both as the query's namespace and as one of the advertised features.
     */
    private static final String DISCO_INFO_NAMESPACE = "http://jabber.org/protocol/disco#info";
    /**
     * The node attribute is this value, then '#', then the verification string.
     */
    private static final String CAPS_NODE = "http://code.google.com/p/xmppframework";
    /**
     * Written in this order in every answer, without escaping, since they are constants.
     */
    private static final String[] FEATURES = {
            "http://jabber.org/protocol/caps",
            DISCO_INFO_NAMESPACE,
            "http://jabber.org/protocol/chatstates",
            "urn:xmpp:receipts"
    };

    private final String from;
    private final String to;
    private final String id;
    private final String appVersion;

    /**
     * @param from       this client's jabber id
     * @param to         who gets the answer: the peer that asked, or the server's domain
     * @param id         the id of the query answered, or of the unsolicited answer
     * @param account    the logged in account
     * @param appVersion the application's version name
     */
    public DiscoveryResponseRequest(String from, String to, String id, XmppAccount account, String appVersion) {
        super(ApplicationEvents.CAPABILITIES_SENT);
        this.from = from;
        this.to = to;
        this.id = id;
        this.appVersion = appVersion;
    }

    @Override
    public void prepareRequest() {
        // Fills the inherited stanza field with the answer built from the values given to the
        // constructor.
        stanza = build(from, to, id, appVersion);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    /**
     * An answer gets no reply.
     */
    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        // A reply is only logged; nothing else is done with it.
        Logger.debug(SOURCE, "handleResponse " + stanza.getXml());
    }

    /**
     * The disco#info answer with the installed application's version, as prepareRequest builds
     * it. Empty or null from, to and id are left out.
     */
    public static Stanza generateDiscoveryResponse(String from, String to, String id, XmppAccount account) {
        // Stays empty when the package lookup fails, and software_version is then written empty.
        String appVersion = "";
        try {
            Context context = SytetixService.getContext();
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.exception(SOURCE, e);
        }
        return build(from, to, id, appVersion);
    }

    private static Stanza build(String from, String to, String id, String appVersion) {
        int applicationType = SytetixService.getApplicationType();
        // APPLICATION_SYTETIX_ONE picks name 0 and APPLICATION_SYTETIX_ME picks name 1; any other
        // application type falls back to name 2.
        String identityName = applicationType == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE ? SytetixService.SYTETIX_IDENTITY_NAMES[0]
                : applicationType == SytetixLibraryConstants.APPLICATION_SYTETIX_ME ? SytetixService.SYTETIX_IDENTITY_NAMES[1]
                        : SytetixService.SYTETIX_IDENTITY_NAMES[2];
        // Calls run only for a client performing as 0 (see SytetixLoginStateMachine, DeviceMapRequest).
        boolean voip = SytetixService.isPerformingAs() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE;
        // A null verification string gives a node that ends in a bare '#'.
        String verificationString = SytetixService.getVerificationString();

        // The body is a bare iq element; its attributes are not written into this XML but passed
        // to the Stanza constructor below.
        StringBuilder xml = new StringBuilder("<iq>");
        xml.append("<query xmlns=\"").append(DISCO_INFO_NAMESPACE).append("\" node=\"").append(CAPS_NODE)
                .append("#").append(XMLUtils.xmlEscape(verificationString == null ? "" : verificationString))
                .append("\">");
        // The escaped identity name is also reused as the value of the software field.
        xml.append("<identity category=\"client\" type=\"phone\" name=\"").append(XMLUtils.xmlEscape(identityName))
                .append("\"/>");
        for (String feature : FEATURES) {
            xml.append("<feature var=\"").append(feature).append("\"/>");
        }
        xml.append("<x xmlns=\"jabber:x:data\" type=\"result\">");
        xml.append("<field var=\"FORM_TYPE\" type=\"hidden\"><value>urn:xmpp:dataforms:softwareinfo</value></field>");
        xml.append("<field var=\"software\"><value>").append(XMLUtils.xmlEscape(identityName)).append("</value></field>");
        xml.append("<field var=\"software_version\"><value>")
                .append(XMLUtils.xmlEscape(appVersion == null ? "" : appVersion)).append("</value></field>");
        // The form always has FORM_TYPE, software and software_version; only the voip flag adds a
        // fourth field.
        if (voip) {
            xml.append("<field var=\"voice_capabilities\"><value>voip</value></field>");
        }
        xml.append("</x>");
        xml.append("</query>");
        xml.append("</iq>");

        // Capacity four: type, plus id, from and to when each is present.
        List<Attribute> attributes = new ArrayList<Attribute>(4);
        attributes.add(new Attribute("type", null, "result"));
        // Example: id "q1", from "a@d/r" and an empty to give type="result" id="q1" from="a@d/r",
        // with no to attribute.
        if (id != null && id.length() > 0) {
            attributes.add(new Attribute("id", null, id));
        }
        if (from != null && from.length() > 0) {
            attributes.add(new Attribute("from", null, from));
        }
        if (to != null && to.length() > 0) {
            attributes.add(new Attribute("to", null, to));
        }
        return new Stanza("iq", "", "", xml.toString(), attributes);
    }
}
