/*
 * Plain list row holding title, subtitle and kind label strings, a long named uno, and its number
 * within its day; only numOnDay can change later.
 */
package com.lanvarex.widget;

public class EntryItem implements Item {
    public final String title;
    public final String subtitle;
    public final String kindOf;
    public final long uno;
    public int numOnDay;

    public EntryItem(String title, String subtitle, String kindOf, long uno, int numOnDay) {
        this.title = title;
        this.subtitle = subtitle;
        this.kindOf = kindOf;
        this.uno = uno;
        this.numOnDay = numOnDay;
    }

    @Override
    public boolean isSection() {
        return false;
    }

}
