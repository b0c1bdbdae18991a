/*
 * Defines five levels, each paired with an int that is stored and sent in place of the enum
 * itself. The numbers must therefore stay unique and keep their order if levels are added.
 */
package com.sytetix.library.logging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Logging levels, from the most verbose (ALL) to the least (ERROR). value() grows with severity:
 * Logger passes a message when its value() is at least that of the threshold. The value is what is
 * stored in the "loggingLevel" preference and what travels in a Parcel; createFromInt turns it
 * back into the level.
 */
public enum Level implements Parcelable {
  ALL(0),
  TRACE(1),
  DEBUG(2),
  INFO(3),
  ERROR(4);

  private final int value;

  Level(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }

  /**
   * Inverse of value(). Values only come from value(), so any other int is an error.
   */
  public static Level createFromInt(int value) {
    // Linear search over the five constants; values() returns a new array on each call.
    for (Level level : values()) {
      if (level.value == value) {
        return level;
      }
    }
    throw new IllegalArgumentException("Unknown logging level value: " + value);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the int travels, so the receiving side needs the same numbering for createFromInt to
    // map it back.
    dest.writeInt(value);
  }

  public static final Parcelable.Creator<Level> CREATOR = new Parcelable.Creator<Level>() {
    @Override
    public Level createFromParcel(Parcel in) {
      // An unknown number makes unparcelling throw IllegalArgumentException rather than yield
      // null.
      return createFromInt(in.readInt());
    }

    @Override
    public Level[] newArray(int size) {
      return new Level[size];
    }
  };
}
