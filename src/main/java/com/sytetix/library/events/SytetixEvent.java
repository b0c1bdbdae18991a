/*
 * Event value passed between processes as a Parcelable, holding an event code, a category derived
 * from it and a long info value. Codes are grouped in blocks of ten thousand, so the category is
 * the code divided by EVENT_BASE_OFFSET. writeToParcel writes a one-character marker before the
 * fields, and CREATOR reads that marker to decide between building a plain SytetixEvent and
 * looking up another class's CREATOR by name.
 */
package com.sytetix.library.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytetix.library.logging.Logger;

/**
 * Parcelable event passed to event observers.
 * The category of an event is derived from its event code; the event code tells more about
 * what happened within that category. An event whose info is 0 is a generic event.
 */
public class SytetixEvent implements Parcelable {

    private static final String SOURCE = SytetixEvent.class.getSimpleName();
    protected static final int EVENT_BASE_OFFSET = 10000;

    public static final int TYPE_UNKNOWN = 0;
    public static final int INFO_GENERIC_EVENT = 0;

    public class Category {
        public static final int UNKNOWN = 0;
        public static final int AUTHENTICATION = 1;
        public static final int UI_FLOW = 2;
        public static final int NUMBER_OF_CATEGORIES = 3;
    }

    protected int mCategory = Category.UNKNOWN;
    protected int mEventCode = TYPE_UNKNOWN;
    protected long mInfo = INFO_GENERIC_EVENT;

    public SytetixEvent(int eventCode, long info) {
        mEventCode = eventCode;
        mInfo = info;
        // Integer division picks the block: 10003 / 10000 = 1, Category.AUTHENTICATION; 20001 /
        // 10000 = 2, Category.UI_FLOW; any code below 10000 gives 0, UNKNOWN.
        mCategory = eventCode / EVENT_BASE_OFFSET;
    }
    public SytetixEvent(Parcel in) {
        // Expects the parcel to be positioned after the class marker, as CREATOR leaves it.
        readFromParcel(in);
    }

    public int getCategory() {
        return mCategory;
    }

    public int getEventCode() {
        return mEventCode;
    }

    public long getInfo() {
        return mInfo;
    }

    /**
     * Resets only the info; code and category stay.
     */
    public void makeGeneric() {
        mInfo = INFO_GENERIC_EVENT;
    }

    public boolean isGeneric() {
        return (mInfo == INFO_GENERIC_EVENT);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // A one-character marker makes CREATOR rebuild this as a plain SytetixEvent, and
        // readFromParcel then reads the three fields in this same order.
        out.writeString("+");
        out.writeInt(mCategory);
        out.writeInt(mEventCode);
        out.writeLong(mInfo);
    }

    public void readFromParcel(Parcel in) {
        mCategory = in.readInt();
        mEventCode = in.readInt();
        mInfo = in.readLong();
    }

    public static final Parcelable.Creator<SytetixEvent> CREATOR = new Parcelable.Creator<SytetixEvent>() {
        public SytetixEvent createFromParcel(Parcel in) {
            Parcelable.Creator<SytetixEvent> creator;
            SytetixEvent event;
            try {
                // a one-character marker denotes a plain SytetixEvent, otherwise it names the subclass
                String cl = in.readString();
                // Any longer string is taken as a class name whose public static CREATOR reads the
                // rest of the parcel.
                if (cl.length() == 1) {
					event = new SytetixEvent(in);
                } else {
                    creator = (Parcelable.Creator<SytetixEvent>)
                            Class.forName(cl).getField("CREATOR").get(null);
                    event = creator.createFromParcel(in);
                }
            } catch(Exception e) {
                Logger.exception(SOURCE, e);
				event = new SytetixEvent(in);
            }
            return event;
        }

        public SytetixEvent[] newArray(int size) {
            return new SytetixEvent[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SytetixEvent)) {
            return false;
        } else {
            SytetixEvent event = (SytetixEvent)o;

            // Two events are equal when code, info and category all match, whatever their runtime
            // class.
            if (event.getEventCode() != this.getEventCode() ||
                    event.getInfo() != this.getInfo() ||
                    event.getCategory() != this.getCategory()) {
                return false;
            }
        }
        return true;
    }
}
