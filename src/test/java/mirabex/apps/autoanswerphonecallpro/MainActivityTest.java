/*
 * Drives MainActivity and the screens it opens under Robolectric. A DatabaseHandler on the same
 * application context lets each test seed rows before start() and check them afterwards. A child
 * screen is built from the request that the main screen recorded, driven through its views and
 * dialogs, and its result is handed back with returnTo, which copies the system's round trip.
 * Dialog buttons are reached through the latest AlertDialog. The main looper is idled after each
 * press so that work posted by the click has run before the asserts.
 */
package mirabex.apps.autoanswerphonecallpro;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import mirabex.apps.model.Config;
import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Message;
import mirabex.apps.model.Timer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The keyword of the delete-warning config that several tests seed or check.
	 */
	private static final String KW = DatabaseHandler.CFG_KW_DELETE_MSG_CHECK;
	private MainActivity main;
	private DatabaseHandler db;
	private File records;

	@Before
	public void setUp() {
		// Set before any activity starts, so the activity and the records folder both see mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same database name as the activity's own handler, so both read the same tables.
		db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		records = new File(Environment.getExternalStorageDirectory(), PhoneReceiver.FILE_DIRECTORY);
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so onCreate reads whatever
		// the test seeded before.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void addMessage(String title, String content) {
		// is_default is left at 0, so an added message never becomes the default by itself.
		Message msg = new Message();
		msg.set_title(title);
		msg.set_content(content);
		db.insertMessage(msg);
	}

	private int addTimer() {
		Timer timer = new Timer();
		timer.setNameTask("Work");
		timer.setTime("08:00 - 17:30");
		timer.setDates("Mon Fri ");
		// 2 matches the two days in "Mon Fri ", the count a schedule stores while active.
		timer.setActive(2);
		return (int) db.insertTimer(timer);
	}

	private ListView list(int id) {
		return (ListView) main.findViewById(id);
	}

	private View smsRow(int position, int viewId) {
		// Builds a fresh row view from the adapter, so clicks on it reach the listeners that the
		// adapter attaches.
		return list(R.id.lvSms).getAdapter().getView(position, null, list(R.id.lvSms)).findViewById(viewId);
	}

	private String subText() {
		return ((TextView) main.findViewById(R.id.tvSmsSub)).getText().toString();
	}

	/** Starts the screen that the main screen asked for, checking its request code. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Class<T> cls, int requestCode) {
		// Pops the newest intent that the main screen started for a result.
		IntentForResult it = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(requestCode, it.requestCode);
		// startForResult puts the code into both the request and the extra, and this checks both.
		assertEquals(requestCode, it.intent.getIntExtra("requestCode", -1));
		assertEquals(cls.getName(), it.intent.getComponent().getClassName());
		// The child is built with the recorded intent, so extras such as TIMER_ID and pathRecord
		// reach it.
		return Robolectric.buildActivity(cls, it.intent).setup().get();
	}

	/** Hands the finished screen's result back to the main screen. */
	private void returnTo(Activity screen, int requestCode) {
		// The screen must have finished itself before its result counts.
		assertTrue(screen.isFinishing());
		// The data intent is null because MainActivity only reads the two codes.
		main.onActivityResult(requestCode, shadowOf(screen).getResultCode(), null);
	}

	private void setText(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private void press() {
		dialog().getButton(BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted, such as list refreshes or a follow-up dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addRange(AddSchedule screen, int startHour, int startMinute, int endHour, int endMinute) {
		screen.findViewById(R.id.tvTimeNewTask).performClick();
		View pickers = shadowOf(dialog()).getView();
		TimePicker start = (TimePicker) pickers.findViewById(R.id.timePickerStart);
		TimePicker end = (TimePicker) pickers.findViewById(R.id.timePickerEnd);
		// The start hour is typed anew into its emptied field.
		EditText hour = (EditText) start.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"))
				.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
		// Emptying the field first keeps the old hour from staying in front of the typed digits.
		hour.setText("");
		hour.setText(String.valueOf(startHour));
		start.setCurrentMinute(startMinute);
		end.setCurrentHour(endHour);
		end.setCurrentMinute(endMinute);
		press();
	}

	private void saveSchedule(AddSchedule screen, String name) {
		screen.findViewById(R.id.bt_save_schedule).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(name);
		press();
	}

	@Test
	public void showsMessagesSchedulesRecordingsAndSavesSettings() throws IOException {
		addMessage("Meeting", "In a meeting");
		addTimer();
		records.mkdirs();
		// The name follows the number-timestamp-.mp3 form that recordings use.
		new File(records, "5550100-20261218120000-.mp3").createNewFile();
		start();
		assertEquals(DatabaseHandler.VALUE_CONTENT_SMS_DEFAULT, subText());
		// Two rows: the seeded default and Meeting.
		assertEquals(2, list(R.id.lvSms).getCount());
		assertTrue(((CompoundButton) smsRow(0, R.id.bt_item_sms)).isChecked());
		assertFalse(((CompoundButton) smsRow(1, R.id.bt_item_sms)).isChecked());
		assertEquals(1, list(R.id.lvTiming).getCount());
		assertEquals("5550100-20261218120000-.mp3", list(R.id.lvRecord).getItemAtPosition(0));
		assertTrue(((CheckBox) main.findViewById(R.id.cbEnabled)).isChecked());

		// Each click flips a seeded 1 to 0, for answer mode and then for record voice.
		main.findViewById(R.id.cbAnswerMode).performClick();
		main.findViewById(R.id.cbRecordVoice).performClick();
		RadioGroup listType = (RadioGroup) main.findViewById(R.id.rgListType);
		// The third radio button stores list type 2.
		listType.getChildAt(2).performClick();
		((EditText) main.findViewById(R.id.edtDelay)).setText("12");
		// Positions follow the seeded order: 1 answer mode, 4 list type, 5 record voice, 6 delay.
		assertEquals(0, db.getAllConfigs().get(1).get_value());
		assertEquals(2, db.getAllConfigs().get(4).get_value());
		assertEquals(0, db.getAllConfigs().get(5).get_value());
		assertEquals(12, db.getAllConfigs().get(6).get_value());
	}

	@Test
	public void addsAMessageAsTheNewDefault() {
		start();
		main.findViewById(R.id.btAddSms).performClick();
		DialogAddSms add = next(DialogAddSms.class, 0);
		setText(add, R.id.edt_sms_title, "Meeting");
		setText(add, R.id.edt_sms_content, "In a meeting");
		((CheckBox) add.findViewById(R.id.checkBoxSetDefault)).setChecked(true);
		add.findViewById(R.id.bt_save).performClick();
		returnTo(add, 0);
		assertEquals(2, list(R.id.lvSms).getCount());
		assertEquals("In a meeting", subText());
		assertEquals("Meeting", db.getMessageDefault().get_title());
	}

	@Test
	public void refusesTheReservedTitleForANewMessage() {
		start();
		main.findViewById(R.id.btAddSms).performClick();
		DialogAddSms add = next(DialogAddSms.class, 0);
		// The padded title is still refused, so the comparison ignores surrounding spaces.
		setText(add, R.id.edt_sms_title, " Sms Default ");
		((CheckBox) add.findViewById(R.id.checkBoxSetDefault)).setChecked(true);
		add.findViewById(R.id.bt_save).performClick();
		assertEquals("Title not coincide with the default messaging system !", dialogMessage());
		// The screen stays open and no message is inserted.
		assertFalse(add.isFinishing());
		assertEquals(1, db.getAllMessage().size());
		assertEquals(DatabaseHandler.VALUE_TITLE_SMS_DEFAULT, db.getMessageDefault().get_title());
	}

	@Test
	public void editsAMessageFromItsRow() {
		start();
		smsRow(0, R.id.ll_item_sms).performClick();
		DialogAddSms edit = next(DialogAddSms.class, 1);
		// Request 1 opens the message for editing with the title locked.
		assertFalse(edit.findViewById(R.id.edt_sms_title).isEnabled());
		setText(edit, R.id.edt_sms_content, "Back soon");
		edit.findViewById(R.id.bt_save).performClick();
		returnTo(edit, 1);
		assertEquals("Back soon", subText());
		assertEquals(1, db.getAllMessage().size());
	}

	@Test
	public void choosesTheDefaultWithTheRowsRadioButton() {
		addMessage("Meeting", "In a meeting");
		start();
		// Row 1's radio button makes Meeting the default and clears the seeded row, as the next
		// two asserts check.
		smsRow(1, R.id.bt_item_sms).performClick();
		assertEquals("Meeting", db.getMessageDefault().get_title());
		assertEquals(0, db.getAllMessage().get(0).get_isDefault());
		assertEquals("In a meeting", subText());

		// With no default stored, no row is marked and a radio button sets one.
		Message msg = db.getMessageDefault();
		// Clearing the only default and reloading through onActivityResult(1) leaves no row
		// marked.
		msg.set_isDefault(0);
		db.updateMessage(msg);
		main.onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(((CompoundButton) smsRow(1, R.id.bt_item_sms)).isChecked());
		smsRow(0, R.id.bt_item_sms).performClick();
		assertEquals(DatabaseHandler.VALUE_TITLE_SMS_DEFAULT, db.getMessageDefault().get_title());
	}

	@Test
	public void deletesAMessageAfterTheWarningAndTheSettingsTabRestoresIt() {
		addMessage("Meeting", "In a meeting");
		addMessage("Lunch", "At lunch");
		start();
		// A tick in a dialog answered No does not carry over to the next dialog.
		smsRow(2, R.id.bt_item_sms_delete).performClick();
		((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.checkBox)).setChecked(true);
		// No closes the dialog, so the tick made in it is never saved.
		dialog().getButton(BUTTON_NEGATIVE).performClick();
		smsRow(2, R.id.bt_item_sms_delete).performClick();
		press();
		// The second dialog was confirmed unticked, so Lunch is gone and 0 is stored for the
		// warning.
		assertEquals(2, db.getAllMessage().size());
		assertEquals(0, db.getConfigByKeyWord(KW).get_value());

		smsRow(1, R.id.bt_item_sms_delete).performClick();
		assertEquals("The message will be deleted after this action !", dialogMessage());
		((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.checkBox)).setChecked(true);
		press();
		assertEquals(1, db.getAllMessage().size());
		assertEquals(1, db.getConfigByKeyWord(KW).get_value());
		assertEquals("To restore setting go to tab setting !", dialogMessage());

		((TabHost) main.findViewById(R.id.tabHost)).setCurrentTabByTag("setting");
		CheckBox ask = (CheckBox) main.findViewById(R.id.cbDeleteCheck);
		assertFalse(ask.isChecked());
		// Ticking the box again stores 0.
		ask.performClick();
		assertEquals(0, db.getConfigByKeyWord(KW).get_value());
	}

	@Test
	public void refusesToDeleteTheSmsDefaultOrTheLastMessage() {
		start();
		smsRow(0, R.id.bt_item_sms_delete).performClick();
		assertEquals("Can not delete the default messaging app !", dialogMessage());

		Message only = db.getMessageDefault();
		// After the rename the title is no longer the reserved one, so the only-message rule is
		// the one that refuses. It refuses even with warnings off.
		only.set_title("Only");
		db.updateMessage(only);
		db.insertConfig(new Config(-1, 1, KW));
		main.onActivityResult(1, Activity.RESULT_OK, null);
		smsRow(0, R.id.bt_item_sms_delete).performClick();
		assertEquals("You must be at least 1 messages default in this section !", dialogMessage());
		assertEquals(1, db.getAllMessage().size());
	}

	@Test
	public void deletingTheDefaultWithoutWarningMovesItToTheNeighbour() {
		addMessage("Meeting", "In a meeting");
		// Warnings are off from the start, so deletes happen without a dialog.
		db.insertConfig(new Config(-1, 1, KW));
		start();
		smsRow(1, R.id.bt_item_sms).performClick();
		// Deleting the new default moves the default back to the remaining message.
		smsRow(1, R.id.bt_item_sms_delete).performClick();
		assertEquals(1, db.getAllMessage().size());
		assertEquals(DatabaseHandler.VALUE_TITLE_SMS_DEFAULT, db.getMessageDefault().get_title());
		assertEquals(DatabaseHandler.VALUE_CONTENT_SMS_DEFAULT, subText());
	}

	@Test
	public void addsAScheduleWithItsRangeDaysAndName() {
		start();
		main.findViewById(R.id.btAddSchedule).performClick();
		AddSchedule add = next(AddSchedule.class, 5);
		addRange(add, 8, 0, 17, 30);
		add.findViewById(R.id.tvDate).performClick();
		View days = shadowOf(dialog()).getView();
		((CheckBox) days.findViewById(R.id.cbActive)).setChecked(true);
		((CheckBox) days.findViewById(R.id.checkBox5)).setChecked(true);
		press();
		add.findViewById(R.id.toggleActivitySchedule).performClick();
		saveSchedule(add, "Work");
		returnTo(add, 5);

		// Range, days and name come back exactly as the dialogs entered them, with active holding
		// the count of two days.
		Timer timer = db.getAllTimers().get(0);
		assertEquals("Work", timer.getNameTask());
		assertEquals("08:00 - 17:30", timer.getTime());
		assertEquals("Mon Fri ", timer.getDates());
		assertEquals(2, timer.getActive());
		assertEquals(1, list(R.id.lvTiming).getCount());
	}

	@Test
	public void refusesAScheduleWithoutRangeOrWithABadOrDuplicateRange() {
		// Built without an intent, so no requestCode extra is present.
		AddSchedule add = Robolectric.buildActivity(AddSchedule.class).setup().get();
		add.findViewById(R.id.bt_save_schedule).performClick();
		assertEquals("Please set up time for task", dialogMessage());
		// 09:00 to 08:00 is refused by the hour, and 10:30 to 10:15 by the minutes.
		addRange(add, 9, 0, 8, 0);
		assertEquals("The end time must be greater than or equal to the start time", dialogMessage());
		addRange(add, 10, 30, 10, 15);
		assertEquals("The end time must be greater than or equal to the start time", dialogMessage());
		addRange(add, 8, 0, 9, 0);
		// The same range entered twice is refused, leaving one entry.
		addRange(add, 8, 0, 9, 0);
		assertEquals("This time points has existed !", dialogMessage());
		assertEquals(1, ((ListView) add.findViewById(R.id.lvTimer)).getCount());
	}

	@Test
	public void editsAScheduleFromItsRow() {
		int id = addTimer();
		start();
		list(R.id.lvTiming).performItemClick(null, 0, 0);
		AddSchedule edit = next(AddSchedule.class, 6);
		// The edit screen shows the schedule's name as its title.
		assertEquals("Work", edit.getSupportActionBar().getTitle());
		addRange(edit, 18, 0, 19, 0);
		saveSchedule(edit, "Late work");
		returnTo(edit, 6);

		assertEquals(1, db.getAllTimers().size());
		// The new range is appended after the stored one, joined by "__".
		assertEquals("08:00 - 17:30__18:00 - 19:00", db.getTimer(id).getTime());
		assertEquals("Late work", ((Timer) list(R.id.lvTiming).getItemAtPosition(0)).getNameTask());
	}

	@Test
	public void switchesAScheduleOnAndOffWithItsCheckbox() {
		int id = addTimer();
		Timer off = db.getTimer(addTimer());
		off.setActive(0);
		// The second schedule is switched off so the recycled row at 1272 has an inactive one to
		// show.
		db.updateTimer(off);
		start();
		View row = list(R.id.lvTiming).getAdapter().getView(0, null, list(R.id.lvTiming));
		View box = row.findViewById(R.id.cbActive);
		// Unticking stores 0; ticking again restores the count of 2.
		box.performClick();
		assertEquals(0, db.getTimer(id).getActive());
		box.performClick();
		assertEquals(2, db.getTimer(id).getActive());
		// The row recycled for the inactive schedule leaves the first one as it is.
		list(R.id.lvTiming).getAdapter().getView(1, row, list(R.id.lvTiming));
		assertEquals(2, db.getTimer(id).getActive());
	}

	@Test
	public void renamesARecordingAndMakesItTheGreeting() throws IOException {
		records.mkdirs();
		File recording = new File(records, "+4915550-20261218120000-.mp3");
		recording.createNewFile();
		start();
		list(R.id.lvRecord).performItemClick(null, 0, 0);
		DialogAddSms rename = next(DialogAddSms.class, 2);
		// The title is prefilled with the part of the name before the first "-".
		assertEquals("+4915550", ((EditText) rename.findViewById(R.id.edt_sms_title)).getText().toString());
		setText(rename, R.id.edt_sms_title, "Bob");
		((CheckBox) rename.findViewById(R.id.checkBoxSetDefault)).setChecked(true);
		rename.findViewById(R.id.bt_save).performClick();
		returnTo(rename, 2);

		// Renaming replaces only the number part and keeps the timestamp and suffix.
		File renamed = new File(records, "Bob-20261218120000-.mp3");
		assertTrue(renamed.exists());
		assertFalse(recording.exists());
		// Ticking set-default stores the new name without its "-.mp3" suffix, together with the
		// new path.
		assertEquals("Bob-20261218120000", db.getNameRecordDefault().getmFileName());
		assertEquals(renamed.getPath(), db.getNameRecordDefault().getmFilePath());
		assertEquals(renamed.getName(), list(R.id.lvRecord).getItemAtPosition(0));
	}

	@Test
	public void renamesTheDefaultRecording() throws IOException {
		// Creates the seeded greeting file so that it is the only recording and opens with request
		// 3.
		File greeting = new File(db.getNameRecordDefault().getmFilePath());
		greeting.getParentFile().mkdirs();
		greeting.createNewFile();
		start();
		list(R.id.lvRecord).performItemClick(null, 0, 0);
		DialogAddSms rename = next(DialogAddSms.class, 3);
		setText(rename, R.id.edt_sms_title, "Hello");
		rename.findViewById(R.id.bt_save).performClick();
		returnTo(rename, 3);

		assertEquals("Hello", db.getNameRecordDefault().getmFileName());
		// The default greeting keeps the name-"-.mp3" form under its new name.
		assertTrue(new File(records, "Hello-.mp3").exists());
		assertEquals("Hello-.mp3", list(R.id.lvRecord).getItemAtPosition(0));
	}
}
