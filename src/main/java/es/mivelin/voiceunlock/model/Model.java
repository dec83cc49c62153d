/*
 * Holds one shared instance, created eagerly when the class loads, that carries a BioVoxWrapper
 * reference.
 */
package es.mivelin.voiceunlock.model;

import es.mivelin.voiceunlock.jni.BioVoxWrapper;

public class Model {
	// Singleton
	private static Model instance = new Model();
	public BioVoxWrapper bioVox;

	protected Model() { 
	}

	public static Model getInstance() {
		return instance;
	}
}
