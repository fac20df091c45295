/*
 * Checks the schedule test checkTimer and the seeded contents of a new database. Each test builds
 * its own database on the Robolectric application and inserts schedules as timers with a
 * time-range string, a string of day abbreviations and an active flag; checkTimer then reports
 * whether the current moment passes them.
 */
package mirabex.apps.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
	private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
	/**
	 * Locale.US keeps the abbreviations in the English form used in the dates strings, whatever
	 * the default locale is.
	 */
	private final String today = new SimpleDateFormat("EEE", Locale.US).format(new Date());
	/**
	 * Adds 86400000 ms, one day, to get a day abbreviation that differs from today's.
	 */
	private final String otherDay = new SimpleDateFormat("EEE", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
	// A range that never holds the current time.
	private final String outside = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "12:00 - 23:59" : "00:00 - 11:59";

	/**
	 * Every schedule gets the same task name; only the range, days and active flag vary.
	 */
	private void schedule(String time, String dates, int active) {
		Timer timer = new Timer();
		timer.setNameTask("Task");
		timer.setTime(time);
		timer.setDates(dates);
		timer.setActive(active);
		db.insertTimer(timer);
	}

	@Test
	public void checkTimerIsTrueWithoutActiveSchedule() {
		assertTrue(db.checkTimer());
		schedule(outside, today, 0);
		assertTrue(db.checkTimer());
	}

	@Test
	public void checkTimerIsTrueInsideAnyRangeOfToday() {
		// Ranges are joined by a double underscore; the current time misses the first range and
		// falls in the second.
		schedule(outside + "__00:00 - 23:59", "Mon Tue Wed Thu Fri Sat Sun ", 7);
		assertTrue(db.checkTimer());
	}

	@Test
	public void checkTimerIsFalseOutsideTheRangesOrDaysOfActiveSchedules() {
		schedule(outside, today, 1);
		assertFalse(db.checkTimer());
		// An all-day range on another day also leaves the check false.
		schedule("00:00 - 23:59", otherDay, 1);
		assertFalse(db.checkTimer());
		// an inactive schedule that would hold now does not count
		schedule("00:00 - 23:59", today, 0);
		assertFalse(db.checkTimer());
	}

	@Test
	public void freshDatabaseHoldsTheConfigsAndOneDefaultMessage() {
		// A new database seeds seven configs, the one at index 6 starts at 5, and the
		// delete-message keyword has no config row.
		assertEquals(7, db.getAllConfigs().size());
		assertEquals(5, db.getAllConfigs().get(6).get_value());
		assertNull(db.getConfigByKeyWord(DatabaseHandler.CFG_KW_DELETE_MSG_CHECK));
		Message msg = db.getMessageDefault();
		assertEquals(DatabaseHandler.VALUE_TITLE_SMS_DEFAULT, msg.get_title());
		assertEquals(1, db.getAllMessage().size());
		// Clearing the default flag on the only message leaves no default.
		msg.set_isDefault(0);
		db.updateMessage(msg);
		assertNull(db.getMessageDefault());
		// The default record path is the record's file name followed by a dash and .mp3, inside
		// the mirabex folder.
		assertTrue(db.getNameRecordDefault().getmFilePath().endsWith("/mirabex/" + db.getNameRecordDefault().getmFileName() + "-.mp3"));
	}
}
