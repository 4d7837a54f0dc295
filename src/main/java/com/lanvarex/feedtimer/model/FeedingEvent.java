package com.lanvarex.feedtimer.model;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.db.ImportExport;
import com.lanvarex.util.ColorHelper;
import com.lanvarex.util.DateHelper;

import java.util.Date;

/**
 * One feeding. Its start time is the id, kept to the whole second as the export writes it, so
 * that an exported feeding imported back finds its own row.
 */
@DatabaseTable(tableName = "feedingevent")
public class FeedingEvent {

    /**
     * The kinds of feeding. Their labels are R.array.kindOf in this order.
     */
    public enum KindOf {
        UNKNOWN(R.color.kind_unknown),
        LEFT_BREAST(R.color.kind_left),
        RIGHT_BREAST(R.color.kind_right),
        BOTH_BREASTS(R.color.kind_both),
        NUTRITION(R.color.kind_bottle);

        private final int colorId;

        KindOf(int colorId) {
            this.colorId = colorId;
        }

        /**
         * The label shown to the user; needs the static context.
         */
        @Override
        public String toString() {
            return staticContext.getResources().getStringArray(R.array.kindOf)[ordinal()];
        }

        /**
         * Accepts a label or an enum name. Anything else gives UNKNOWN.
         */
        public static KindOf getEnum(String value) {
            for (KindOf kindOf : values()) {
                if (kindOf.name().equals(value) || kindOf.toString().equals(value)) {
                    return kindOf;
                }
            }
            return UNKNOWN;
        }

        public static KindOf getEnumByName(String name) {
            return valueOf(name);
        }

        public static int getColor(KindOf kindOf, Context context) {
            return ColorHelper.getInstance().getColor(context, kindOf.colorId);
        }
    }

    private static Context staticContext;

    @DatabaseField(id = true, columnName = "starttime", dataType = DataType.DATE_LONG)
    private Date startTime;
    @DatabaseField(columnName = "endtime", dataType = DataType.DATE_LONG)
    private Date endTime;
    @DatabaseField(columnName = "kindof")
    private KindOf kindOf;
    @DatabaseField(columnName = "babyname")
    private String babyName;
    @DatabaseField(columnName = "amount")
    private int amount;
    @DatabaseField(columnName = "note")
    private String note;

    /**
     * For ORMLite.
     */
    public FeedingEvent() {
    }

    public FeedingEvent(Context context, String babyName, Date startTime, Date endTime, KindOf kindOf,
                        int amount, String note) {
        if (context != null) {
            setStaticContext(context);
        }
        this.babyName = babyName;
        setStartTime(startTime);
        this.endTime = endTime;
        this.kindOf = kindOf;
        this.amount = amount;
        this.note = note;
    }

    public static void setStaticContext(Context context) {
        staticContext = context;
    }

    public static Context getStaticContext() {
        return staticContext;
    }

    public Date getId() {
        return startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = new Date(startTime.getTime() / 1000 * 1000);
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public KindOf getKindOf() {
        return kindOf;
    }

    public void setKindOf(KindOf kindOf) {
        this.kindOf = kindOf;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Length in ms.
     */
    public long getDuration() {
        return endTime.getTime() - startTime.getTime();
    }

    /**
     * A feeding without an end is still running.
     */
    public boolean isOngoingEvent() {
        return endTime == null;
    }

    /**
     * E.g. "9:00–9:30 AM (30 min)".
     */
    public String createTitle() {
        return DateHelper.getTimeRangeStr(startTime, endTime) + " ("
                + DateHelper.getHumanReadableDuration(staticContext, getDuration(), true).trim() + ")";
    }

    /**
     * Amount and note, or "" when there are neither.
     */
    public String createSubtitle() {
        String subtitle = (amount > 0) ? amount + " ml" : "";
        if (note != null && !note.equals("")) {
            subtitle += (subtitle.equals("") ? "" : ", ") + note;
        }
        return subtitle;
    }

    /**
     * One line of the export, in the order of its header: FEED, baby name, begin, end, kind,
     * amount, note.
     */
    public String toCsvString() {
        ImportExport ie = ImportExport.getInstance();
        return "FEED, " + babyName + ", " + ie.formatDateTime(startTime) + ", "
                + ie.formatDateTime(endTime) + ", " + kindOf.name() + ", " + amount + ", "
                + ie.escapeString(note);
    }

    @Override
    public String toString() {
        return "FeedingEvent[" + startTime + " - " + endTime + ", " + kindOf.name() + ", " + amount
                + ", " + note + "]";
    }
}
