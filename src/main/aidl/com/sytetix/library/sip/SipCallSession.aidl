package com.sytetix.library.sip;

parcelable SipCallSession;
