/*
 * Records from the microphone in 100 ms fragments on its own thread and splits voice from silence.
 * Each fragment's mean level is compared with a threshold measured on the opening samples, and the
 * take ends by itself on trailing silence, on no voice or at a length limit. Every fragment goes
 * to fullStream; voice is gathered, with its inner pauses, and passed in chunks to
 * bioVoxService.preprocess, and only the chunks it accepts reach preprocessByteArrayOutputStream.
 * The UI thread starts a take with control and either stops it itself, with detenerGrabacion
 * joining the thread, or receives recordDidStop posted by that thread. Subclasses set tipo and
 * override recordDidStop to act on the result.
 */
package es.mivelin.voiceunlock.activity;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.component.SoundWaveView;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.util.Util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pantalla de grabación común a la calibración, la creación y la verificación de la firma. Graba
 * del micro, separa la voz del silencio y, al terminar, llama a recordDidStop en el hilo de la UI.
 */
public class BioVoxActivity extends BaseActivity {

	/**
	 * Chooses the sample limit used in grabar; CALIBRACION also skips preprocessing.
	 */
	public enum TipoBioVox { CREACION, VERIFICACION, CALIBRACION }

	/**
	 * ESPERANDO_VOZ and GRABANDO_VOZ hold during a take, the FIN_ states are set by grabar when it
	 * ends the take, and CANCELADA is set by detenerGrabacion.
	 */
	public enum EstadosGrabacion { ESPERANDO_VOZ, GRABANDO_VOZ, FIN_SIN_VOZ, FIN_CON_VOZ, FIN_LIMITE, CANCELADA }

	/** Nivel medio mínimo para que un fragmento cuente como voz (fracción de la amplitud máxima) */
	private static final double MIN_NIVEL_VOZ = 0.005;
	/** 100 ms de audio por lectura */
	private static final int N_SAMPLES_FRAGMENTO = Constants.RECORDER_SAMPLERATE / 10;

	/**
	 * Set by the subclass before recording; grabar reads it once at the start of each take.
	 */
	protected TipoBioVox tipo;
	/**
	 * Written by both the recording thread and the UI thread; subclasses read it in recordDidStop
	 * to spot a take with no usable voice.
	 */
	protected volatile EstadosGrabacion EG;

	// GUI: título y texto del botón de control, aplicados tras setContentView
	protected String title;
	/**
	 * Also put back on the button by recordDidStop, after startRecording has replaced it with the
	 * stop text.
	 */
	protected String action;
	protected TextView instructionsText;
	protected TextView messageText;
	protected TextView spinnerText;
	protected View spinner;
	protected TextView controlButton;
	protected ProgressBar progressBar;
	/**
	 * Can be absent from a layout; the drawing call posted from grabar checks it for null.
	 */
	protected SoundWaveView soundWave;

	/**
	 * Size in bytes that a gathered voice chunk must reach before grabar hands it to
	 * preprocessing.
	 */
	protected int preprocessBufferSize = (int) Constants.N_BYTES_PREPROCESS_FAST_CPU;
	/**
	 * Every sample of the take, silence included, stored as 16-bit little-endian bytes.
	 */
	protected ByteArrayOutputStream fullStream = new ByteArrayOutputStream();
	/**
	 * Only the voice chunks that preprocessing accepted; LockActivity verifies this stream.
	 */
	protected ByteArrayOutputStream preprocessByteArrayOutputStream = new ByteArrayOutputStream();
	/**
	 * Highest fragment level seen outside voice, as a fraction of full scale.
	 */
	protected float maxSilVolume;
	/**
	 * True when voice was heard but its loudest fragment stayed below umbralVoz /
	 * FACTOR_ESCALA_MIN_VOL_VOZ.
	 */
	protected boolean lowVoice;

	protected AudioRecord recorder;
	protected Thread recordingThread;
	/**
	 * Cleared by the UI thread to stop the loop in grabar, or by grabar itself when the take ends
	 * on its own. Whichever side clears it also releases the recorder and brings about
	 * recordDidStop.
	 */
	protected volatile boolean isRecording = false;

