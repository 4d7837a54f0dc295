/*
 * Wraps the ORMLite DAO for feeding events behind a process-wide singleton. init must run with a
 * Context before getInstance returns anything but null. Events are keyed by a Date. Range queries
 * select events that overlap a period, by requiring starttime before to and endtime after from.
 * Each DAO call is wrapped so that a SQLException is printed and a default (0 or null) is
 * returned.
 */
package com.lanvarex.feedtimer.db;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.model.FeedingEvent.KindOf;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import trikita.log.Log;

public class DatabaseManager {

	private static DatabaseManager instance;
	private final DatabaseHelper helper;

	/**
	 * Only the first call creates the instance; later Contexts are ignored.
	 */
	public static void init(Context ctx) {
		if (instance == null) {
			instance = new DatabaseManager(ctx);
		}
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	private DatabaseManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	public int addFeedingEvent(FeedingEvent feedingEvent) {
		int result = 0;
		try {
			// Returns the DAO's created-row count, or 0 if the insert fails.
			result = getHelper().getFeedingEventDao().create(feedingEvent);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Looks up by the Date key; a missing row and a failed query both yield null and a warning
	 * log.
	 */
	public FeedingEvent getFeedingEvent(Date id) {
		FeedingEvent result = null;
		try {
			result = getHelper().getFeedingEventDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (result == null) {
			Log.w("DBMGR", "FE IS NULL");
		}

		return result;
	}

	public int updateFeedingEvent(FeedingEvent feedingEvent) {
		int result = 0;
		try {
			result = getHelper().getFeedingEventDao().update(feedingEvent);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * oldStartTime is the key value passed to updateId; returns the affected row count, or 0 on
	 * error.
	 */
	public int updateFeedingEvent(FeedingEvent feedingEvent, Date oldStartTime) {
		int result = 0;
		try {
			result = getHelper().getFeedingEventDao().updateId(feedingEvent, oldStartTime);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public List<FeedingEvent> getAllFeedingEvents() {
		List<FeedingEvent> result = null;
		try {
			result = getHelper().getFeedingEventDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * UNKNOWN when there are no events or the query fails; otherwise the kind of the event with
	 * the latest start time.
	 */
	public KindOf getLastBreast() {
		KindOf breast = KindOf.UNKNOWN;
		FeedingEvent fe = getLastEvent();
		if (fe != null) {
			breast = fe.getKindOf();
		}
		return breast;
	}

	public FeedingEvent getLastEvent() {
		FeedingEvent result = null;
		QueryBuilder<FeedingEvent, Date> queryBuilder = getHelper().getFeedingEventDao().queryBuilder();
		// Descending by start time, so the first row is the most recent feed.
		queryBuilder.orderBy("starttime", false);
		try {
			result = queryBuilder.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public long countByKindOf(KindOf kindOf) {
		QueryBuilder<FeedingEvent, Date> queryBuilder = getHelper().getFeedingEventDao().queryBuilder();
		long result = 0;
		try {
			Where<FeedingEvent, Date> where = queryBuilder.where();
			where.eq("kindof", kindOf);
			result = queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Counts events of this kind overlapping the period: a feed from 09:50 to 10:20 counts for
	 * 10:00 to 11:00, but one that only touches an edge does not, because both comparisons are
	 * strict.
	 */
	public long countByKindOf(KindOf kindOf, Date from, Date to) {
		QueryBuilder<FeedingEvent, Date> queryBuilder = getHelper().getFeedingEventDao().queryBuilder();
		long result = 0;
		try {
			Where<FeedingEvent, Date> where = queryBuilder.where();
			where.eq("kindof", kindOf)
			.and()
			.lt("starttime", to)
			.and()
			.gt("endtime", from);
			result = queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Ongoing events are left out, so only finished feeds add their getDuration values; events
	 * must be non-null.
	 */
	private long sumDurationOfOneKind(KindOf kind, List<FeedingEvent> events) {
		long result = 0;
		for (FeedingEvent fe : events) {
			if (fe.getKindOf() == kind && !fe.isOngoingEvent()) {
				result += fe.getDuration();
			}
		}
		return result;
	}

	public long sumDurationOfOneKind(KindOf kind) {
		return sumDurationOfOneKind(kind, getAllFeedingEvents());
	}

	/**
	 * Filters the overlapping events in memory, so a feed that straddles from or to adds its whole
	 * duration.
	 */
	public long sumDurationOfOneKind(KindOf kind, Date from, Date to) {
		return sumDurationOfOneKind(kind, getEventsBetweenDates(from, to));
	}

	/**
	 * Same overlap rule as countByKindOf; returns null on error, with no ordering requested.
	 */
	public List<FeedingEvent> getEventsBetweenDates(Date from, Date to) {
		List<FeedingEvent> result = null;
		QueryBuilder<FeedingEvent, Date> queryBuilder = getHelper().getFeedingEventDao().queryBuilder();
		try {
			queryBuilder.where().lt("starttime", to)
			.and()
			.gt("endtime", from);

			result = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public Date getMaxEndDate() {
		Date ret = null;

		QueryBuilder<FeedingEvent, Date> queryBuilder = getHelper().getFeedingEventDao().queryBuilder();
		queryBuilder.orderBy("endtime", false);
		try {
			FeedingEvent fe = queryBuilder.queryForFirst();
			// An empty table yields the current time; a SQL error leaves null.
			ret = fe == null ? new Date(System.currentTimeMillis()) : fe.getEndTime();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Earliest start time via ascending order, with the same fallbacks as getMaxEndDate.
	 */
	public Date getMinBeginDate() {
		Date ret = null;

		QueryBuilder<FeedingEvent, Date> queryBuilder = getHelper().getFeedingEventDao().queryBuilder();
		queryBuilder.orderBy("starttime", true);
		try {
			FeedingEvent fe = queryBuilder.queryForFirst();
			ret = fe == null ? new Date(System.currentTimeMillis()) : fe.getStartTime();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int deleteFeedingEvent(FeedingEvent feedingEvent) {
		int result = 0;
		try {
			result = getHelper().getFeedingEventDao().delete(feedingEvent);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
