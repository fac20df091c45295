/*
 * Keeps all of the app's state in one SQLite database, which onCreate creates and seeds once:
 * seven configs, the default reply message and the path of the default greeting. The readers share
 * one pattern: query ordered by id, copy each cursor row into a model object, then close the
 * cursor. A lookup for a single row takes the first list entry or returns null. Updates and
 * deletes match by id, with two exceptions: record_default has one row and is updated without a
 * filter, and contacts has no id, so rows are matched by number and type. checkTimer turns the
 * stored schedules and the clock into a yes or no.
 */
package mirabex.apps.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mirabex.apps.autoanswerphonecallpro.PhoneReceiver;

/**
 * The app's one database: configs, reply messages, the default recording, schedules and the list
 * contacts. Each method opens the database itself, so the handler still works after close().
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * onUpgrade does nothing, so raising this number would keep the old tables unchanged.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "autoAnswerManager";

	private static final String TABLE_CONFIGS = "configs";
	private static final String TABLE_MESSAGES = "messages";
	private static final String TABLE_RECORD_DEFAULT = "record_default";
	private static final String TABLE_TIMERS = "timers";
	private static final String TABLE_CONTACTS = "contacts";

	/**
	 * The order of these columns fixes the cursor indices 0, 1, 2 used in readConfigs; the same
	 * holds for the other arrays and their readers.
	 */
	private static final String[] CONFIG_COLUMNS = { "id", "value", "keyword" };
	private static final String[] MESSAGE_COLUMNS = { "id", "title", "content", "is_default" };
	private static final String[] TIMER_COLUMNS = { "id", "name", "time", "dates", "active", "repeat" };

	/**
	 * Not seeded in onCreate, so getConfigByKeyWord returns null for it until MainActivity inserts
	 * it.
	 */
	public static final String CFG_KW_DELETE_MSG_CHECK = "delete_msg_check";
	public static final String VALUE_TITLE_SMS_DEFAULT = "Sms Default";
	public static final String VALUE_CONTENT_SMS_DEFAULT = "I am busy right now, I will call you back later.";
	/**
	 * Used to name the greeting file "Greeting-.mp3".
	 */
	private static final String NAME_RECORD_DEFAULT = "Greeting";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE configs (id INTEGER PRIMARY KEY AUTOINCREMENT, value INTEGER, keyword TEXT)");
		db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, is_default INTEGER)");
		db.execSQL("CREATE TABLE record_default (file_name TEXT, file_path TEXT)");
		db.execSQL("CREATE TABLE timers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time TEXT, dates TEXT, active INTEGER, repeat INTEGER)");
		db.execSQL("CREATE TABLE contacts (name TEXT, phone_number TEXT, contact_id TEXT, type INTEGER)");

		// PhoneReceiver reads these by position: 0 enabled, 1 answer mode (1 answer, 0 reply by
		// SMS), 4 list type, 5 record voice, 6 delay in seconds. Nothing reads 2 and 3.
		String[] keywords = { "enabled", "answer_mode", "config_2", "config_3", "list_type", "record_voice", "delay_time" };
		// Paired with keywords by index: enabled 1, answer_mode 1, list_type 0, record_voice 1,
		// delay_time 5.
		int[] values = { 1, 1, 0, 0, 0, 1, 5 };
		// On a fresh table AUTOINCREMENT gives these rows ids 1 to 7 in this order. That is why
		// positions 0 to 6 of getAllConfigs line up with the keywords.
		for (int i = 0; i < keywords.length; i++) {
			db.insert(TABLE_CONFIGS, null, configValues(new Config(-1, values[i], keywords[i])));
		}

		Message msg = new Message();
		msg.set_title(VALUE_TITLE_SMS_DEFAULT);
		msg.set_content(VALUE_CONTENT_SMS_DEFAULT);
		// The seeded message is the only message and the default, so a default exists from the
		// first start.
		msg.set_isDefault(1);
		db.insert(TABLE_MESSAGES, null, messageValues(msg));

		// The path is fixed at creation time from the external storage directory at that moment.
		File record = new File(new File(Environment.getExternalStorageDirectory(), PhoneReceiver.FILE_DIRECTORY),
				NAME_RECORD_DEFAULT + "-.mp3");
		db.insert(TABLE_RECORD_DEFAULT, null, recordValues(NAME_RECORD_DEFAULT, record.getPath()));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is only one version of the database.
	}

	/**
	 * Wraps one value as a selection argument, for example 1 becomes {"1"}.
	 */
	private static String[] args(Object value) {
		return new String[] { String.valueOf(value) };
	}

	private static ContentValues configValues(Config cfg) {
		// The id is left out, so an insert takes a fresh AUTOINCREMENT id and an update never
		// changes the id. The -1 given to new Configs is never stored.
		ContentValues values = new ContentValues();
		values.put("value", cfg.get_value());
		values.put("keyword", cfg.get_keyword());
		return values;
	}

	private List<Config> readConfigs(String selection, String[] selectionArgs) {
		List<Config> list = new ArrayList<Config>();
		// getWritableDatabase opens the database on each call and creates it the first time, which
		// runs onCreate.
		Cursor c = getWritableDatabase().query(TABLE_CONFIGS, CONFIG_COLUMNS, selection, selectionArgs, null, null, "id");
		while (c.moveToNext()) {
			list.add(new Config(c.getInt(0), c.getInt(1), c.getString(2)));
		}
		c.close();
		return list;
	}

	public List<Config> getAllConfigs() {
		return readConfigs(null, null);
	}

	public Config getConfigByKeyWord(String keyword) {
		List<Config> list = readConfigs("keyword = ?", args(keyword));
		// If a keyword appears twice, the row with the lowest id wins.
		return list.isEmpty() ? null : list.get(0);
	}

	public long insertConfig(Config cfg) {
		return getWritableDatabase().insert(TABLE_CONFIGS, null, configValues(cfg));
	}

	public void updateConfig(Config cfg) {
		// Matches by id, so a Config still holding -1 updates no row.
		getWritableDatabase().update(TABLE_CONFIGS, configValues(cfg), "id = ?", args(cfg.get_id()));
	}

	private static ContentValues messageValues(Message msg) {
		ContentValues values = new ContentValues();
		values.put("title", msg.get_title());
		values.put("content", msg.get_content());
		values.put("is_default", msg.get_isDefault());
		return values;
	}

	private List<Message> readMessages(String selection, String[] selectionArgs) {
		List<Message> list = new ArrayList<Message>();
		Cursor c = getWritableDatabase().query(TABLE_MESSAGES, MESSAGE_COLUMNS, selection, selectionArgs, null, null, "id");
		while (c.moveToNext()) {
			Message msg = new Message();
			msg.set_id(c.getInt(0));
			msg.set_title(c.getString(1));
			msg.set_content(c.getString(2));
			msg.set_isDefault(c.getInt(3));
			list.add(msg);
		}
		c.close();
		return list;
	}

	public List<Message> getAllMessage() {
		return readMessages(null, null);
	}

	/**
	 * The message with is_default 1, or null when there is none.
	 */
	public Message getMessageDefault() {
		// If several rows have is_default 1, the one with the lowest id is returned.
		List<Message> list = readMessages("is_default = ?", args(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public long insertMessage(Message msg) {
		return getWritableDatabase().insert(TABLE_MESSAGES, null, messageValues(msg));
	}

	public void updateMessage(Message msg) {
		// Only this row changes; is_default in other rows stays as stored.
		getWritableDatabase().update(TABLE_MESSAGES, messageValues(msg), "id = ?", args(msg.get_id()));
	}

	public void deleteMessage(Message msg) {
		getWritableDatabase().delete(TABLE_MESSAGES, "id = ?", args(msg.get_id()));
	}

	private static ContentValues recordValues(String name, String path) {
		ContentValues values = new ContentValues();
		values.put("file_name", name);
		values.put("file_path", path);
		return values;
	}

	public RowRecord getNameRecordDefault() {
		Cursor c = getWritableDatabase().query(TABLE_RECORD_DEFAULT, new String[] { "file_name", "file_path" },
				null, null, null, null, null);
		// An empty table gives null instead of a record.
		RowRecord record = c.moveToFirst() ? new RowRecord(c.getString(0), c.getString(1)) : null;
		c.close();
		return record;
	}

	public void updateNameRecordDefault(String name, String path) {
		// With no where clause every row is rewritten; onCreate seeds exactly one.
		getWritableDatabase().update(TABLE_RECORD_DEFAULT, recordValues(name, path), null, null);
	}

	public List<Contact> getContactsByType(int type) {
		List<Contact> list = new ArrayList<Contact>();
		Cursor c = getWritableDatabase().query(TABLE_CONTACTS, new String[] { "name", "phone_number", "contact_id" },
				"type = ?", args(type), null, null, null);
		while (c.moveToNext()) {
			// The type is taken from the argument, since it was the filter.
			list.add(new Contact(c.getString(0), c.getString(1), c.getString(2), type));
		}
		c.close();
		return list;
	}

	/**
	 * Puts a number on the list of its type; MainActivity gives no contact id.
	 */
	public long insertContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put("name", contact.get_name());
		values.put("phone_number", contact.get_phone_number());
		// contact_id is not written and stays null in the row.
		values.put("type", contact.get_type());
		return getWritableDatabase().insert(TABLE_CONTACTS, null, values);
	}

	public void deleteContact(Contact contact) {
		// Deletes every row with this number on this list, including duplicates.
		getWritableDatabase().delete(TABLE_CONTACTS, "phone_number = ? AND type = ?",
				new String[] { contact.get_phone_number(), String.valueOf(contact.get_type()) });
	}

	private static ContentValues timerValues(Timer timer) {
		ContentValues values = new ContentValues();
		values.put("name", timer.getNameTask());
		values.put("time", timer.getTime());
		values.put("dates", timer.getDates());
		values.put("active", timer.getActive());
		values.put("repeat", timer.getRepeat());
		return values;
	}

	private List<Timer> readTimers(String selection, String[] selectionArgs) {
		List<Timer> list = new ArrayList<Timer>();
		Cursor c = getWritableDatabase().query(TABLE_TIMERS, TIMER_COLUMNS, selection, selectionArgs, null, null, "id");
		while (c.moveToNext()) {
			Timer timer = new Timer();
			timer.setId(c.getInt(0));
			timer.setNameTask(c.getString(1));
			timer.setTime(c.getString(2));
			timer.setDates(c.getString(3));
			timer.setActive(c.getInt(4));
			timer.setRepeat(c.getInt(5));
			list.add(timer);
		}
		c.close();
		return list;
	}

	public List<Timer> getAllTimers() {
		return readTimers(null, null);
	}

	public Timer getTimer(int id) {
		List<Timer> list = readTimers("id = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public long insertTimer(Timer timer) {
		return getWritableDatabase().insert(TABLE_TIMERS, null, timerValues(timer));
	}

	public void updateTimer(Timer timer) {
		getWritableDatabase().update(TABLE_TIMERS, timerValues(timer), "id = ?", args(timer.getId()));
	}

	/**
	 * True when no schedule is active (active >= 1). Otherwise true only when the current time
	 * lies within one of the ranges "HH:mm - HH:mm" (joined by "__", ends included) of an active
	 * schedule, on a day that its dates name ("Mon".."Sun").
	 */
	public boolean checkTimer() {
		Date now = new Date();
		String day = new SimpleDateFormat("EEE", Locale.US).format(now);
		String time = new SimpleDateFormat("HH:mm", Locale.US).format(now);
		boolean anyActive = false;
		for (Timer timer : getAllTimers()) {
			// active holds the number of chosen days, so 0 marks a schedule that is off.
			if (timer.getActive() < 1) {
				continue;
			}
			anyActive = true;
			// A substring test: "Mon Fri " contains the "Fri" that SimpleDateFormat gives for a
			// Friday.
			if (timer.getDates().contains(day)) {
				// For example "08:00 - 17:30__18:00 - 19:00" splits into two ranges.
				for (String range : timer.getTime().split("__")) {
					String[] ends = range.split(" - ");
					// Times are zero-padded, so comparing strings orders them like clock times:
					// "12:05" lies between "08:00" and "17:30", and "17:30" itself counts.
					if (time.compareTo(ends[0]) >= 0 && time.compareTo(ends[1]) <= 0) {
						return true;
					}
				}
			}
		}
		// With no active schedule this is true; with active schedules where no range matches, it
		// is false.
		return !anyActive;
	}
}
