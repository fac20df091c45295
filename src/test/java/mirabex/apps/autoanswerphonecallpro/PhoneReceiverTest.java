/*
 * Drives the app's phone-state receiver under Robolectric by broadcasting call-state intents, then
 * reads back what it did: the services it started, the media-button broadcasts it sent, and the
 * texts and notifications it produced. Each test gets a fresh database in setUp and flips settings
 * by their list position. It then walks a call through ringing, off-hook and idle in that order,
 * because the receiver's reply to off-hook depends on the ringing or outgoing-call broadcast
 * before it. Services the receiver starts do not run by themselves; runService builds
 * PhoneRecordService from a captured intent so its player and recorder can be inspected.
 */
package mirabex.apps.autoanswerphonecallpro;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.util.DataSource;

import contacts.PhoneContactsProvider;
import mirabex.apps.model.Config;
import mirabex.apps.model.Contact;
import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Timer;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DatabaseHandler db;

	@Before
	public void setUp() {
		// Storage must be mounted; otherwise the receiver starts no service, as the last test
		// shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the provider under the real contacts authority so the receiver's contact
		// queries in the white-list test see the inserted rows.
		Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
		db = new DatabaseHandler(app);
	}

	/**
	 * Configs are picked by their index in getAllConfigs, so a change in the order the database
	 * returns them changes which setting each test flips.
	 */
	private void setConfig(int position, int value) {
		Config cfg = db.getAllConfigs().get(position);
		cfg.set_value(value);
		db.updateConfig(cfg);
	}

	/**
	 * Idling the main looper delivers the broadcast and runs whatever the receiver posts without
	 * delay; delayed work waits for waitSeconds.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void phoneState(String state, String number) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/**
	 * Pops the oldest service start recorded by the shadow application, or null when none is left,
	 * so every call consumes one intent and tests must drain the starts they don't check.
	 */
	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Advances the main looper's clock, running each posted task whose delay falls within the
	 * interval.
	 */
	private void waitSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Counts over every broadcast sent since the test began, so within one test the total only
	 * grows.
	 */
	private int mediaButtons() {
		int count = 0;
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			count += Intent.ACTION_MEDIA_BUTTON.equals(it.getAction()) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Plays one incoming call up to off-hook and reports whether the off-hook start carries
	 * command type 1, the value the tests treat as greeting the caller; the ringing start is
	 * discarded and the call is never set back to idle.
	 */
	private boolean greets(String number) {
		phoneState(EXTRA_STATE_RINGING, number);
		nextService();
		phoneState(EXTRA_STATE_OFFHOOK, null);
		Intent answered = nextService();
		return answered != null && answered.getIntExtra("commandType", -1) == 1;
	}

	/**
	 * Creates the service and delivers the intent once as start id 1, returning the instance so
	 * its player and recorder fields can be checked.
	 */
	private PhoneRecordService runService(Intent intent) {
		return Robolectric.buildService(PhoneRecordService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void answersAfterTheDelayThenGreetsAndRecordsTheCaller() {
		phoneState(EXTRA_STATE_RINGING, "5550100");
		// Ringing starts a service with command type 0 at once.
		assertEquals(0, nextService().getIntExtra("commandType", -1));
		// No media-button broadcast after four seconds and two after five, so the answer fires
		// between four and five seconds after ringing.
		waitSeconds(4);
		assertEquals(0, mediaButtons());
		waitSeconds(1);
		assertEquals(2, mediaButtons());

		phoneState(EXTRA_STATE_OFFHOOK, null);
		Intent answered = nextService();
		String greeting = db.getNameRecordDefault().getmFilePath();
		assertEquals(greeting, answered.getStringExtra("audio_path"));
		// Gives the greeting's data source a length of 3000 ms so the shadow player can prepare
		// and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting), new ShadowMediaPlayer.MediaInfo(3000, 0));
		PhoneRecordService service = runService(answered);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
		ShadowMediaRecorder recorder = shadowOf(service.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// The expected name is the caller number, a dash, fourteen digits, a dash and .mp3, in the
		// mirabex folder of external storage.
		assertTrue(recorder.getOutputPath(), recorder.getOutputPath()
				.matches(Environment.getExternalStorageDirectory() + "/mirabex/5550100-\\d{14}-\\.mp3"));

		phoneState(EXTRA_STATE_IDLE, null);
		// The idle start goes to the same service instance as start id 2 and releases both player
		// and recorder.
		service.onStartCommand(nextService(), 0, 2);
		assertNull(service.player);
		assertNull(service.recorder);
	}

	@Test
	public void recordsEvenWithoutAGreetingFileAndNotWhenRecordingIsOff() {
		phoneState(EXTRA_STATE_RINGING, "5550100");
		nextService();
		phoneState(EXTRA_STATE_OFFHOOK, null);
		// No media info is registered for the greeting here, yet the recorder still starts.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(runService(nextService()).recorder).getState());

		// With config 5 at 0, the next answered call gets no recorder.
		setConfig(5, 0);
		phoneState(EXTRA_STATE_OFFHOOK, null);
		assertNull(runService(nextService()).recorder);
	}

	@Test
	public void whiteListGreetsOnlyListedContacts() {
		// Config 4 at 1 selects the white list: a number is greeted only when it is both listed
		// and present in the phone's contacts.
		setConfig(4, 1);
		for (String number : new String[] { "5550199", "5550188" }) {
			ContentValues contact = new ContentValues();
			contact.put(Phone.DISPLAY_NAME, "Ann");
			contact.put(Phone.NUMBER, number);
			app.getContentResolver().insert(Phone.CONTENT_URI, contact);
		}
		// 5550100 is listed but has no contact row, 5550188 has a contact row but is not listed,
		// and only 5550199 has both.
		db.insertContact(new Contact("5550199", "5550199", null, 1));
		db.insertContact(new Contact("5550100", "5550100", null, 1));

		assertFalse(greets("5550100"));
		assertFalse(greets("5550188"));
		assertTrue(greets("5550199"));
	}

	@Test
	public void numbersAddedInTheSettingsTabDecideWhoIsGreeted() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText number = (EditText) main.findViewById(R.id.edtContactNumber);
		View add = main.findViewById(R.id.btAddContact);
		ListView list = (ListView) main.findViewById(R.id.lvContact);
		RadioGroup listType = (RadioGroup) main.findViewById(R.id.rgListType);
		// The number is trimmed before it is stored, and a second click with the same text adds no
		// duplicate.
		number.setText(" 5550100 ");
		add.performClick();
		add.performClick();
		assertEquals(1, list.getCount());
		assertEquals("5550100", list.getItemAtPosition(0));
		// The first radio button's list holds contact type 0; numbers on it are not greeted, while
		// any other number is.
		assertEquals(1, db.getContactsByType(0).size());
		assertFalse(greets("5550100"));
		assertTrue(greets("5550122"));

		// The third radio button shows a separate, empty list, and numbers added there become the
		// only ones greeted.
		listType.check(listType.getChildAt(2).getId());
		assertEquals(0, list.getCount());
		number.setText("5550133");
		add.performClick();
		assertTrue(greets("5550133"));
		assertFalse(greets("5550122"));

		listType.check(listType.getChildAt(0).getId());
		assertEquals(1, list.getCount());
		assertEquals("5550100", list.getItemAtPosition(0));
		// Clicking an item removes it, and the number is then greeted again.
		list.performItemClick(null, 0, 0);
		assertEquals(0, list.getCount());
		assertTrue(greets("5550100"));
	}

	@Test
	public void smsModeRepliesWithTheDefaultMessageAndNotifies() {
		// Config 1 at 0 replaces answering with a text reply: no media button is sent, and the
		// reply has gone out by the time the call is idle.
		setConfig(1, 0);
		phoneState(EXTRA_STATE_RINGING, "5550100");
		waitSeconds(5);
		assertEquals(0, mediaButtons());
		phoneState(EXTRA_STATE_OFFHOOK, null);
		phoneState(EXTRA_STATE_IDLE, null);

		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550100", sms.getDestinationAddress());
		assertEquals(DatabaseHandler.VALUE_CONTENT_SMS_DEFAULT, sms.getText());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());

		// Neither the called party of an outgoing call nor a black-listed caller gets the reply.
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550111"));
		phoneState(EXTRA_STATE_OFFHOOK, null);
		phoneState(EXTRA_STATE_IDLE, null);
		// 5550122 is stored with contact type 0 before it rings.
		db.insertContact(new Contact("5550122", "5550122", null, 0));
		phoneState(EXTRA_STATE_RINGING, "5550122");
		phoneState(EXTRA_STATE_IDLE, null);
		assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void outgoingCallIsNotAnsweredButTheNextIncomingCallIs() {
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550111"));
		Intent outgoing = nextService();
		// The outgoing-call start carries its command type as a string, unlike the integer used
		// for incoming calls.
		assertEquals("incoming_number", outgoing.getStringExtra("commandType"));
		assertEquals("5550111", outgoing.getStringExtra("phoneNumber"));
		phoneState(EXTRA_STATE_OFFHOOK, null);
		Intent answered = nextService();
		// Off-hook after an outgoing call is flagged as not incoming, and the service plays
		// nothing for it.
		assertFalse(answered.getBooleanExtra("incomingFlag", true));
		assertNull(runService(answered).player);
		phoneState(EXTRA_STATE_IDLE, null);

		// The outgoing state does not carry over: the next ringing call is answered after the
		// usual delay, and the count is 2 because this test sent no earlier media button.
		phoneState(EXTRA_STATE_RINGING, "5550100");
		waitSeconds(5);
		assertEquals(2, mediaButtons());
	}

	@Test
	public void nothingRunsWhenDisabledUnmountedOrOutsideTheSchedule() {
		// Config 0 at 0 turns the receiver off: ringing starts no service.
		setConfig(0, 0);
		phoneState(EXTRA_STATE_RINGING, "5550100");
		assertNull(nextService());

		setConfig(0, 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		phoneState(EXTRA_STATE_RINGING, "5550100");
		assertNull(nextService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An active all-day schedule with no days listed still stops both the ringing start and
		// the delayed answer.
		Timer timer = new Timer();
		timer.setTime("00:00 - 23:59");
		timer.setDates("");
		timer.setActive(1);
		db.insertTimer(timer);
		phoneState(EXTRA_STATE_RINGING, "5550100");
		assertNull(nextService());
		waitSeconds(5);
		assertEquals(0, mediaButtons());
	}
}
