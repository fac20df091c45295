package mirabex.apps.autoanswerphonecallpro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import mirabex.apps.model.Config;
import mirabex.apps.model.Contact;
import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Message;
import mirabex.apps.model.RowRecord;

/**
 * Broadcast Receiver to handle incoming and outgoing call states
 * 
 */
public class PhoneReceiver extends BroadcastReceiver {
	// Constants for call state
	public static final int STATE_INCOMING_NUMBER 	= 0;
	public static final int STATE_CALL_START 		= 1;
	public static final int STATE_CALL_END 			= 2;

	public static final String LISTEN_ENABLED = "ListenEnabled";
	public static final String FILE_DIRECTORY = "mirabex";

	/**
	 * Static so the number seen at RINGING or NEW_OUTGOING_CALL survives until the OFFHOOK and
	 * IDLE broadcasts, which arrive at fresh receiver instances and carry no EXTRA_PHONE_NUMBER.
	 */
	private static String mPhoneNumber;
	/**
	 * Set false on an outgoing call and back to true when an incoming call rings, so at IDLE it
	 * still tells which way the call went.
	 */
	private static boolean incomingFlag = true;
	DatabaseHandler db;
	private static List<Config> cfg;
	int mType;
	String tag = "TAG";
	private String phoneNumber;

	private List<Contact> listContact = new ArrayList<Contact>();
	private List<Contact> blackList = new ArrayList<Contact>();
	@Override
	public void onReceive(final Context context, Intent intent) {
		// getting shared preference (stored value that states whether listener is enabled or not)
		SharedPreferences settings = context.getSharedPreferences(LISTEN_ENABLED, Context.MODE_PRIVATE);
		boolean silent = settings.getBoolean("silentMode", true);
		phoneNumber = intent                       
				.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (intent.getAction().equals(
				"android.intent.action.NEW_OUTGOING_CALL")) {
			incomingFlag = false;
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra("state"))) {
			incomingFlag = true;
		}
		Log.d("INCOMMING", "Flag = " + incomingFlag);

		// Get config
		db = new DatabaseHandler(context);
		// Configs are read by position: 0 enabled, 1 answer mode, 4 list type, 5 record voice, 6
		// delay seconds; fewer than seven rows throws.
		cfg = db.getAllConfigs();
		db.close();
		//Get the Enabled Config
		Config cfgEnabled = cfg.get(0);
		// Get the Configs of Checkboxes: Auto Answser, Delay Time, send message, voice message
		final Config cfgAnswerMode = cfg.get(1);
		Config cfgType = cfg.get(4);
		Config cfgReceiveVoiceMessage = cfg.get(5);
		final Config cfgDelayTime = cfg.get(6); 
		// Get RowRecord default
		RowRecord recordDefault = db.getNameRecordDefault();

		mType = cfgType.get_value();
		blackList = db.getContactsByType(mType);

		getContacts(context);

		boolean check = db.checkTimer();
		Log.d("TASK", "Task co duoc thuc hien hay khong ="+ check);

		final boolean mounted = (MainActivity.updateExternalStorageState() == 0);
		Log.d("MOUNTED", "Gia tri so sanh duoc ="+ mounted);

