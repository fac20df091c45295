/*
 * Builds the app's main screen over one DatabaseHandler and keeps every widget in step with the
 * rows it shows. Each settings widget writes its Config back as soon as it changes, so the next
 * call read by PhoneReceiver sees the new value. Lists are loaded once in onCreate. After that
 * they are reloaded only by the contact handlers, or by onActivityResult when a screen opened
 * through startForResult returns RESULT_OK. The request code picks which list to reload. dbHandler
 * is created right after the layout because every adapter, list and config binding below reads
 * from it.
 */
package mirabex.apps.autoanswerphonecallpro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mirabex.apps.customadapter.ItemSmsAdapter;
import mirabex.apps.customadapter.ItemTimingAdapter;
import mirabex.apps.model.Config;
import mirabex.apps.model.Contact;
import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Message;
import mirabex.apps.model.Timer;

/**
 * The launcher: tabs for the reply messages, the schedules, the recordings and the settings that
 * PhoneReceiver reads. DialogAddSms (requestCode 0 to 3) and AddSchedule (5 and 6) report back
 * through onActivityResult, which reloads the list they changed.
 */
public class MainActivity extends ActionBarActivity {
	/**
	 * The one handler that every listener and list loader in this activity shares.
	 */
	private DatabaseHandler dbHandler;
	private ItemSmsAdapter smsAdapter;
	private ItemTimingAdapter timingAdapter;
	private ArrayAdapter<String> recordAdapter;
	private ArrayAdapter<String> contactAdapter;
	/**
	 * Holds the rows behind contactAdapter in the same order, so a clicked position indexes this
	 * list; updateListContact replaces it on each reload.
	 */
	private List<Contact> contacts;
	private ListView lvSms;
	private TextView tvSmsSub;
	private CheckBox cbDeleteCheck;

