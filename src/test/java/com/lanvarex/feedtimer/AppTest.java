/*
 * Base class for the Robolectric UI tests. Each test starts from a state like a new process:
 * reflection nulls the app helpers' static fields before the test. Subclasses seed data through
 * db() and addEvent, start screens with launch or launcherIntent, and drive the UI with clickMenu.
 * idle flushes work queued on the main looper between steps. The default time zone is captured
 * when the test instance is created and restored after each test, so a test that changes it does
 * not leak into the next.
 */
package com.lanvarex.feedtimer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.db.ImportExport;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.util.ThemeManager;
import com.lanvarex.util.ColorHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: fresh app singletons for every test, AsyncTasks run in place, and the ways a user
 * reaches the app (launcher start, menu items by title).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One minute in milliseconds, used to build end times from start times.
     */
    protected static final long MIN = 60 * 1000L;
    private final TimeZone timeZone = TimeZone.getDefault();

    private DatabaseManager db;

    /** Every object static of the app back to null, as a new process has it; the app sets them. */
    @Before
    public void resetApp() throws Exception {
        for (Class<?> c : new Class<?>[] { DatabaseManager.class, ImportExport.class, ThemeManager.class,
                ColorHelper.class, FeedingEvent.class }) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final, reference-typed fields are cleared. Final ones cannot be
                // reassigned this way, and primitives cannot hold null.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Each AsyncTask's background work now runs synchronously when submitted, so its result is
        // ready once the posted callbacks are idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /** The tests' own access to the app's database, apart from the instance the app keeps. */
    protected DatabaseManager db() {
        // The instance is built once per test instance, through reflection on the Context
        // constructor. A reflective failure fails the test as an AssertionError.
        if (db == null) {
            try {
                Constructor<DatabaseManager> constructor = DatabaseManager.class.getDeclaredConstructor(Context.class);
                constructor.setAccessible(true);
                db = constructor.newInstance(RuntimeEnvironment.getApplication());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return db;
    }

    protected FeedingEvent addEvent(long start, long end, FeedingEvent.KindOf kindOf) {
        // A null context leaves FeedingEvent's static context as it is. Amount 0 and an empty note
        // give an empty subtitle. The constructor truncates the start to the whole second, and the
        // returned event carries that truncated start.
        FeedingEvent event = new FeedingEvent(null, "BabyName", new Date(start), new Date(end), kindOf, 0, "");
        db().addFeedingEvent(event);
        return event;
    }

    protected static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity) {
        // setup drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(activity).setup();
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(),
                        "com.lanvarex.feedtimer.activity.MainActivity");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the toolbar's menu item with this title, in a submenu too. */
    protected static void clickMenu(android.app.Activity activity, String title) {
        // Idling first lets a pending menu rebuild finish before the toolbar menu is searched;
        // idling afterwards runs what the item posted.
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (!press(toolbar.getMenu(), title)) {
            throw new AssertionError("no menu item " + title);
        }
        idle();
    }

    private static boolean press(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // getTitle returns a CharSequence, so it is compared as a String. The search is
            // depth-first into submenus, and the first match wins.
            if (title.equals(String.valueOf(item.getTitle()))) {
                // performItemAction needs the MenuBuilder behind the toolbar's menu. It returns
                // whether the item was handled, and false becomes the AssertionError above.
                return ((MenuBuilder) menu).performItemAction(item, 0);
            }
            if (item.hasSubMenu() && press(item.getSubMenu(), title)) {
                return true;
            }
        }
        return false;
    }
}
