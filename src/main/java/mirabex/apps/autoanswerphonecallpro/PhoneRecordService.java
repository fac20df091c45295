package mirabex.apps.autoanswerphonecallpro;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Started by PhoneReceiver with the extra commandType: 0 the phone rings, 1 the call was answered
 * (play the greeting and, when isRecord is 1, record the caller), 2 the call ended (stop and
 * release both, then stop). An outgoing call sends the String "incoming_number" instead, which
 * plays and records nothing.
 */
public class PhoneRecordService extends Service {
	private static final String TAG = "PhoneRecordService";
	MediaPlayer player;
	MediaRecorder recorder;
	private String phoneNumber;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getStringExtra("phoneNumber") != null) {
			phoneNumber = intent.getStringExtra("phoneNumber");
		}
		// The outgoing call's String command reads as -1 here.
		int commandType = intent.getIntExtra("commandType", -1);
		if (commandType == PhoneReceiver.STATE_CALL_START && intent.getBooleanExtra("incomingFlag", false)) {
			startPlay(intent.getStringExtra("audio_path"));
			if (intent.getIntExtra("isRecord", 0) == 1) {
				startRecord();
			}
		} else if (commandType == PhoneReceiver.STATE_CALL_END) {
			stopAll();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void startPlay(String path) {
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			// No greeting file yet: the caller is still recorded.
			Log.e(TAG, "Cannot play the greeting " + path, e);
		}
	}

	/**
	 * Records into "<caller number>-<yyyyMMddHHmmss>-.mp3" in the mirabex folder, the form that
	 * DialogAddSms renames.
	 */
	private void startRecord() {
		File dir = new File(Environment.getExternalStorageDirectory(), PhoneReceiver.FILE_DIRECTORY);
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(new File(dir, phoneNumber + "-" + time + "-.mp3").getPath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e(TAG, "Cannot record the call", e);
		}
	}

	private void stopAll() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when the recorder never started.
				Log.e(TAG, "Nothing was recorded", e);
			}
			recorder.release();
			recorder = null;
		}
	}
}
