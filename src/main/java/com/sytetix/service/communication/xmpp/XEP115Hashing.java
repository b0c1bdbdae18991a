/*
 * Builds an entity-capabilities verification hash from a service-discovery stanza and records
 * which capabilities the discovered client advertises. generateHash and parseCapabilities both
 * walk the child nodes of the stanza's first document child. generateHash sorts identities,
 * features and form fields into one string and returns its Base64 SHA-1. parseCapabilities sets
 * static fields that the getters read afterwards, so every caller shares whatever the last parsed
 * stanza set.
 */
package com.sytetix.service.communication.xmpp;

import android.util.Base64;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.sytetix.library.logging.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XEP115Hashing {
	private static final String SOURCE = XEP115Hashing.class.getSimpleName();
	/**
	 * Static state overwritten by each parseCapabilities call; when several identities carry a
	 * name, the last one wins.
	 */
	private static String clientName;
	private static boolean hasVoiceCapabilities;
	private static boolean hasRestApi;
	private static boolean isP2a;
	private static boolean supportsReceipts;
	private static boolean supportsChatStates;
	private static boolean presencePassThroughSupported;
	
	private XEP115Hashing(){
		//empty constructor
	}
	
	/**
	 * Returns the Base64 SHA-1 of the verification string, the unhashed string if SHA-1 is
	 * unavailable, or null on XmppMalformedException.
	 */
	public static String generateHash(final Stanza disco){
		Logger.trace(SOURCE,">> generateHash()");
		String result = null;
		// TreeSet sorts in natural String order and drops duplicates, so the hash does not depend
		// on child order and repeated entries count once.
		final TreeSet<String> identities = new TreeSet<String>();
		final TreeSet<String> features = new TreeSet<String>();
		final TreeSet<String> formTypes = new TreeSet<String>();
		final TreeMap<String, TreeSet<String>> formData = new TreeMap<String, TreeSet<String>>();
		try{
			final Node queryNode = disco.getDocumentNode().getFirstChild();

			//process identity, feature and form children
			final int length = queryNode.getChildNodes().getLength();
			for (int k=0; k<length; ++k){
				final Node child = queryNode.getChildNodes().item(k);
				if(child.getNodeName().equalsIgnoreCase("identity")){
					final NamedNodeMap attributes = child.getAttributes();
					final String category = attributes.getNamedItem("category").getNodeValue();
					final String type = attributes.getNamedItem("type").getNodeValue();
					String xmlLang = "";
					if(attributes.getNamedItem("xml:lang")!=null){
						xmlLang = attributes.getNamedItem("xml:lang").getNodeValue();
					}
					// Identities must carry category and type; a missing name becomes empty like xml:lang.
					final String name = attributes.getNamedItem("name") != null ?
							attributes.getNamedItem("name").getNodeValue():"";
					// For example, category client, type pc, no xml:lang and name Foo give
					// "client/pc//Foo".
					identities.add(category+"/"+type+"/"+xmlLang+"/"+name);
					Logger.debug(SOURCE, "generateHash() > Identities "+category+"/"+type+"/"+xmlLang+"/"+name);
				}else if(child.getNodeName().equalsIgnoreCase("feature")){
					
					final String var = child.getAttributes().getNamedItem("var") != null ? 
							child.getAttributes().getNamedItem("var").getNodeValue():"";
					// A feature without var adds an empty string, which later contributes a lone
					// "<".
					features.add(var);
				}else if(child.getNodeName().equalsIgnoreCase("x")){
					final NodeList formNamedChilds = child.getChildNodes();
					for (int i =0; i < formNamedChilds.getLength(); ++i){
						final String var = formNamedChilds.item(i).getAttributes().getNamedItem("var").getNodeValue();
						final TreeSet<String> values = new TreeSet<String>();
						for (int y = 0; y < formNamedChilds.item(i).getChildNodes().getLength(); ++y){
							// FORM_TYPE values from every form go into one set; other fields from
							// all forms share one map, so a later field with the same var replaces
							// earlier values.
							if(var.equalsIgnoreCase("FORM_TYPE")){
								formTypes.add(formNamedChilds.item(i).getChildNodes().item(y).getTextContent());
							}else{
								values.add(formNamedChilds.item(i).getChildNodes().item(y).getTextContent());
								Logger.debug(SOURCE, "generateHash() > Value: "+formNamedChilds.item(i).getChildNodes().item(y).getTextContent());
							}
						}
						Logger.debug(SOURCE, "generateHash() > Var: "+var);
						if(!var.equalsIgnoreCase("FORM_TYPE")){
							formData.put(var, values);
						}
					}
				}
			}
			// verification string: sorted identities, features, form types and fields, each followed by '<'
			final StringBuilder sb = new StringBuilder();
			for(String identityName: identities){
				sb.append(identityName);
				sb.append("<");
			}
			for(String agent:features){
				sb.append(agent);
				sb.append("<");
			}
			for(String formTypesElement: formTypes){
				sb.append(formTypesElement);
				sb.append("<");
			}
			// Each field appends its var and then its sorted values, e.g. {a: [x, y]} appends
			// "a<x<y<".
			for (String var:formData.keySet()){
				sb.append(var);
				sb.append("<");
				for(String value : formData.get(var)){
					sb.append(value);
					sb.append("<");
				}
			}
			Logger.debug(SOURCE, "generateHash() > String: "+sb.toString());
			
			try{
				final MessageDigest digest = MessageDigest.getInstance("SHA-1");
				// getBytes uses the platform default charset.
				final byte[] sha1hash = digest.digest(sb.toString().getBytes());
				// NO_WRAP keeps line breaks out of the Base64 output.
				result = Base64.encodeToString(sha1hash, Base64.NO_WRAP);
				result = result.trim();
				Logger.debug(SOURCE, "generateHash() < hash: "+result);
				return result;
			} catch (final NoSuchAlgorithmException e) {
				Logger.exception(SOURCE, e);
			}
			// Reached only when SHA-1 is unavailable, so the caller gets the plain verification
			// string.
			return sb.toString();
		}catch(final XmppMalformedException e){
			Logger.exception(SOURCE, e);
			return (null);
		}
	}

	/**
	 * Resets every field first so nothing carries over; a null stanza leaves all flags false and
	 * clientName null, while an exception partway through keeps whatever was set before it.
	 */
	public static void parseCapabilities(final Stanza disco){
		clientName = null;
		hasVoiceCapabilities = false;
		hasRestApi = false;
		supportsReceipts = false;
		supportsChatStates = false;
		isP2a = false;
		presencePassThroughSupported = false;
		if(disco!=null){
			try{
				final Node queryNode = disco.getDocumentNode().getFirstChild();
				//process identity, form and feature children
				final int length = queryNode.getChildNodes().getLength();
				for (int k=0; k<length; ++k){
					final Node child = queryNode.getChildNodes().item(k);
					if(child.getNodeName().equalsIgnoreCase("identity")){
						final NamedNodeMap attributes = child.getAttributes();
						if(attributes.getNamedItem("name")!=null){
							clientName = attributes.getNamedItem("name").getNodeValue();
						}
					}else if(child.getNodeName().equalsIgnoreCase("x")){
						final NodeList formNamedChilds = child.getChildNodes();
						for (int i =0; i < formNamedChilds.getLength(); ++i){
							final String var = formNamedChilds.item(i).getAttributes().getNamedItem("var").getNodeValue();
							for (int y = 0; y < formNamedChilds.item(i).getChildNodes().getLength(); ++y){
								// Only a voice_capabilities field with a value equal to voip,
								// ignoring case, sets the flag; other values leave it unchanged.
								if(var.equalsIgnoreCase("voice_capabilities")){
									final String value = formNamedChilds.item(i).getChildNodes().item(y).getTextContent();
									if(value.equalsIgnoreCase("voip")){
										hasVoiceCapabilities=true;
									}
								}
							}
						}
					}
					else if(child.getNodeName().equalsIgnoreCase("feature")){
						final String var = child
								.getAttributes()
								.getNamedItem("var")
								.getNodeValue();
						// Prefix match: a feature ending in version/2.0 sets both hasRestApi and
						// isP2a, while one ending in version/2.1 sets only hasRestApi.
						if(var!=null && var.startsWith("http://sytetix.com/version/2.")){
							hasRestApi = true;
						}
						if(var!=null && var.startsWith("http://sytetix.com/version/2.0")){
							isP2a = true;
						} 
						// Prefix match, so any namespace starting with the receipts URN counts.
						if(var!=null && var.startsWith("urn:xmpp:receipts")){
							supportsReceipts=true;
						}
						// Chat states and presence pass-through need an exact match, unlike the
						// prefix checks above.
						if(var!=null && var.equals("http://jabber.org/protocol/chatstates")){
							supportsChatStates=true;
						}
						if(var!=null && var.equals("http://sytetix.com/protocol/presence_passthrough")){
							presencePassThroughSupported=true;
						}
					}
				}
			}catch(final XmppMalformedException e){
				Logger.exception(SOURCE, e);
			}
		}
	}

	/**
	 * These getters return what the most recent parseCapabilities call set, and false or null
	 * before any call.
	 */
	public static String getClientName(){
		return clientName;
	}
	
	public static boolean hasVoiceCapabilities(){
		return hasVoiceCapabilities;
	}
	
	public static boolean isP2A(){
		return isP2a;
	}
	
	public static boolean supportsReceipts(){
		return supportsReceipts;
	}

	public static boolean hasRestAPI() {
		return hasRestApi;
	}

	public static boolean isPresencePassThroughSupported() {
		return presencePassThroughSupported;
	}
	
	public static boolean suportsChatStates() {
		return supportsChatStates;
	}
}