	/**
	 * Los subtipos cargan su layout; aquí se enlazan las vistas comunes de la grabación.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Each subclass layout must hold these ids; messageText is used at once and the other
		// views later without null checks, except soundWave.
		super.setContentView(layoutResID);
		instructionsText = (TextView) findViewById(R.id.txt_instructions);
		messageText = (TextView) findViewById(R.id.txt_message);
		messageText.setTypeface(bariolLight);
		spinnerText = (TextView) findViewById(R.id.txt_spinner);
		spinner = findViewById(R.id.div_spinner);
		controlButton = (TextView) findViewById(R.id.btn_control);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		soundWave = (SoundWaveView) findViewById(R.id.div_visualizer);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		((TextView) findViewById(R.id.txt_title)).setText(title);
		controlButton.setText(action);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Salir de la pantalla cancela la grabación
		if (isRecording) {
			detenerGrabacion(EstadosGrabacion.CANCELADA);
			recordDidStop(false, false);
		}
	}

	/**
	 * El botón de control empieza la grabación, o la termina y la procesa.
	 */
	public void control(View v) {
		if (isRecording) {
			// User stop: the take is kept and processed even if grabar had not yet reached its
			// trailing silence.
			detenerGrabacion(EstadosGrabacion.FIN_CON_VOZ);
			recordDidStop(true, false);
		} else {
			startRecording();
		}
	}

