/*
 * Runs as a foreground service that speaks texts, passed in start intents, one at a time through
 * TextToSpeech. onStartCommand adds each text to pendingRequests and creates the engine once.
 * onInit speaks the head of the queue, and each onDone removes it and either speaks the next text
 * or stops the service through Processor. Before each utterance the music stream volume is set
 * from a preference, and stopping restores it, only when notification policy access was granted.
 * The static running flag and request ID are broadcast whenever the service starts or is
 * destroyed.
 */
package com.belrorio.notificationreader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.belrorio.notificationreader.R;
import com.belrorio.notificationreader.ServiceDynamics;
import com.belrorio.notificationreader.util.Constants;
import com.belrorio.notificationreader.util.Globals;
import com.belrorio.notificationreader.util.Processor;
import com.belrorio.notificationreader.util.SystemNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TTSService extends Service implements ServiceDynamics, TextToSpeech.OnInitListener {

	public static final String TAG = "TTSService";

	TextToSpeech tts;
	String text;
	/**
	 * Holds the ID of the latest request; it is static so other code can read it through getId,
	 * and setRunning broadcasts it.
	 */
	public static long id = -1L;
	/**
	 * onDestroy releases the engine only while this is set, and releaseResources clears it again.
	 */
	public static boolean isStoppedByUser;

	/**
	 * The head is the text being spoken and is removed only in onDone; the list is synchronized
	 * because the utterance listener and onStartCommand both change it.
	 */
	List<String> pendingRequests = Collections.synchronizedList(new ArrayList<String>());

	public static boolean isRunning;

	/**
	 * Updates the static flag and broadcasts the status with the ID, so listeners learn which
	 * request started or ended.
	 */
	public static void setRunning(boolean running, Context context, long id) {
		TTSService.isRunning = running;
		Bundle bundle = new Bundle();
		bundle.putLong("ID", id);
		bundle.putBoolean("STATUS", running);
		Globals.sendGenericBroadcast(context, Constants.BROADCAST_ACTION_SERVICE_RUNNING, bundle);
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static long getId() {
		return id;
	}

	public static void setId(long id) {
		TTSService.id = id;
	}

	private boolean isNotificationPolicyAccessGranted = false;
	private AudioManager mAudioManager;
	private int originalVolume;
	private int maxVolume;
	private boolean maxMediaVolume;

	private Handler mHandler = null;

	private Context mContext;
	private Resources res;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getBaseContext();

		res = mContext.getResources();

		String title = res.getString(R.string.app_name);
		String message = "Service running...";

		startForeground(Constants.TTS_FOREGROUND_SERVICE_NOTIFICATION_ID, SystemNotification.getForegroundServiceNotification(mContext, title, message, "ic_record_voice_over_white_18dp", 10, Constants.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID));

		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		isNotificationPolicyAccessGranted = Globals.checkNotificationPolicyAccess(mContext);
		// Read once at creation; this level is what setAudioProfile and restoreAudioProfile return
		// the stream to.
		originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mHandler = new Handler();
		maxMediaVolume = Globals.loadBooleanPreferences(Constants.MAX_MEDIA_VOLUME_XML_KEY, Constants.GENERAL_XML_FILENAME, mContext, false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bundle;
		if (intent != null) {
			bundle = intent.getExtras();
		} else {
			bundle = null;
		}
		// When there are no extras nothing is queued, but the engine is still set up and the
		// running broadcast is still sent; a missing ID reads as 0.
		if (bundle != null) {
			text = bundle.getString("TEXT", "");
			id = bundle.getLong("ID");
			addRequest(text);
		}

		// The engine is created only on the first start, so a later text waits in the queue until
		// onDone reaches it.
		initTextToSpeech();

		TTSService.setRunning(true, mContext, id);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isStoppedByUser) {
			this.releaseResources();
		}
		TTSService.setRunning(false, mContext, id);
	}

	private void addRequest(String text) {
		pendingRequests.add(text);
	}

	private String getRequest() {
		if (pendingRequests != null && !pendingRequests.isEmpty()) {
			return pendingRequests.get(0);
		}
		return "";
	}

	private void removeRequest() {
		if (pendingRequests != null && !pendingRequests.isEmpty()) {
			pendingRequests.remove(0);
		}
	}

	private void initTextToSpeech() {
		if (tts != null) {
			return;
		}
		tts = new TextToSpeech(mContext, this);
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {

			}

			@Override
			public void onError(String utteranceId) {
				// Any utterance error stops the service, dropping all queued texts.
				Processor.stopTTSService(mContext);
			}

			@Override
			public void onDone(String utteranceId) {

				// The finished head is removed; an empty queue stops the service, otherwise the
				// new head is spoken.
				removeRequest();

				if ((pendingRequests == null) || (pendingRequests.isEmpty())) {
					Processor.stopTTSService(mContext);
				} else {
					speakOut(getRequest());
				}
			}
		});
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				Log.e(TAG, "This Language is not supported");
				Processor.stopTTSService(mContext);
			} else {
				// Initialization succeeded
				speakOut(getRequest());
			}
		} else {
			Log.e(TAG, "Initialization Failed!");
			Processor.stopTTSService(mContext);
		}

	}

	private void speakOut(final String text) {
		setAudioProfile();

		// Speaking begins Constants.TTS_DELAY after the volume change. QUEUE_FLUSH drops anything
		// the engine still had queued, and every utterance uses the same ID "stringId".
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "stringId");
			}
		}, Constants.TTS_DELAY);
	}

	public void stopTTS() {
		// Restores the volume, cancels a delayed speak that has not run, then stops and shuts down
		// the engine. Setting tts to null lets initTextToSpeech build a new one.
		restoreAudioProfile();
		try {
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}

		} catch (Exception e) {

		}
		try {
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void releaseResources() {
		isStoppedByUser = false;
		this.stopTTS();
	}

	public void setAudioProfile() {
		// Without notification policy access the volume is never changed.
		if (!isNotificationPolicyAccessGranted) {
			return;
		} else {
			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// With the preference on, the stream goes to its maximum, for example from 7 to 15;
			// otherwise it goes back to the volume saved in onCreate.
			if (maxMediaVolume) {
				if (currentVolume != maxVolume) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
				}
			} else {
				if (currentVolume != originalVolume) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
				}
			}
		}
	}

	public void restoreAudioProfile() {
		if (isNotificationPolicyAccessGranted) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}
	}
}
