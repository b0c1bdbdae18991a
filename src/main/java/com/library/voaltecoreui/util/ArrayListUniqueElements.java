/*
 * Holds selected contacts without duplicates, judged by SelectedItem.equals, and counts them by
 * presence. Every counter splits items into offline and everything else. Some counters filter by
 * unit (ignoring case) or by favorite or search flags, which are stored as 1 or 0 ints.
 */
package com.library.voaltecoreui.util;

import com.library.voaltecoreui.bean.SelectedItem;
import com.sytetix.library.beans.SytetixPresence;

import java.util.ArrayList;

public class ArrayListUniqueElements extends ArrayList<SelectedItem> {
    private static final long serialVersionUID = 16453656453L;

    @Override
    public boolean add(SelectedItem object) {
        // Returns false for an item already present. Only this single-argument add checks for
        // duplicates.
        if (contains(object)) {
            return false;
        }
        return super.add(object);
    }

    /**
     * Replaces an equal element with the given instance and moves it to the end of the list. Does
     * nothing when no equal element is present.
     */
    public void updateElement(SelectedItem object) {
        if (contains(object)) {
            remove(object);
            super.add(object);
        }
    }

    /**
     * Each item's unit must be non-null, because equalsIgnoreCase is called on it.
     */
    public int getOfflineUserNumber(String unit) {
        int rez = 0;

        for (SelectedItem item : this) {
            if (item.getPresence() == SytetixPresence.OFFLINE.getPresenceId() && item.getUnit().equalsIgnoreCase(unit)) {
                rez++;
            }
        }

        return rez;
    }

    public int getOnlineAndBusyUserNumber(String unit) {
        int rez = 0;

        for (SelectedItem item : this) {
            // Online and busy here mean any presence id other than OFFLINE's.
            if (item.getPresence() != SytetixPresence.OFFLINE.getPresenceId() && item.getUnit().equalsIgnoreCase(unit)) {
                rez++;
            }
        }

        return rez;
    }

    public int getOfflineUserNumberByFavorite(boolean favorite) {
        // The boolean is mapped to 1 or 0 to compare with the int favorite field. Example: true
        // matches items whose favorite is 1.
        int favoriteInt = favorite ? 1 : 0;
        int rez = 0;

        for (SelectedItem item : this) {
            if (item.getPresence() == SytetixPresence.OFFLINE.getPresenceId() && item.getFavorite() == favoriteInt) {
                rez++;
            }
        }

        return rez;
    }

    public int getOnlineAndBusyUserNumberByFavorite(boolean favorite) {
        int favoriteInt = favorite ? 1 : 0;
        int rez = 0;

        for (SelectedItem item : this) {
            if (item.getPresence() != SytetixPresence.OFFLINE.getPresenceId() && item.getFavorite() == favoriteInt) {
                rez++;
            }
        }

        return rez;
    }

    public int getOfflineUserNumberBySearch(boolean search) {
        int searchInt = search ? 1 : 0;
        int rez = 0;

        for (SelectedItem item : this) {
            if (item.getPresence() == SytetixPresence.OFFLINE.getPresenceId() && item.getSearch() == searchInt) {
                rez++;
            }
        }

        return rez;
    }

    public int getOnlineAndBusyUserNumberBySearch(boolean search) {
        int searchInt = search ? 1 : 0;
        int rez = 0;

        for (SelectedItem item : this) {
            if (item.getPresence() != SytetixPresence.OFFLINE.getPresenceId() && item.getSearch() == searchInt) {
                rez++;
            }
        }

        return rez;
    }

    /**
     * Counts across the whole list, with no unit or flag filter.
     */
    public int getOfflineUserNumber() {
        int rez = 0;

        for (SelectedItem item : this) {
            if (item.getPresence() == SytetixPresence.OFFLINE.getPresenceId()) {
                rez++;
            }
        }

        return rez;
    }

    public int getOnlineAndBusyUserNumber() {
        int rez = 0;

        for (SelectedItem item : this) {
            if (item.getPresence() != SytetixPresence.OFFLINE.getPresenceId()) {
                rez++;
            }
        }

        return rez;
    }

}