	protected void startRecording() {
		// Each take starts with empty streams and a cleared preprocessing state.
		liberarBuffers();
		EG = EstadosGrabacion.ESPERANDO_VOZ;
		lowVoice = false;
		maxSilVolume = 0;
		int minBuffer = AudioRecord.getMinBufferSize(Constants.RECORDER_SAMPLERATE,
				AudioFormat.CHANNEL_IN_MONO, Constants.RECORDER_AUDIO_ENCODING);
		// The recorder buffer holds at least two fragments of 16-bit samples, 2 × N × 2 bytes; at
		// 16000 Hz that is 2 × 1600 × 2 = 6400 bytes, unless getMinBufferSize asks for more.
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, Constants.RECORDER_SAMPLERATE,
				AudioFormat.CHANNEL_IN_MONO, Constants.RECORDER_AUDIO_ENCODING,
				Math.max(minBuffer, 2 * N_SAMPLES_FRAGMENTO * 2));
		// A recorder that cannot start is released at once and no thread is created, so
		// isRecording stays false.
		try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			Toast.makeText(context, getResources().getString(R.string.txt_toast_problems_during_audio_recording), Toast.LENGTH_LONG).show();
			recorder.release();
			recorder = null;
			return;
		}
		// Set before the thread starts, because grabar loops only while it is true.
		isRecording = true;
		controlButton.setText(getString(R.string.txt_stop));
		recordingThread = new Thread(new Runnable() {
			public void run() {
				// The attenuation setting is read once per take, on the new thread.
				grabar(settings.atenuarMicActivado());
			}
		}, "BioVox Recorder");
		recordingThread.start();
	}

	/**
	 * Bucle de grabación. El nivel de silencio se mide en las primeras muestras; un fragmento es voz
	 * si supera FACTOR_ESCALA_VOZ_SILENCIO veces ese nivel, y tras la voz vuelve a ser silencio por
	 * debajo de FACTOR_ESCALA_UMBRAL_SILENCIO veces el umbral.
	 */
	protected void grabar(boolean atenuar) {
		short[] buffer = new short[N_SAMPLES_FRAGMENTO];
		// fragmento gathers voice not yet preprocessed. silencios holds silence heard after voice
		// until the voice comes back, which makes it an inner pause, or the take ends.
		ByteArrayOutputStream fragmento = new ByteArrayOutputStream();
		ByteArrayOutputStream silencios = new ByteArrayOutputStream();
		double sumaSilencio = 0, umbralVoz = 0, maxVoz = 0;
		long nMuestras = 0, nMuestrasVoz = 0, nMuestrasSilencio = 0;
		boolean enVoz = false;
		boolean preprocesar = tipo != TipoBioVox.CALIBRACION;
		// Limit in samples: N_SAMPLES_TO_VERIF is taken as it is, while the two buffer sizes are
		// in bytes and are halved at two bytes per sample.
		long limite = tipo == TipoBioVox.VERIFICACION ? (long) Constants.N_SAMPLES_TO_VERIF
				: (tipo == TipoBioVox.CREACION ? Constants.N_BYTES_BIG_INIT_BUFFER : Constants.N_BYTES_SMALL_INIT_BUFFER) / 2;

		while (isRecording) {
			int leidas = recorder.read(buffer, 0, buffer.length);
			// A zero or negative return is skipped, and the loop reads again while isRecording
			// holds.
			if (leidas <= 0) {
				continue;
			}
			double suma = 0;
			for (int i = 0; i < leidas; i++) {
				// The samples are scaled in place, so the stored audio and the measured level both
				// use the scaled values.
				if (atenuar)
					buffer[i] = (short) (buffer[i] * Constants.FACTOR_ESCALA_VOZ_BAJA);
				suma += Math.abs(buffer[i]);
			}
			// Mean absolute amplitude as a fraction of full scale: 1600 samples averaging 3277 in
			// magnitude give 3277 / 32767 ≈ 0.1.
			double nivel = suma / leidas / Short.MAX_VALUE;
			// A new array is made for each fragment, so the UI thread can draw it while buffer is
			// reused for the next read.
			final byte[] bytes = toBytes(buffer, leidas);
			fullStream.write(bytes, 0, bytes.length);
			nMuestras += leidas;
			runOnUiThread(new Runnable() {
				public void run() {
					if (soundWave != null)
						soundWave.update(bytes);
				}
			});

			// Opening phase: these fragments only feed the silence level and never count as voice.
			if (nMuestras <= Constants.N_SAMPLES_TO_GET_AVERAGE_VOLUME) {
				// Midiendo el nivel del silencio inicial
				sumaSilencio += nivel * leidas;
				// sumaSilencio / nMuestras is the sample-weighted mean level so far. The threshold
				// is FACTOR_ESCALA_VOZ_SILENCIO times that mean, never below MIN_NIVEL_VOZ, so a
				// fully silent opening still leaves a floor of 0.005.
				umbralVoz = Math.max(Constants.FACTOR_ESCALA_VOZ_SILENCIO * sumaSilencio / nMuestras, MIN_NIVEL_VOZ);
				maxSilVolume = (float) Math.max(maxSilVolume, nivel);
				continue;
			}

			// enVoz never returns to false within a take, so every fragment after the first voice
			// is judged against the scaled bar.
			boolean esVoz = enVoz ? nivel >= umbralVoz * Constants.FACTOR_ESCALA_UMBRAL_SILENCIO : nivel >= umbralVoz;
			if (esVoz) {
				enVoz = true;
				EG = EstadosGrabacion.GRABANDO_VOZ;
				nMuestrasVoz += leidas;
				// Any voice fragment restarts the trailing-silence count, so only an unbroken run
				// of silence ends the take.
				nMuestrasSilencio = 0;
				maxVoz = Math.max(maxVoz, nivel);
				// Los silencios internos se conservan
				if (!Constants.TRIM_INTERNAL_SILS)
					fragmento.write(silencios.toByteArray(), 0, silencios.size());
				// Pending silence is either dropped here, when inner silences are trimmed, or
				// dropped after being copied into fragmento.
				silencios.reset();
				fragmento.write(bytes, 0, bytes.length);
				// A chunk goes to preprocessing as soon as it holds preprocessBufferSize bytes,
				// rather than all at the end.
				if (preprocesar && fragmento.size() >= preprocessBufferSize) {
					preprocesarFragmento(fragmento);
				}
			} else {
				maxSilVolume = (float) Math.max(maxSilVolume, nivel);
				nMuestrasSilencio += leidas;
				// Silence before the first voice is never kept in fragmento.
				if (enVoz)
					silencios.write(bytes, 0, bytes.length);
			}

			// The ends are checked in this order, so a fragment that meets two of them gets the
			// first: no voice by N_SAMPLES_INICIAL_SILENCE, then trailing silence after voice,
			// then the overall limit.
			if (!enVoz && nMuestras >= Constants.N_SAMPLES_INICIAL_SILENCE) {
				EG = EstadosGrabacion.FIN_SIN_VOZ;
				break;
			}
			if (enVoz && nMuestrasSilencio >= Constants.N_SAMPLES_FINAL_SILENCE) {
				EG = EstadosGrabacion.FIN_CON_VOZ;
				break;
			}
			if (nMuestras >= limite) {
				EG = EstadosGrabacion.FIN_LIMITE;
				break;
			}
		}
		// Voice left over, however short, is still preprocessed, including when the UI thread
		// stopped the loop.
		if (preprocesar && fragmento.size() > 0) {
			preprocesarFragmento(fragmento);
		}
		// Too little voice in total is reported as no voice, whatever ended the take.
		if (EG != EstadosGrabacion.FIN_SIN_VOZ && nMuestrasVoz < Constants.N_SAMPLES_MIN_VOZ) {
			EG = EstadosGrabacion.FIN_SIN_VOZ;
		}
		// La voz es baja si nunca llega a 1/FACTOR_ESCALA_MIN_VOL_VOZ veces el umbral
		lowVoice = enVoz && maxVoz < umbralVoz / Constants.FACTOR_ESCALA_MIN_VOL_VOZ;
		Util.log("Fin de grabación: " + EG + " voz baja: " + lowVoice);

		// Still true only when the loop broke by itself. When the UI thread cleared it,
		// detenerGrabacion releases the recorder and its caller runs recordDidStop, so this block
		// is skipped.
		if (isRecording) {
			// Terminada por sí misma: se procesa en el hilo de la UI
			isRecording = false;
			liberarGrabadora();
			runOnUiThread(new Runnable() {
				public void run() {
					recordDidStop(true, false);
				}
			});
		}
	}

	protected void preprocesarFragmento(ByteArrayOutputStream fragmento) {
		byte[] bytes = fragmento.toByteArray();
		fragmento.reset();
		// A chunk that preprocessing rejects with 0 or less is dropped and never reaches
		// verification; so is every chunk while the service is unbound.
		if (bioVoxService != null && bioVoxService.preprocess(getAudioSamples(bytes), Constants.RECORDER_SAMPLERATE) > 0) {
			preprocessByteArrayOutputStream.write(bytes, 0, bytes.length);
		}
	}

	/**
	 * Para la grabación desde el hilo de la UI y espera a que termine el hilo de grabación.
	 */
	protected void detenerGrabacion(EstadosGrabacion estado) {
		// Clearing the flag lets grabar leave its loop, and join waits until the thread has
		// flushed its last chunk and set EG. The caller therefore sees the final streams.
		isRecording = false;
		if (recordingThread != null) {
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				Util.log(e.toString());
			}
		}
		// A state the loop already chose, such as FIN_SIN_VOZ or FIN_LIMITE, is kept unless this
		// is a cancel; only a take still marked GRABANDO_VOZ takes the given state.
		if (estado == EstadosGrabacion.CANCELADA || EG == EstadosGrabacion.GRABANDO_VOZ)
			EG = estado;
		liberarGrabadora();
	}

	protected void liberarGrabadora() {
		// A second call does nothing, since the first one sets recorder to null.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Llamado en el hilo de la UI al acabar la grabación. resolve es true si hay que procesarla y
	 * false si se canceló.
	 */
	protected void recordDidStop(boolean resolve, boolean second) {
		controlButton.setText(action);
		if (resolve) {
			// Se vuelve a habilitar al terminar el procesado
			controlButton.setEnabled(false);
		} else {
			// A cancelled take leaves nothing behind for the next one.
			liberarBuffers();
		}
	}

	protected short[] getAudioSamples(ByteArrayOutputStream stream) {
		return getAudioSamples(stream.toByteArray());
	}

	/**
	 * Two little-endian bytes make one sample, and an odd trailing byte is ignored: 5 bytes give 2
	 * samples.
	 */
	private static short[] getAudioSamples(byte[] bytes) {
		short[] samples = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	/**
	 * Inverse of getAudioSamples for the first n samples: n samples give 2n bytes.
	 */
	private static byte[] toBytes(short[] samples, int n) {
		ByteBuffer bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(samples, 0, n);
		return bytes.array();
	}

	/**
	 * Also clears the service's preprocessing state, so it runs before each new take and after
	 * each result has been used.
	 */
	protected void liberarBuffers() {
		fullStream.reset();
		preprocessByteArrayOutputStream.reset();
		if (bioVoxService != null) {
			bioVoxService.cleanPreprocess();
		}
	}
}
