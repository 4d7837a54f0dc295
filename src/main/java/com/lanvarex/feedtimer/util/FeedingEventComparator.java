/*
 * Orders feeding events by their start times, earliest first, using the natural ordering of the
 * start-time values.
 */
package com.lanvarex.feedtimer.util;

import com.lanvarex.feedtimer.model.FeedingEvent;

import java.util.Comparator;

public class FeedingEventComparator implements Comparator<FeedingEvent> {
    public FeedingEventComparator() {}

    @Override
    public int compare(FeedingEvent feedingEventOne, FeedingEvent feedingEventTwo) {
        return feedingEventOne.getStartTime().compareTo(feedingEventTwo.getStartTime());
    }
}
