/*
 * Opens the app's SQLite database through ORMLite, creates the feeding table when the database is
 * first created, and builds the FeedingEvent DAO, keyed by start Date, on first request. onUpgrade
 * runs only when DATABASE_VERSION rises above the stored version, and at present it changes
 * nothing. Both methods turn ORMLite's checked SQLException into an unchecked RuntimeException.
 */
package com.lanvarex.feedtimer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanvarex.feedtimer.model.FeedingEvent;

import java.sql.SQLException;
import java.util.Date;

/**
 * Creates the feeding table and hands out its DAO.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "feedtimer.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * This field is cached by the first getFeedingEventDao call and reused after that. The key is
     * a Date because a feeding's start time is its id.
     */
    private Dao<FeedingEvent, Date> feedingEventDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FeedingEvent.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        // There is only the first version of the schema so far.
    }

    public Dao<FeedingEvent, Date> getFeedingEventDao() {
        if (feedingEventDao == null) {
            try {
                feedingEventDao = getDao(FeedingEvent.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return feedingEventDao;
    }
}
