/*
 * Header row for a date, with its title text formatted once at construction by
 * DateHelper.getDateStr; isSection always reports true.
 */
package com.lanvarex.widget;

import com.lanvarex.util.DateHelper;

import java.util.Date;

public class SectionItem implements Item {
    private final String title;
    public final Date mDate;

    public SectionItem(Date date) {
        this.title = DateHelper.getDateStr(date);
        this.mDate = date;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
