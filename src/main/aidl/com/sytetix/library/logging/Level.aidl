package com.sytetix.library.logging;

parcelable Level;
