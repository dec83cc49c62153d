/*
 * Stand-in for the BioVox speaker-verification engine (libBioVox_ndk), which no registry serves.
 * A small working replacement written for this project: voiceprints are the mean and spread of
 * MFCCs over the voiced frames of 16 kHz, 16-bit speech, and verification scores their distance.
 */
#ifndef BIOVOX_NDK_H
#define BIOVOX_NDK_H

#define BV_MIN_SIGN_SECONDS 2.0f   /* speech needed to compute a voiceprint */
#define BV_MIN_VERIF_SECONDS 0.5f  /* speech needed to verify */
#define BV_ERR_LITTLE_SPEECH -210
#define BV_ERR_NO_SPEECH -211
#define BV_ERR_NO_SIGNATURE -200

int bv_create(const char *ctx_file);
void bv_destroy(void);
void bv_set_level(int level);
int bv_level(void);
int bv_num_signatures(void);
int bv_delete_signature(void);
int bv_preprocess(const short *samples, int n, int rate);
void bv_clean_preprocess(void);
float bv_quality(void);
/* Each writes its result pair (code or decision, value) into out. */
void bv_sign_from_buffer(const short *samples, int n, int rate, float out[2]);
void bv_sign_from_fileids(const char *fileids, float out[2]);
void bv_verify(const short *samples, int n, int rate, float out[2]);
int bv_save(const char *file);
int bv_load(const char *file);

#endif
