/*
 * Speaks queued text through a TextToSpeech engine one utterance at a time. speak queues an item
 * with a random UUID and stores any listener under that id; when no engine is speaking, a new
 * engine is created. After the asynchronous init succeeds, configureTextToSpeech sets the language
 * and completion listener and nextPhrase takes the queue head, acquires an audio stream and speaks
 * it with its id. onUtteranceCompleted notifies that id's listener, then speaks the next item or
 * releases the engine and stream; failed init drops the queue and fails every pending listener.
 * checkLanguageSupport runs on its own engine and leaves this state untouched.
 */
package com.velvadex.android.voice;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class TextToSpeechManager implements TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {
	
    // Allow (suggest) that the OS ducks the audio when speaking
    private static final boolean ALLOW_DUCK_AUDIO = true;
    	
	/**
	 * FIFO; nextPhrase removes each item as it is handed to the engine, so the head is the next
	 * item, not the one playing.
	 */
	private Queue<SpeakItem> speakQueue = null;
	/**
	 * True while a stream from audioStreamManager is held and a releaseStream is owed; the id is
	 * passed to the engine as the stream parameter.
	 */
	private boolean acquiredVoiceStream = false;
	private int acquiredVoiceStreamId = 0;
	private AudioStreamManager audioStreamManager;
    private TextToSpeech textToSpeech = null;
    private boolean textToSpeechHasInited = false;
    /**
     * Guards configuration so it runs once per engine, only after init; both flags reset on
     * release.
     */
    private boolean textToSpeechHasConfig = false;
    private Context applicationContext;
    /**
     * Keyed by utterance id; entries are removed on completion or failed init, and items spoken
     * without a listener have none.
     */
    private Map<String,SpeakListener> speakListeners;
    
    public interface LanguageSupportedCallback {
    	void onLanguageIsSupported(boolean isSupported);
    	void onLanguageSupportedError();
    }
	
	public static class SpeakItem {
		private String text;
		private int volume;
		private String uuid;
	}
	
	public interface SpeakListener {
		public void onSpeakSuccess();
		public void onSpeakFailed();
	}
	
	public TextToSpeechManager() {
		MmfLogger.debug("TextToSpeechManager constructor");
		this.applicationContext = MMFApplication.context;
		audioStreamManager = AudioStreamManager.getInstance();
		speakQueue = new LinkedList<SpeakItem>();
		speakListeners = new HashMap<String,SpeakListener>();
	}
	
	public synchronized boolean isSpeaking() {
		MmfLogger.debug("TextToSpeechManager isSpeaking");
		return (textToSpeech == null) ? false : textToSpeech.isSpeaking();
	}
		
	public synchronized void speak(final String msg, int volume) {
		this.speak(msg, volume, null);
	}
	
	public synchronized void speak(final String msg, int volume, SpeakListener speakListener) {
		MmfLogger.info("TextToSpeech speak. msg=" + msg);
		// Rejected text is neither queued nor reported to the listener.
		if (msg == null || msg.length()<=0) {
			MmfLogger.warn("cannot TextToSpeech null or empty.");
		} else {
			SpeakItem speakItem = new SpeakItem();
			speakItem.uuid = UUID.randomUUID().toString();
			speakItem.volume = volume;
			speakItem.text = msg;
			speakQueue.add(speakItem);
			if (speakListener != null) {
				speakListeners.put(speakItem.uuid, speakListener);
			}
			// An engine that exists but has not finished init also reports not speaking, so
			// startSpeaking replaces it; the queue survives because release does not clear it.
			if (textToSpeech == null || !textToSpeech.isSpeaking()) {
				startSpeaking();
			} else {
				MmfLogger.debug("speak added to output queue for later.");
			}
		}
	}
	
	private synchronized void startSpeaking() {

		// Stops and shuts down any previous engine and resets both flags, keeping the queue.
		releaseTextToSpeech();
		
        textToSpeech = createTextToSpeech();
		MmfLogger.debug("TextToSpeech created new textToSpeech");
		
		// Same guarded call as in onInit: whichever first sees the engine initialized configures
		// it, and the other returns at the hasConfig check.
		configureTextToSpeech();
	}
	
	/**
	 * Overridable factory; passing this manager as init listener routes the new engine's status to
	 * onInit.
	 */
	protected TextToSpeech createTextToSpeech() {
		return new TextToSpeech(applicationContext, this);
	}
    
	private synchronized void releaseTextToSpeech() {
		if (textToSpeech != null) {
			
			textToSpeech.stop();
			textToSpeech.shutdown();

			MmfLogger.debug("TextToSpeech released");
		}
		textToSpeech = null;
		textToSpeechHasInited = false;
		textToSpeechHasConfig = false;
	}    

	@Override
	public synchronized void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			MmfLogger.debug("TextToSpeech onInit success");
			this.textToSpeechHasInited = true;
			configureTextToSpeech();
		} else {
			MmfLogger.warn("TextToSpeech init FAILED. status="+status);
			this.textToSpeechHasInited = false;
			// nothing queued can be spoken: drop it and tell its listeners
			stopSpeaking();
			// A copy is iterated so a listener that calls speak, which may add to speakListeners,
			// does not change the map during the loop.
			List<SpeakListener> failed = new ArrayList<SpeakListener>(speakListeners.values());
			speakListeners.clear();
			for (SpeakListener speakListener : failed) {
				speakListener.onSpeakFailed();
			}
		}
	}

	private synchronized void configureTextToSpeech() {
		MmfLogger.debug("TextToSpeechManager configureTextToSpeech");
		if (textToSpeech == null || !textToSpeechHasInited || textToSpeechHasConfig) {
			return;
		}
		
		// Set before the work, so a failed listener registration is not retried on this engine;
		// queued items wait until a later speak finds it idle and builds a new one.
		textToSpeechHasConfig = true;
		MmfLogger.debug("TextToSpeechManager configureTextToSpeech is ready");
		
        // The default locale is applied only at one of the three available levels; otherwise the
        // engine keeps its own language.
        int rslt = textToSpeech.isLanguageAvailable(Locale.getDefault());
        if (rslt == TextToSpeech.LANG_AVAILABLE || rslt == TextToSpeech.LANG_COUNTRY_AVAILABLE || rslt == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            textToSpeech.setLanguage(Locale.getDefault());
        } else {
        	MmfLogger.warn("TextToSpeech language not available, none set");
        }
        
        rslt = textToSpeech.setOnUtteranceCompletedListener(this);
        if (rslt==TextToSpeech.SUCCESS) {
	    	MmfLogger.debug("TextToSpeech ready. starting first phrase.");
	    	// Only the first phrase starts here; later ones are started by onUtteranceCompleted.
	    	nextPhrase();
        } else {
        	MmfLogger.warn("TextToSpeech setOnUtteranceCompletedListener failed");
        }
	}
	

	private void stopSpeaking() {
		stopSpeaking(true);
	}
	
	/**
	 * Not synchronized itself, but each caller is a synchronized method of this manager; false
	 * keeps queued items, used when the queue is already empty.
	 */
	private void stopSpeaking(boolean clearQueue) {
		MmfLogger.debug("TextToSpeechManager stopSpeaking");
		
		releaseTextToSpeech();
		
        if (acquiredVoiceStream) {
        	audioStreamManager.releaseStream();
        	acquiredVoiceStream = false;
        }
        
        if (clearQueue) {
        	speakQueue.clear();
        }
	}
	
	@Override
	public synchronized void onUtteranceCompleted(String utteranceId) {
		MmfLogger.debug("TextToSpeech onUtteranceCompleted. uuid="+utteranceId);
		// Removing the entry means each listener is notified at most once.
		SpeakListener speakListener = speakListeners.remove(utteranceId);
		if (speakListener != null) {
			speakListener.onSpeakSuccess();
		}
		// With nothing left, the engine and stream are released; the next speak builds a fresh
		// engine.
		if (speakQueue.isEmpty()) {
			stopSpeaking(false);
		} else {
			nextPhrase();
		}
	}
	
	private void nextPhrase() {
		MmfLogger.debug("TextToSpeechManager nextPhrase");
		
		SpeakItem speakItem = speakQueue.poll();
		if (speakItem == null) {
			stopSpeaking();
		} else {
			
			// release stream when its time
			if (acquiredVoiceStream && audioStreamManager.shouldChangeStream()) {
	        	audioStreamManager.releaseStream();
	        	acquiredVoiceStream = false;
			}
			// aquire the stream when needed
	        if (!acquiredVoiceStream) {
	        	acquiredVoiceStreamId = audioStreamManager.acquireStream(speakItem.volume, true);
	        	acquiredVoiceStream = true;
	        }
	        
			HashMap<String, String> speakParams = new HashMap<String, String>();
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(acquiredVoiceStreamId));
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speakItem.uuid);
	   		// Flushing is harmless since the engine gets one utterance at a time; the utterance id
	   		// links its completion to the listener.
	   		textToSpeech.speak(speakItem.text, TextToSpeech.QUEUE_FLUSH, speakParams); 
		}
	}
	
	public void checkLanguageSupport(LanguageSupportedCallback cb) {
		MyLanguageSupportedCheck langCheck = new MyLanguageSupportedCheck(cb);
		langCheck.start();
	}
	
	// helper class - if this starts getting too complicated/big, make it it's own class
	private class MyLanguageSupportedCheck implements TextToSpeech.OnInitListener {

		private TextToSpeech tts;
		private boolean ttsInited;
		private LanguageSupportedCallback callback;
		/**
		 * Created in the constructor, so it posts to the looper of the thread calling
		 * checkLanguageSupport, which must have one.
		 */
		private Handler uiHandler;
		
		public MyLanguageSupportedCheck(LanguageSupportedCallback callback) {
			this.callback = callback;
			uiHandler = new Handler();
		}
		
		/**
		 * Construction errors reach the callback directly on this thread; later results go through
		 * uiHandler.
		 */
		public synchronized void start() {
			try {
				tts = new TextToSpeech(applicationContext, this);
				check();
			} catch (Exception ex) {
				MmfLogger.error("error in tts language check", ex);
				callback.onLanguageSupportedError();;
			}
		}
		
		@Override
		public synchronized void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				ttsInited = true;
				check();
			} else {
				MmfLogger.warn("LanguageSupportedCheck tts init failed");
				if (tts != null) {
					tts.shutdown();
				}
				postError();
			}
		}
		
		/**
		 * Returns until both the engine exists and init succeeded, so only the later of start and
		 * onInit performs the check; the engine is shut down after the result is posted.
		 */
		private synchronized void check() {
			if (tts == null || !ttsInited) {
				return;
			}
	        int rslt = tts.isLanguageAvailable(Locale.getDefault());
	        if (rslt == TextToSpeech.LANG_AVAILABLE || rslt == TextToSpeech.LANG_COUNTRY_AVAILABLE || rslt == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
	        	postSupported(true);
	        } else {
	        	postSupported(false);
	        }
	        tts.shutdown();
		}
		
		private void postSupported(final boolean supported) {
			uiHandler.post( new Runnable() {
				@Override
				public void run() {
					callback.onLanguageIsSupported(supported);
				}
			});
		}
		
		private void postError() {
			uiHandler.post( new Runnable() {
				@Override
				public void run() {
					callback.onLanguageSupportedError();
				}
			});
		}
	}
}
