package com.sytetix.library.sip;

parcelable MediaState;