	/**
	 * 0 when external storage is mounted, 1 when it is read-only, 2 when it is absent.
	 */
	public static int updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return 0;
		}
		// Any other state, such as a removed card, gives 2.
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? 1 : 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		dbHandler = new DatabaseHandler(this);

		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		// A TabHost found by findViewById needs setup() before addTab, or adding tabs fails.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("sms").setIndicator("Messages").setContent(R.id.tabSms));
		tabHost.addTab(tabHost.newTabSpec("timer").setIndicator("Schedules").setContent(R.id.tabTimer));
		tabHost.addTab(tabHost.newTabSpec("record").setIndicator("Records").setContent(R.id.lvRecord));
		tabHost.addTab(tabHost.newTabSpec("setting").setIndicator("Settings").setContent(R.id.tabSetting));
		// ItemSmsAdapter may turn the delete warning off; the settings tab shows it again.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showDeleteCheck();
			}
		});

		tvSmsSub = (TextView) findViewById(R.id.tvSmsSub);
		lvSms = (ListView) findViewById(R.id.lvSms);
		smsAdapter = new ItemSmsAdapter(this);
		lvSms.setAdapter(smsAdapter);
		// tvSmsSub must be assigned first, since updateSmsSub writes into it.
		updateSmsSub();
		findViewById(R.id.btAddSms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startForResult(new Intent(MainActivity.this, DialogAddSms.class), 0);
			}
		});

		ListView lvTimer = (ListView) findViewById(R.id.lvTiming);
		// Timers are read once here; only onActivityResult reloads them.
		timingAdapter = new ItemTimingAdapter(this, dbHandler.getAllTimers());
		lvTimer.setAdapter(timingAdapter);
		lvTimer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(MainActivity.this, AddSchedule.class);
				// Passing the row's id makes AddSchedule edit that schedule instead of making a
				// new one.
				it.putExtra("TIMER_ID", ((Timer) parent.getItemAtPosition(position)).getId());
				startForResult(it, 6);
			}
		});
		findViewById(R.id.btAddSchedule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startForResult(new Intent(MainActivity.this, AddSchedule.class), 5);
			}
		});

		ListView lvRecord = (ListView) findViewById(R.id.lvRecord);
		recordAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvRecord.setAdapter(recordAdapter);
		updateListRecord();
		lvRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The full path is rebuilt from the folder and the shown file name so it can be
				// compared with the stored default path.
				String path = new File(recordDirectory(), recordAdapter.getItem(position)).getPath();
				// 3 renames the default greeting, 2 any other recording.
				Intent it = new Intent(MainActivity.this, DialogAddSms.class);
				it.putExtra("pathRecord", path);
				// For example, clicking the file named in record_default's file_path gives request
				// 3; any other recording gives 2.
				startForResult(it, path.equals(dbHandler.getNameRecordDefault().getmFilePath()) ? 3 : 2);
			}
		});

		// getAllConfigs orders by id, so positions 0 to 6 are the seven rows inserted by
		// DatabaseHandler.onCreate. A row added later, such as the delete-check config, comes
		// after them and is not bound here.
		List<Config> cfg = dbHandler.getAllConfigs();
		bindConfig(R.id.cbEnabled, cfg.get(0));
		bindConfig(R.id.cbAnswerMode, cfg.get(1));
		bindConfig(R.id.cbRecordVoice, cfg.get(5));
		final Config cfgType = cfg.get(4);
		final RadioGroup rgListType = (RadioGroup) findViewById(R.id.rgListType);
		// The stored value is the index of the radio button, so a value of 2 checks the third
		// child.
		rgListType.check(rgListType.getChildAt(cfgType.get_value()).getId());
		rgListType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				cfgType.set_value(group.indexOfChild(group.findViewById(checkedId)));
				dbHandler.updateConfig(cfgType);
				updateListContact(cfgType.get_value());
			}
		});
		// The numbers on the list of the chosen type, which PhoneReceiver checks at OFFHOOK.
		ListView lvContact = (ListView) findViewById(R.id.lvContact);
		contactAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvContact.setAdapter(contactAdapter);
		updateListContact(cfgType.get_value());
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// deleteContact removes every row with this number and type, so a number added
				// twice disappears in one click.
				dbHandler.deleteContact(contacts.get(position));
				updateListContact(cfgType.get_value());
			}
		});
		final EditText edtContactNumber = (EditText) findViewById(R.id.edtContactNumber);
		findViewById(R.id.btAddContact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = edtContactNumber.getText().toString().trim();
				// Input that is empty or only spaces adds nothing.
				if (number.length() > 0) {
					// The number also serves as the name; the list type is whatever the radio
					// group currently holds.
					dbHandler.insertContact(new Contact(number, number, null, cfgType.get_value()));
					edtContactNumber.setText("");
					updateListContact(cfgType.get_value());
				}
			}
		});
		final Config cfgDelay = cfg.get(6);
		EditText edtDelay = (EditText) findViewById(R.id.edtDelay);
		edtDelay.setText(String.valueOf(cfgDelay.get_value()));
		edtDelay.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field leaves the stored delay unchanged. Typing "12" into an emptied
				// field saves 1 and then 12. Text that is not a number reaches Integer.parseInt as
				// is.
				if (s.length() > 0) {
					cfgDelay.set_value(Integer.parseInt(s.toString()));
					dbHandler.updateConfig(cfgDelay);
				}
			}
		});
		cbDeleteCheck = (CheckBox) findViewById(R.id.cbDeleteCheck);
		// Must run after cbDeleteCheck is assigned; the tab listener repeats it on every tab
		// change.
		showDeleteCheck();
		cbDeleteCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Value 1 deletes without asking, as ItemSmsAdapter reads it.
				int value = cbDeleteCheck.isChecked() ? 0 : 1;
				Config cfgDel = dbHandler.getConfigByKeyWord(DatabaseHandler.CFG_KW_DELETE_MSG_CHECK);
				// onCreate in DatabaseHandler does not seed this keyword, so the first click
				// inserts the row and later clicks update it.
				if (cfgDel == null) {
					dbHandler.insertConfig(new Config(-1, value, DatabaseHandler.CFG_KW_DELETE_MSG_CHECK));
				} else {
					cfgDel.set_value(value);
					dbHandler.updateConfig(cfgDel);
				}
			}
		});
	}

	/**
	 * DialogAddSms and AddSchedule read their mode from the extra "requestCode".
	 */
	private void startForResult(Intent it, int requestCode) {
		it.putExtra("requestCode", requestCode);
		startActivityForResult(it, requestCode);
	}

	/**
	 * A tick box for a config that is 1 when ticked and 0 when not, saved at each click.
	 */
	private void bindConfig(int viewId, final Config cfg) {
		CheckBox cb = (CheckBox) findViewById(viewId);
		// Any stored value other than 1 shows the box unticked.
		cb.setChecked(cfg.get_value() == 1);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cfg.set_value(((CheckBox) v).isChecked() ? 1 : 0);
				dbHandler.updateConfig(cfg);
			}
		});
	}

	private void showDeleteCheck() {
		Config cfgDel = dbHandler.getConfigByKeyWord(DatabaseHandler.CFG_KW_DELETE_MSG_CHECK);
		// A missing row counts as warning on, as does any value other than 1.
		cbDeleteCheck.setChecked(cfgDel == null || cfgDel.get_value() != 1);
	}

	private static File recordDirectory() {
		return new File(Environment.getExternalStorageDirectory(), PhoneReceiver.FILE_DIRECTORY);
	}

	private void updateListRecord() {
		recordAdapter.clear();
		// list() returns null when the folder is missing or cannot be read, and the list then
		// stays empty.
		String[] names = recordDirectory().list();
		if (names != null) {
			// Names have the form number-timestamp-.mp3, so sorting groups each caller's
			// recordings together in time order.
			Arrays.sort(names);
			recordAdapter.addAll(names);
		}
	}

	private void updateListContact(int type) {
		// The field is replaced before the adapter is refilled, so click positions keep matching
		// the shown numbers.
		contacts = dbHandler.getContactsByType(type);
		contactAdapter.clear();
		for (Contact contact : contacts) {
			contactAdapter.add(contact.get_phone_number());
		}
	}

	/**
	 * Shows the default message's text as the current reply.
	 */
	public void updateSmsSub() {
		Message msg = dbHandler.getMessageDefault();
		// With no default message the line is left blank instead of failing on null.
		tvSmsSub.setText(msg == null ? "" : msg.get_content());
	}

	/**
	 * Brings the default message's row into view.
	 */
	public void setRowDisplay(int position) {
		lvSms.setSelection(position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed screen changes nothing, so no list is reloaded.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 0 || requestCode == 1) {
			smsAdapter.updateListMessage();
			updateSmsSub();
		} else if (requestCode == 2 || requestCode == 3) {
			updateListRecord();
		} else {
			// Reached for request codes 5 and 6 from AddSchedule.
			timingAdapter.updateListTimer(dbHandler.getAllTimers());
		}
	}
}
