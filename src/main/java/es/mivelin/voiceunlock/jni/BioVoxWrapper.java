package es.mivelin.voiceunlock.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BioVoxWrapper {
	
	static {
		// Loaded once, when the class is first used. BioVox_ndk comes before the wrapper library
		// that binds the natives below. If either library is missing, class initialization fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("BioVox_ndk");
		System.loadLibrary("BioVoxWrapper");
	}
	
	/**
	 * Stays empty until createBioVox(Context) runs, and remains empty if copying the signature
	 * asset fails.
	 */
	public static String signaturesFilePath = ""; 

	/*
	 * Native methods.
	 */
	// Inicializar licencia
	public static native int initLicense(Object context);
    
	// Inicializar BioVox
	public static native int createBioVox(String firstSignFile);
	
	// Destruir BioVox
	public static native void destroyBioVox();
	
	// Cambiar nivel de seguridad
	public static native void changeSecurityLevel(int secLevel);
	
	// Leer nivel de seguridad actual
	public static native int currentSecurityLevel();
	
	// Leer nivel de seguridad máximo
	public static native int maxSecurityLevel();
	
	// Obtener número de firmas actuales
	public static native int numOfSignatures();

	// Eliminar firma
	public static native int deleteSignature(int signatureId);

	// Preprocesar fragmentos para comprobar si son válidos para crear firmas
	public static native int preprocess(short[] speechSamples, int naudio);

	// Leer calidad de la firma que hay en la posición indicada en el vector
	public static native float signatureQuality(int signatureIndex);

	// Limpiar fragmentos almacenados después de preprocess()
	public static native void cleanPreprocess();

	// Calcular una firma a partir de un buffer de audio.
	// El output consiste en una firma y un valor entero con la calidad asociada
	public static native float[] calculateSignatureFromBuffer(short[] speechSamples, int naudio, int desiredQuality);
	
	// Preprocesar buffer de audio para comprobar si son válidos para identificación
	// El output consiste en una firma y un valor entero con la calidad asociada
	public static native float[] calculateSignatureFromFile(String fileName, int desiredQuality);

	// Identificar usuario en un fichero de audio.
	// El output es el número de firma que coincide con el speaker
	// Strategy: 1 --> Todas las firmas.
	//			 2 --> Firmas filtradas por sexo.
	//			 3 --> Firma cargada previamente (loadSignatures()).
	public static native int identifySpeaker(String fileIn, int strategy, String fileOut);
	
	// Convertir buffer de audio a firma y verificar si corresponde al speaker
	// El output consiste en 2 números reales que indican los scores para el target y no-target respectivamente
	public static native float[] verifySpeaker(short[] speechSamples, int naudio, int desiredQuality);
	
	// Guardar firmas obtenidas en fichero
	public static native int saveSignatures(String file);

	// Cargar firmas de fichero
	public static native int loadSignatures(String file);

	/*
	 * End native methods.
	 */
	
	private static void copyFile(InputStream in, OutputStream out,String placeHolderText,String text) throws IOException {
	    // Copies in 1024-byte chunks. When both placeholder and text are given, each chunk is
	    // decoded with the default charset, every occurrence is replaced, and the result is
	    // re-encoded. The bytes written can therefore differ in length from the bytes read.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	    	int length = read;
	    	if (placeHolderText!=null && text!=null) {
	    		byte[] buffTmp = new byte[read];
	    		for (int i=0; i<read; i++)
	    			buffTmp[i]=buffer[i];        		
		        String str = new String(buffTmp);
		        str = str.replace(placeHolderText, text);
		        buffer=str.getBytes();
		        length = buffer.length;
	    	}	        		
	      out.write(buffer, 0, length);
	    }
	}
		  
	/**
	 * Copies an asset to filesDir/VoiceUnlock/<asset> and returns its absolute path. On any
	 * failure it returns "", with a toast if the storage is unusable.
	 */
	private static String moveAsset(Context c,String asset,String placeHolderText,String text,boolean forceCopy) {
		if (!c.getFilesDir().canWrite()) {
			Toast.makeText(c, c.getResources().getString(R.string.txt_toast_problems_during_voice_unlock_init), Toast.LENGTH_SHORT).show();
			return "";
		}
		String filesFolder = c.getFilesDir().getPath();
		
		File audioFile = new File(filesFolder,Constants.VOICEUNLOCK_FOLDER);
		if (!audioFile.exists()) {
			boolean resultado = audioFile.mkdirs();
			if (!resultado) {
				Toast.makeText(c, c.getResources().getString(R.string.txt_toast_problems_during_voice_unlock_init), Toast.LENGTH_SHORT).show();
				return "";
			}
		}
		String path=audioFile.getAbsolutePath()+File.separator+asset;

		// Without forceCopy, an existing file is reused as is, so signatures already saved at that
		// path are kept.
		if (!forceCopy) {
			File f = new File(path);
			if (f.exists())
				return path;
		}

		AssetManager am;
		try {
			am = c.getAssets();
			InputStream is = am.open(asset);
			OutputStream os = new FileOutputStream(path);	
			copyFile(is,os,placeHolderText,text);
			is.close();
		    os.flush();
		    os.close();
		} catch (IOException e) {
			return "";
		}	
		return path;
	}
	
	private static String moveAsset(Context c,String asset,boolean forceCopy) {
		return moveAsset(c,asset,null,null,forceCopy);
	}

	// Copia la firma inicial y el fichero de configuración desde los assets e inicializa BioVox
	public static int createBioVox(Context c) {
		// The signature path must be known first. It is written into demo.mp3 in place of
		// "signatures_file_path". That file is always recopied, so the substituted path stays
		// current.
		signaturesFilePath = moveAsset(c,Constants.signFileName,false);
		String ctxFile = moveAsset(c,"demo.mp3","signatures_file_path",signaturesFilePath, true);
		// If a copy failed, ctxFile is "" and is still passed to the native call.
		return createBioVox(ctxFile);
	}
}
