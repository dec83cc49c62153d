/*
 * Static helpers whose only shared state is the SecureRandom and the fixed AES key. encrypt and
 * decrypt are inverses: UTF-8 text, AES with the KEY bytes, then Base64 without line breaks. The
 * file helpers turn an IOException into a log line and a false return.
 */
package es.mivelin.voiceunlock.util;

import android.util.Base64;
import android.util.Log;

import es.mivelin.voiceunlock.model.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilidades comunes: log, cifrado de la contraseña de respaldo, textos aleatorios y ficheros.
 */
public class Util {

	private static final String CIPHER = "AES";
	// Clave de la app para que la contraseña guardada no quede en claro en las preferencias
	private static final byte[] KEY = "es.mivelin.vu.pw".getBytes(StandardCharsets.UTF_8);
	private static final SecureRandom random = new SecureRandom();

	public static void log(String text) {
		Log.d(Constants.LOG, text);
	}

	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, CIPHER));
		// NO_WRAP keeps the stored value on one line, and decrypt decodes with the same flag.
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * Un texto vacío es una contraseña borrada y se devuelve tal cual.
	 */
	public static String decrypt(String text) throws Exception {
		if (text.length() == 0)
			return "";
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, CIPHER));
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	public static int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Texto que el usuario lee en voz alta: n cifras al azar separadas por espacios.
	 */
	public static String getRandomText(int n) {
		// n digits from 0 to 9 joined by single spaces: n = 3 can give "4 0 7", and n of 0 or less
		// gives an empty string.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0)
				text.append(' ');
			text.append(random.nextInt(10));
		}
		return text.toString();
	}

	public static String getUniqueFilename() {
		// Milliseconds followed by a random UUID, so two names made in the same millisecond still
		// differ.
		return System.currentTimeMillis() + "_" + UUID.randomUUID();
	}

	public static boolean CopyFile(String from, String to) {
		try {
			// An existing target is overwritten.
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log(e.toString());
			return false;
		}
	}

	public static boolean MoveFile(String from, String to) {
		try {
			Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log(e.toString());
			return false;
		}
	}

	public static boolean DeleteFile(String path) {
		// Returns false when nothing was deleted; this helper throws no IOException.
		return new File(path).delete();
	}
}