		// Nothing runs unless silent mode is on, the app is enabled, storage is mounted and the
		// timer check passes.
		if(silent && cfgEnabled.get_value()==1&&mounted&& check){
			Log.d(tag, "Phone number = "+ phoneNumber);
			if(phoneNumber != null){ 
				mPhoneNumber = phoneNumber;
			} 
			// Only phone-state broadcasts lack EXTRA_PHONE_NUMBER; outgoing-call broadcasts go to
			// the final else branch.
			if(phoneNumber == null) {
				// The list rule decides both the answer at OFFHOOK and the SMS reply at IDLE.
				boolean isOK = false;
				// Check danh sach den
				if(mType==0){
					if(checkBlackList(blackList, mPhoneNumber)){
						isOK = false;
					}else{
						isOK = true;
					}
				}
				
				// Check danh sach trang: answer only listed numbers that are saved contacts
				else if(mType==1){
					if(!checkBlackList(blackList, mPhoneNumber) || !checkContact(listContact, mPhoneNumber)){
						isOK = false;
					}else{
						isOK = true;
					}
				}else{
					// Other types: answer only numbers on the list that are not saved
					// contacts.
					if(checkBlackList(blackList, mPhoneNumber) && !checkContact(listContact, mPhoneNumber)){
						isOK = true;
					}else{
						isOK = false;
					}
				}
				if (intent.getStringExtra("state").equals(
						TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					// This code will execute when the call is answered or the call state is OFFHOOK
					Log.d(tag,"############# OFFHOOK STATE");
					Log.d(tag, "Phone number in Offhook = "+ mPhoneNumber);
					int typeReply = cfgAnswerMode.get_value();
					if(isOK && typeReply==1)
					{
						Log.d("OK", "##################### OK");

						Intent myIntent = new Intent(context, PhoneRecordService.class);
						myIntent.putExtra("commandType", STATE_CALL_START);							
						myIntent.putExtra("phoneNumber",mPhoneNumber);
						myIntent.putExtra("incomingFlag", incomingFlag);

						// recordDefault must be non-null here, so a default recording row has to
						// exist.
						myIntent.putExtra("audio_name", recordDefault.getmFileName());
						myIntent.putExtra("audio_path", recordDefault.getmFilePath());
						// Get configuration of ReceiverVoiceMessage
						myIntent.putExtra("isRecord", cfgReceiveVoiceMessage.get_value());
						context.startService(myIntent);
					}
				}else if(intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					// This code will execute when the call ends or the call state is IDLE
					Log.d(tag, "#############Ket thuc cuoc goi");
					Log.d(tag, "Phone number in Ket thuc = "+ phoneNumber);
					Intent myIntent = new Intent(context, PhoneRecordService.class);
					myIntent.putExtra("commandType", STATE_CALL_END);
					context.startService(myIntent);
					// Function Send Message to incomming number
					Log.d("MESSAGE", "Gia type send message from database = "+ cfgAnswerMode.get_value());
					// Only send message if reply type = 0, to an incoming caller that the list rule lets through
					if (cfgAnswerMode.get_value() == 0 && incomingFlag && isOK) {
						Log.d("MESSAGE", "Se gui text message cho nguoi goi !!");
						// get message to send
						Message mes = db.getMessageDefault();
						// Send a text message to incoming number
						SmsManager smsManager = SmsManager.getDefault();
						// mes comes from getMessageDefault(); if no default exists this
						// dereference fails. mPhoneNumber may be stale from an earlier call.
						smsManager.sendTextMessage(mPhoneNumber, null, mes.get_content(), null, null);

						// Show notification to user information that he sended message
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("Note from Auto Answer Phone Call")
						.setContentText("Just send a text message to "+mPhoneNumber);
						// Gets an instance of the NotificationManager service
						NotificationManager mNotificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Fixed id 1 means each new notice replaces the previous one.
						mNotificationManager.notify(1, mBuilder.build());
					}
				}else if(intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)){
					// This code will execute when the phone has an incoming call
					Log.d(tag,"######### Bat dau do chuong");

					// get the phone number
					if (phoneNumber == null)
					{
						phoneNumber = intent                       
								.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					}
					if(phoneNumber != null){ 
						mPhoneNumber = phoneNumber;
					} 
					Log.d(tag, "Phone number in Ringing = "+ mPhoneNumber);
					Intent myIntent = new Intent(context, PhoneRecordService.class);
					myIntent.putExtra("commandType",STATE_INCOMING_NUMBER);		
					myIntent.putExtra("phoneNumber",phoneNumber);
					context.startService(myIntent);
					// Get delay time if automatic answer call
					final int delayTime = cfgDelayTime.get_value();
					Log.d("DELAYTIME","Delay time = "+delayTime);
					//Call method accept call with delay time
					if(incomingFlag)
					{
						if(cfgAnswerMode.get_value()==1){
							// Delay is stored in seconds; e.g. 5 posts the answer after 5000 ms.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									acceptCall(context);		
								}
							}, delayTime*1000);
						}
					}
				}
			}else{
				Intent myIntent = new Intent(context, PhoneRecordService.class);
				// Here commandType is a String, unlike the int values sent in the other branches.
				myIntent.putExtra("commandType", "incoming_number");
				myIntent.putExtra("phoneNumber",phoneNumber);
				context.startService(myIntent);
			}
		}
	}

	/**
	 * Matching is by substring of the stored number, so "123" matches "+84123456".
	 */
	public boolean checkBlackList(List<Contact> blackList, String phoneNum)
	{
		boolean check = false;
		// Null, empty and blank numbers are rejected.
		if(phoneNum!=null&&!phoneNum.equals("")&&phoneNum.trim().length()>0){
			for (Iterator<Contact> iterator = blackList.iterator(); iterator.hasNext();) {
				Contact contact = iterator.next();
				if(contact.get_phone_number().contains(phoneNum)){
					check = true;
				}
			}

		}
		return check;
	}
	public boolean checkContact(List<Contact> contactList, String phoneNum){
		boolean check = false;
		// Blank strings still pass here, unlike checkBlackList.
		if(phoneNum!=null&&!phoneNum.equals(""))
			for (Iterator<Contact> iterator = contactList.iterator(); iterator.hasNext();) {
				Contact contact = iterator.next();
				if(contact.get_phone_number().contains(phoneNum)){
					check = true;
				}
			}
		return check;
	}
	/**
	 * Appends to listContact on every call; entries are not cleared first.
	 */
	public void getContacts(Context context){
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (cur.moveToNext()) 
		{
			String contactId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			int hasphone = -1;
			try{
				// A missing or non-numeric value leaves hasphone at -1, so that row is skipped.
				hasphone = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)));
			}catch (Exception ex){			}
			if (hasphone > 0) 
			{
				String phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				Contact ct = new Contact(name, phone, contactId, 0);
				listContact.add(ct);	
			}
			Comparator<Contact> comparator = new Comparator<Contact>() {
				public int compare(Contact c1, Contact c2) {
					return c1.get_name().compareTo(c2.get_name());
				}
			};
			// Sorting inside the loop re-sorts the whole list per row; the result is still name
			// order. A null display name throws in compare.
			Collections.sort(listContact, comparator);
		}
		cur.close();
	}
	// Code to accept the call by simulating media button press
	public static void acceptCall(Context context) {
		Log.d("ACCEPT", "Accepted a call");
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}
}
