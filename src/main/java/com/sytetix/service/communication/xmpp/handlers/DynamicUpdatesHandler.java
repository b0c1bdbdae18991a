/*
 * Applies directory updates carried in an IQ. Every url child of a directory element is handled by
 * its type attribute. A unit url collects unit and building names from hierarchy_info children and
 * calls restManager.dynamicUpdateForUnitAndBuilding, and a photo url takes the text of a uri child
 * and calls dynamicUpdateForPhoto. restManager is used without a null check, so it must be set
 * before handle runs; a malformed stanza is logged and ignored.
 */
package com.sytetix.service.communication.xmpp.handlers;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.sytetix.library.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DynamicUpdatesHandler extends AbstractXmppHandler {

    private static final String SOURCE = DynamicUpdatesHandler.class.getSimpleName();

    @Override
    public void handle(Stanza stanza) {

        try {
            NodeList childs = stanza.getDocumentNode().getChildNodes();
            int size = childs.getLength();

            for (int i=0; i<size;i++) {
                String childElement = childs.item(i).getLocalName();
                // equalsIgnoreCase returns false for a null argument, so text nodes, whose local
                // name is null, are skipped without a separate check.
                if("directory".equalsIgnoreCase(childElement)) {
                    NodeList urls = childs.item(i).getChildNodes();
                    for(int j = 0; j<urls.getLength(); j++) {
                        String url = urls.item(j).getLocalName();
                        if("url".equalsIgnoreCase(url)) {
                            NodeList urlChilds = urls.item(j).getChildNodes();
                            // A url element without a type attribute throws a NullPointerException
                            // here, which the catch below does not handle.
                            String type = urls.item(j).getAttributes().getNamedItem("type").getNodeValue();
                            String unit = null;
                            String building = null;
                            // Unit and building each take the name of the last hierarchy_info with
                            // that level, or stay null and are passed on as null; other levels are
                            // ignored.
                            if("unit".equalsIgnoreCase(type)) {
                                for(int k = 0; k < urlChilds.getLength(); k++) {
                                    String  urlChild = urlChilds.item(k).getLocalName();
                                    if("hierarchy_info".equalsIgnoreCase(urlChild)) {
                                        Node level = urlChilds.item(k).getAttributes().getNamedItem("level");
                                        if(level.getNodeValue().equalsIgnoreCase("unit"))
                                            unit = urlChilds.item(k).getAttributes().getNamedItem("name").getNodeValue();
                                        else if (level.getNodeValue().equalsIgnoreCase("building"))
                                            building = urlChilds.item(k).getAttributes().getNamedItem("name").getNodeValue();
                                    }
                                }
                               restManager.dynamicUpdateForUnitAndBuilding(unit, building);
                            }
                            if("photo".equalsIgnoreCase(type)) {
                                String photoUrl = null;
                                for(int k = 0; k < urlChilds.getLength(); k++) {
                                    String  urlChild = urlChilds.item(k).getLocalName();
                                    if("uri".equalsIgnoreCase(urlChild)) {
                                        // getTextContent joins all text beneath uri; with several
                                        // uri children the last one wins, and with none the update
                                        // is sent with null.
                                        photoUrl = urlChilds.item(k).getTextContent();
                                    }
                                }
                                restManager.dynamicUpdateForPhoto(photoUrl);
                            }
                        }
                    }
                }
            }
        } catch (XmppMalformedException e) {
            Logger.exception(SOURCE, e);
        }
    }
}
