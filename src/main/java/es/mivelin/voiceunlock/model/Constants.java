/*
 * Collects fixed settings for the voice unlock code: audio format, sample and byte counts, intent
 * extra keys and actions, notification IDs and file names. Sample counts assume 16000 mono samples
 * per second and byte counts two bytes per sample, so N_BYTES_PER_SECOND comes out at 32000. The
 * folder and signature file names are used by BioVoxWrapper when it copies assets into app storage
 * before starting the native engine.
 */
package es.mivelin.voiceunlock.model;

import android.media.AudioFormat;

public class Constants {

	// Filters, effects, source of audio, ...
	
	public static final double FACTOR_ESCALA_VOZ_SILENCIO = 2.0f;
	/**
	 * Float literal widened to double; 0.5f is exact in float, as is the 2.0f above, so the
	 * doubles are exactly 0.5 and 2.0.
	 */
	public static final double FACTOR_ESCALA_VOZ_BAJA = 0.5f;
	public static final double FACTOR_ESCALA_MIN_VOL_VOZ = 0.3;
	public static final double FACTOR_ESCALA_UMBRAL_SILENCIO = 0.7;	
	public static final boolean TRIM_INTERNAL_SILS = false;
	/**
	 * 2400 samples at 16000 per second is 150 ms of voice.
	 */
	public static final double N_SAMPLES_MIN_VOZ = 2400.0f;

	// Buffer sizes
	
	public static final double N_SAMPLES_TO_GET_AVERAGE_VOLUME = 4000.0f; // 250 ms
	public static final double N_SAMPLES_TO_INIT = 5600.0f; // 350 ms -> (250+100) / 1000 * 16000
	public static final double N_SAMPLES_TO_VERIF = 80000.0f; // 5 segundos
	/**
	 * At 32000 bytes per second this small buffer holds 10 s of audio and the big one below holds
	 * 60 s.
	 */
	public static final int N_BYTES_SMALL_INIT_BUFFER = 320000;
	public static final int N_BYTES_BIG_INIT_BUFFER = 1920000; 

	public static final boolean TRIAL_MODE = false;
	public static final boolean DEBUG_MODE = false;
	/**
	 * Subfolder of the app's internal files directory that BioVoxWrapper creates when missing and
	 * copies its assets into.
	 */
	public static final String VOICEUNLOCK_FOLDER = "VoiceUnlock";

	public static final int NSuccessfullUnlocksToRateApp = 10;
	
	/**
	 * Read as bytes of 16-bit mono audio, 16000 is 0.5 s and the slow-CPU value 80000 is 2.5 s.
	 */
	public static final double N_BYTES_PREPROCESS_FAST_CPU = 16000.0;
	public static final double N_BYTES_PREPROCESS_SLOW_CPU = 80000.0;
	
	public static final int GUARDAR_WAV = 0;  // Don't save wav
	
	public static final boolean LOG_DEBUG = false;
	public static final String LOG = "VOICE_UNLOCK";
	
	public static final String EXTRA_ACCEPTED = "EXTRA_ACCEPTED";
	public static final String EXTRA_QUALITY = "EXTRA_QUALITY";

	public static final String EXTRA_MATCHING_SCORE = "EXTRA_MATCHING_SCORE";
	public static final String EXTRA_SPEAKER_ID = "EXTRA_SPEAKER_ID";
	public static final String EXTRA_MAX_SIL_VOLUME = "MAX_SIL_VOLUME";

	public static final int scroll_step_offset = 60;
	public static final int default_semaphore_duration = 750;

	public static final String ACTION_RESULT_VU_PARAMS = "es.develappers.dtec.voiceunlock.premium.RESULT_VU_PARAMS";
	public static final String ACTION_REQUEST_VU_PARAMS = "es.develappers.dtec.voiceunlock.free.REQUEST_VU_PARAMS";
	// Signature permission that the free version must hold to send its settings or disable this one
	public static final String PERMISSION_VU_PARAMS = "es.mivelin.voiceunlock.permission.VU_PARAMS";

	// Audio Recording
	
	public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	// Format
	public static final int RECORDER_BPP = 16;
	public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	public static final int RECORDER_SAMPLERATE = 16000;
	/**
	 * Evaluated in int arithmetic: 16000 * 16 = 256000, divided by 8 gives 32000 bytes per second
	 * for one channel.
	 */
	public static final int N_BYTES_PER_SECOND = (RECORDER_SAMPLERATE * RECORDER_BPP / 8); // mono
	
	// Silence
	
	public static final double N_SAMPLES_INTERNAL_SILENCE = 1600.0;
	/**
	 * Two bytes per 16-bit sample: 2.0 * 1600 = 3200.0, cast down to 3200 bytes, which is 100 ms
	 * of audio.
	 */
	public static final int N_BYTES_INTERNAL_SIL = (int)(2.0f*N_SAMPLES_INTERNAL_SILENCE);
	public static final double BYTES_AT_THE_END = 320.00000000000006;
	/**
	 * 16000 * 0.25f is computed in float, giving 4000.0 samples before the value is widened to
	 * double.
	 */
	public static final double N_SAMPLES_INIT_SILENCE = RECORDER_SAMPLERATE * 0.25f; // 250 ms
	/**
	 * At 16000 Hz, 12800 samples is 0.8 s and the 48000 on the next line is 3 s.
	 */
	public static final double N_SAMPLES_FINAL_SILENCE = 12800.0;
	public static final double N_SAMPLES_INICIAL_SILENCE = 48000.0;

	// Improvement
	
	public static final long MAX_N_BYTES_MEJORA_CONTINUA = 500000L; // ~ 15.6 seconds
	public static final long N_BYTES_INCR_MEJORA_CONTINUA = 100000L; // ~ 3.125 seconds

	// Notification
	
	public static final int VU_PROGRESS_NOTIFICATION_ID = 1325;
	public static final int VU_RESULT_NOTIFICATION_ID = 1326;
	public static final int VU_RATE_NOTIFICATION_ID = 1327;
	public static final int MaxNotificationIconStates = 26;
	public static final int MaxNotificationProgress = 100;

	// Files

	public static final String signFileName = "demosig.mp3";
	public static final String signFeatsFileName = "VU.sign.feat";
	public static final String consSignFileName = "VU.sign.cons";
	public static final String consSignFeatsFileName = "VU.sign.feat.cons";
	public static final String acumFeatsFileName = "VU.acum.feat";
	public static final String tempAcumFeatsFileName = "VU.acum.feat.temp";
	public static final String tempSignFeatsFileName = "VU.sign.feat.temp";
	public static final String VOICEUNLOCK_TEMP_FILE = "record__temp.raw";
	public static final String VU_TEST_RESULT_FILE = "VU_test_result.txt";
	public static final String effectiveFeatsDir = "Effective";
	public static final String consolidatedFeatsDir = "Consolidated";
	public static final String autoImprovementFileids = "VU.autoimprovement.fileids";
}
