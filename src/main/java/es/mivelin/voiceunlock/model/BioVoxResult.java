/*
 * Pairs two float scores, taken either as two separate values or as the first two entries of an
 * array.
 */
package es.mivelin.voiceunlock.model;

public class BioVoxResult {
	public float result0;
	public float result1;
	
	public BioVoxResult(float result0, float result1) {
		this.result0 = result0;
		this.result1 = result1;
	}

	public BioVoxResult(float[] result) {
		this.result0 = result[0];
		this.result1 = result[1];
	}
}
