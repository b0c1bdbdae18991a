/*
 * Splits SIP address strings by the positions of '<', '>', ':', '@' and ';'. parseSipContact
 * extracts display name, scheme, user and domain from forms like "Name" <sip:user@host>, and both
 * getDisplayedName and getCanonicalSipContact build on it. parseSipUri separately pulls out
 * scheme, domain and port. Results come back in the two holder classes, whose fields keep their
 * defaults ("", "sip", port 5060) when a part isn't found.
 */
package com.sytetix.library.sip;

import android.text.TextUtils;

public class SipUri  {
  
    public static class SipContactInformation {
      public String displayName = "";
      public String userName = "";
      public String domain = "";
      public String scheme = "sip";
      
      @Override
      public String toString() {
        // The display name is put in front, with a space, whenever userName is non-empty, even if
        // the display name itself is empty.
        String buildString = "<" + scheme + ":" + userName + "@" + domain + ">";
        if (!TextUtils.isEmpty(userName)) {
          buildString = displayName + " " + buildString;
        }
        return buildString;
      }
      
    }
    
    public static class SipUriInformation {
        public String domain = "";
        public String scheme = "sip";
        public int port = 5060;
      }
  
    public static SipContactInformation parseSipContact(String sipUri) {
        SipContactInformation parsedInfo = new SipContactInformation();
        
        if (sipUri == null) {
            return null;
        }
        
        int lessSignIndex = sipUri.indexOf('<');
        int biggerSignIndex = sipUri.indexOf('>');
        int firstSign = sipUri.indexOf(':');
        int atSignIndex = sipUri.indexOf('@');
        
        // Domain ends at a port colon, else at the last ';' after '@', else at '>'
        int lastSign = sipUri.lastIndexOf(':');
        if(lastSign <= firstSign) {
          int lastSemicolonIndex = sipUri.lastIndexOf(';');
          if(atSignIndex < lastSemicolonIndex) {
            lastSign = lastSemicolonIndex;
          } else {
            lastSign = biggerSignIndex >= 0 ? biggerSignIndex : sipUri.length();
          }
        }
        
        if (lessSignIndex > 0) {
            parsedInfo.displayName = sipUri.substring(0,lessSignIndex).trim();
            // Any '"' is taken to mean the name is wrapped in quotes, so one character is cut from
            // each end: "Bob Smith" becomes Bob Smith.
            if (parsedInfo.displayName.indexOf('"') != -1) {
              parsedInfo.displayName = parsedInfo.displayName.substring(1,parsedInfo.displayName.length()-1);
            }
        }
        
        // Without a '<' before a '>', the scheme keeps its default value "sip".
        if (lessSignIndex >= 0 && lessSignIndex < biggerSignIndex) {
          parsedInfo.scheme = sipUri.substring(lessSignIndex + 1, firstSign).trim();
        }
        
        // The string needs an '@' after its first ':'. Without an '@', this substring call throws
        // StringIndexOutOfBoundsException.
        parsedInfo.userName = sipUri.substring(firstSign + 1, atSignIndex).trim();
        parsedInfo.domain = sipUri.substring(atSignIndex + 1, (lastSign )).trim();
        
        return parsedInfo;
    }
    
    public static String getDisplayedName(String sipUri) {
      String displayName = sipUri;
      // Fallback order: the parsed display name, then the user name, then the raw input unchanged
      // (which is also what comes back for null).
      SipContactInformation sipInfo = SipUri.parseSipContact(sipUri);
      if (sipInfo == null) {
        return displayName;
      }
      if (!TextUtils.isEmpty(sipInfo.displayName)) {
        displayName = sipInfo.displayName;
      } else if (!TextUtils.isEmpty(sipInfo.userName)) {
        displayName = sipInfo.userName;
      }
      
      return displayName;
    }
    
    public static SipUriInformation parseSipUri(String sipUri) {
      SipUriInformation parsedInfos = new SipUriInformation();
      // Parsing runs only when "sip" is absent or starts the string; in every other case the
      // defaults come back unchanged.
      int  sipIndex = sipUri.indexOf("sip");
      if(sipIndex <= 0) {
        int firstSignIndex = sipUri.indexOf(':');
        int atSignIndex = sipUri.indexOf('@');
        int lastColonIndex = sipUri.lastIndexOf(':');
        
        parsedInfos.scheme = sipUri.substring(0, firstSignIndex);
        if(lastColonIndex > firstSignIndex) {
          parsedInfos.domain = sipUri.substring(atSignIndex + 1, lastColonIndex);
        } else if(atSignIndex > firstSignIndex) {
          parsedInfos.domain = sipUri.substring(atSignIndex + 1);
        }
        
        String port = sipUri.substring(lastColonIndex + 1);
        if(!"".equals(port.trim())) {
          try {
            parsedInfos.port = Integer.parseInt(port.trim());
          } catch(NumberFormatException nfe) {
            // keep the default port
          }
        }
        
      }
      
      return parsedInfos;
      
    }
    
    public static String getCanonicalSipContact(String sipContact) {
        // Reduces a contact to scheme:user@domain, dropping the display name, angle brackets and
        // any ;parameters. A null input makes parseSipContact return null, and the field access
        // below then throws NullPointerException.
        SipContactInformation uriInfo = SipUri.parseSipContact(sipContact);
        return uriInfo.scheme + ":" + uriInfo.userName + "@" + uriInfo.domain;
    }
}
