/*
 * Holds usage figures keyed by String in a TreeMap, along with weekly and monthly averages.
 * getWeekUsages picks the seven greatest keys, in the map's string order, and returns them in
 * ascending order.
 */
package com.lanvitro.remote.classes.immersion;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ImmersionUsage {
    private final TreeMap<String, Integer> usages;
    private final int averageWeek;
    private final int averageMonth;

    public ImmersionUsage(TreeMap<String, Integer> usages, int averageWeek, int averageMonth) {
        this.averageWeek = averageWeek;
        this.averageMonth = averageMonth;
        // The map is stored as given, not copied, so later changes by the caller show up here.
        this.usages = usages;
    }

    public TreeMap<String, Integer> getUsages() {
        return this.usages;
    }

    public int getAverageWeek() {
        return this.averageWeek;
    }

    public int getAverageMonth() {
        return this.averageMonth;
    }

    /**
     * Walks the keys from greatest to least, copying each entry before checking the counter, so
     * counter values 0 to 6 give seven entries. With keys "01" to "10" it returns "04" to "10". A
     * map with fewer than seven entries is copied whole, and an empty one gives an empty map.
     */
    public TreeMap<String, Integer> getWeekUsages() {
        NavigableMap<String, Integer> tempSeven = this.usages.descendingMap();
        // A new TreeMap sorts the copied entries ascending again, so the descending walk does not
        // set the order of the result.
        TreeMap<String, Integer> seven = new TreeMap<>();

        int counter = 0;
        for (Map.Entry<String, Integer> entry : tempSeven.entrySet()) {
            seven.put(entry.getKey(), entry.getValue());
            if (counter >= 6) {
                break;
            }
            counter++;
        }

        return seven;
    }
}
