/*
 * Backs an expandable list with one group per day and, under each day, that day's feeding events.
 * The days list and the day-to-events map are held by reference, not copied, so removeChild and
 * addChild change the caller's collections. addChild keeps days in ascending order and each day's
 * events in ascending start time. Every date in days needs an entry in eventsOnDay, because
 * getChild and getChildrenCount dereference it directly. Group and child ids are epoch
 * milliseconds, which is what hasStableIds relies on.
 */
package com.lanvarex.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.util.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import trikita.log.Log;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final String TAG = this.getClass().getSimpleName();
    private List<Date> days;
    private Map<Date, List<FeedingEvent>> eventsOnDay;
    private final Activity context;


    public ExpandableListAdapter(Activity context, List<Date> days,
                                 Map<Date, List<FeedingEvent>> eventsOnDay) {
        this.context = context;
        this.eventsOnDay = eventsOnDay;
        this.days = days;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return eventsOnDay.get(days.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the event's start time in milliseconds, so child ids are unique only while
        // start times are.
        return ((FeedingEvent) getChild(groupPosition, childPosition)).getStartTime().getTime();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View view, ViewGroup parent) {
        final FeedingEvent childElement = (FeedingEvent) getChild(groupPosition, childPosition);
        LayoutInflater inflater = context.getLayoutInflater();
        // Reuses a recycled row when one is given; otherwise it inflates a new row without
        // attaching it to a parent.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_entry, null);
        }

        final TextView textTitleView = (TextView) view.findViewById(R.id.list_item_entry_title);
        final TextView textView = (TextView) view.findViewById(R.id.list_item_entry_summary);
        TextView txtKindOf = (TextView) view.findViewById(R.id.list_item_kindOf);
        TextView txtNumOnDay = (TextView) view.findViewById(R.id.list_item_num_on_day);
        // Stores the bound event on the row so it can be read back from the view later.
        view.setTag(childElement);

        if (textTitleView != null) {
            textTitleView.setText(childElement.createTitle());
        }

        if (textView != null) {
            String subTitle = childElement.createSubtitle();
            Log.v(TAG, childElement.toString() + " -- subTitle:" + subTitle);
            // An empty subtitle hides the line with GONE so the row collapses. VISIBLE is set
            // again in the else branch because a recycled row may have been hidden.
            if (subTitle.equals("")) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(subTitle);
            }
        }

        if (txtKindOf != null) {
            String kindOfStr = childElement.getKindOf().toString();
            txtKindOf.setText(kindOfStr);
            // mutate: rows share the badge's state, and each row needs a colour of its own
            Drawable background = txtKindOf.getBackground().mutate();

            // The kind string is turned back into its enum to look up the badge colour.
            // Backgrounds that are neither shape nor gradient drawables keep their own colour.
            if (background instanceof ShapeDrawable) {
                // cast to 'ShapeDrawable'
                ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                shapeDrawable.getPaint().setColor(FeedingEvent.KindOf.getColor(FeedingEvent.KindOf.getEnum(kindOfStr), context));
            } else if (background instanceof GradientDrawable) {
                // cast to 'GradientDrawable'
                GradientDrawable gradientDrawable = (GradientDrawable) background;
                gradientDrawable.setColor(FeedingEvent.KindOf.getColor(FeedingEvent.KindOf.getEnum(kindOfStr), context));
            }

        }

        if (txtNumOnDay != null) {
            // The number shown counts from 1, so the first event of a day, at childPosition 0,
            // shows 1.
            txtNumOnDay.setText(context.getString(R.string.list_item_num_on_day, childPosition + 1));
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return eventsOnDay.get(days.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return days.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return days.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the day's start in milliseconds.
        return days.get(groupPosition).getTime();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View view, ViewGroup parent) {
        Date dayElement = (Date) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_group, null);
        }

        TextView textView = (TextView) view.findViewById(R.id.list_item_section_text);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(DateHelper.getHumanReadableDate(context, dayElement, null, false));
        Log.v(TAG, "getGroupView(" + groupPosition + ", exp: " + isExpanded + ") :" + textView.getText().toString());
        TextView countView = (TextView) view.findViewById(R.id.count_on_day);
        // The count shows only on collapsed groups, since expanded ones show their children.
        if (!isExpanded) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(context.getString(R.string.childrenCount, getChildrenCount(groupPosition)));
        } else {
            countView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Removes by index from the map's list. When the day becomes empty, its date is dropped from
     * days but its empty list stays in the map, and later group positions shift down by one.
     */
    public void removeChild(int groupPosition, int childPosition) {
        List<FeedingEvent> list = eventsOnDay.get(days.get(groupPosition));
        list.remove(childPosition);
        if (getChildrenCount(groupPosition) == 0) {
            days.remove(groupPosition); // drop the now empty day
        }
    }

    public int[] addChild(FeedingEvent newEvent) {
        List<FeedingEvent> eventList;
        // Normalised to the start of the day so that contains and the map lookup match the stored
        // day keys by equality.
        Date day = DateHelper.startOfDay(newEvent.getStartTime());
        if (!days.contains(day)) {
            // insert new day to appropr pos
            ListIterator<Date> it = days.listIterator(days.size());
            boolean added = false;
            while (!added && it.hasPrevious()) {
                Date el = it.previous();
                if (el.before(day)) {
                    it.next();
                    it.add(day);
                    added = true;
                }
            }
            if (!added) {
                it.add(day);
            }
            // A new day's list enters the map only at the put below.
            eventList = new ArrayList<>();
            Log.d(TAG, "addChild: date " + DateHelper.getHumanReadableDate(context, day, null, false) + " added at pos " + days.indexOf(day));
        } else {
            eventList = eventsOnDay.get(day);
        }
        Log.d(TAG, "addChild: eventList.size=" + eventList.size());
        // An event already in the day's list is not inserted again, and its existing position is
        // returned.
        if (!eventList.contains(newEvent)) {
            // insert new event to appropr pos
            ListIterator<FeedingEvent> it = eventList.listIterator(eventList.size());
            boolean added = false;
            while (!added && it.hasPrevious()) {
                FeedingEvent el = it.previous();
                // Strict before means an event whose start time equals an existing one lands ahead
                // of it. For example, adding B at 10:00 to [A at 10:00] gives [B, A].
                if (el.getStartTime().before(newEvent.getStartTime())) {
                    it.next();
                    it.add(newEvent);
                    added = true;
                }
            }
            if (!added) {
                it.add(newEvent);
            }
            Log.d(TAG, "addChild: event added at pos " + eventList.indexOf(newEvent));
            // For a new day this registers the list. For an existing day it stores the same list
            // again.
            eventsOnDay.put(day, eventList);
        } else {
            Log.d(TAG, "addChild: eventList contained this event!");
        }
        // Returns {group index, child index} of the event after insertion, or of the copy already
        // present.
        return new int[]{days.indexOf(day), eventList.indexOf(newEvent)};
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from timestamps rather than positions, so they survive inserts and removals.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
