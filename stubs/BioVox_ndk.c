/*
 * Stand-in for the BioVox speaker-verification engine (libBioVox_ndk), which no registry serves.
 * A small working replacement written for this project, not the vendor's code: it keeps one
 * voiceprint (mean and spread of 12 MFCCs over the voiced frames of 16 kHz, 16-bit speech),
 * writes each sample's voiced speech as a raw 16-bit PCM feature file, and scores a new sample
 * by its distance to the voiceprint against a threshold set by the security level (0..100).
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "BioVox_ndk.h"

#define RATE 16000
#define BLOCK 160          /* 10 ms */
#define FRAME 400          /* 25 ms */
#define NFFT 512
#define NMEL 26
#define NCEP 12
#define MAX_PATH 1024

static struct {
	int created;
	char folder[MAX_PATH];
	char sign[MAX_PATH];   /* the signatures file read at create */
	int has_sign;
	float seconds;
	float mean[NCEP], spread[NCEP];
	int level;
	long kept;             /* samples kept by preprocess */
} bv = { 0, "", "", 0, 0, {0}, {0}, 50, 0 };

/* ---------- voiced speech ---------- */

static double block_rms(const short *s, int n) {
	double e = 0;
	for (int i = 0; i < n; i++)
		e += (double) s[i] * s[i];
	return sqrt(e / n);
}

/* Copies the voiced 10 ms blocks of samples to out (room for n) and returns how many samples. A
 * block is voiced above 1/10 of the loudest block's level and above a floor of ~-50 dBFS. */
static int voiced(const short *s, int n, short *out) {
	double max = 0;
	for (int i = 0; i + BLOCK <= n; i += BLOCK) {
		double r = block_rms(s + i, BLOCK);
		if (r > max)
			max = r;
	}
	double thr = fmax(max / 10.0, 100.0);
	int m = 0;
	for (int i = 0; i + BLOCK <= n; i += BLOCK) {
		if (block_rms(s + i, BLOCK) >= thr) {
			memcpy(out + m, s + i, BLOCK * sizeof(short));
			m += BLOCK;
		}
	}
	return m;
}

/* ---------- MFCC ---------- */

static void fft(double *re, double *im, int n) {
	for (int i = 1, j = 0; i < n; i++) {
		int bit = n >> 1;
		for (; j & bit; bit >>= 1)
			j ^= bit;
		j ^= bit;
		if (i < j) {
			double t = re[i]; re[i] = re[j]; re[j] = t;
			t = im[i]; im[i] = im[j]; im[j] = t;
		}
	}
	for (int len = 2; len <= n; len <<= 1) {
		double a = -2 * M_PI / len;
		for (int i = 0; i < n; i += len) {
			for (int k = 0; k < len / 2; k++) {
				double wr = cos(a * k), wi = sin(a * k);
				double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
				double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
				re[i + k + len / 2] = re[i + k] - xr;
				im[i + k + len / 2] = im[i + k] - xi;
				re[i + k] += xr;
				im[i + k] += xi;
			}
		}
	}
}

static double mel(double f) { return 2595.0 * log10(1 + f / 700.0); }

/* One frame's cepstrum c1..c12 into cep. */
static void mfcc(const short *s, double *cep) {
	double re[NFFT] = {0}, im[NFFT] = {0}, bands[NMEL] = {0};
	for (int i = 0; i < FRAME; i++) {
		double x = s[i] - (i > 0 ? 0.97 * s[i - 1] : 0);
		re[i] = x * (0.54 - 0.46 * cos(2 * M_PI * i / (FRAME - 1)));
	}
	fft(re, im, NFFT);
	double lo = mel(100), hi = mel(7600);
	for (int b = 0; b < NMEL; b++) {
		double f0 = 700 * (pow(10, (lo + (hi - lo) * b / (NMEL + 1)) / 2595) - 1);
		double f1 = 700 * (pow(10, (lo + (hi - lo) * (b + 1) / (NMEL + 1)) / 2595) - 1);
		double f2 = 700 * (pow(10, (lo + (hi - lo) * (b + 2) / (NMEL + 1)) / 2595) - 1);
		for (int k = 0; k <= NFFT / 2; k++) {
			double f = (double) k * RATE / NFFT, w = 0;
			if (f > f0 && f <= f1) w = (f - f0) / (f1 - f0);
			else if (f > f1 && f < f2) w = (f2 - f) / (f2 - f1);
			bands[b] += w * (re[k] * re[k] + im[k] * im[k]);
		}
		bands[b] = log(bands[b] + 1e-3);
	}
	for (int c = 1; c <= NCEP; c++) {
		double sum = 0;
		for (int b = 0; b < NMEL; b++)
			sum += bands[b] * cos(M_PI * c * (b + 0.5) / NMEL);
		cep[c - 1] = sum;
	}
}

/* Mean and spread of the cepstra of voiced speech; returns the number of frames. */
static int stats(const short *s, int n, float *mean, float *spread) {
	double sum[NCEP] = {0}, sq[NCEP] = {0}, cep[NCEP];
	int frames = 0;
	for (int i = 0; i + FRAME <= n; i += BLOCK, frames++) {
		mfcc(s + i, cep);
		for (int c = 0; c < NCEP; c++) {
			sum[c] += cep[c];
			sq[c] += cep[c] * cep[c];
		}
	}
	for (int c = 0; c < NCEP && frames > 0; c++) {
		mean[c] = sum[c] / frames;
		spread[c] = sqrt(fmax(sq[c] / frames - mean[c] * mean[c], 1e-6));
	}
	return frames;
}

/* ---------- files ---------- */

static void feat_path(char *path, const char *name) {
	snprintf(path, MAX_PATH, "%s/%s", bv.folder, name);
}

static void write_pcm(const char *name, const short *s, int n) {
	char path[MAX_PATH];
	feat_path(path, name);
	FILE *f = fopen(path, "wb");
	if (f) {
		fwrite(s, sizeof(short), n, f);
		fclose(f);
	}
}

int bv_save(const char *file) {
	FILE *f = fopen(file, "w");
	if (!f)
		return -1;
	fprintf(f, "BVSIG 1\nn %d\nseconds %f\n", bv.has_sign, bv.seconds);
	for (int c = 0; c < NCEP && bv.has_sign; c++)
		fprintf(f, "%f %f\n", bv.mean[c], bv.spread[c]);
	fclose(f);
	return 0;
}

int bv_load(const char *file) {
	FILE *f = fopen(file, "r");
	int n = 0, ok;
	float seconds = 0;
	if (!f)
		return -1;
	ok = fscanf(f, "BVSIG 1 n %d seconds %f", &n, &seconds) == 2;
	for (int c = 0; c < NCEP && ok && n == 1; c++)
		ok = fscanf(f, "%f %f", &bv.mean[c], &bv.spread[c]) == 2;
	fclose(f);
	if (!ok)
		return -1;
	bv.has_sign = n == 1;
	bv.seconds = bv.has_sign ? seconds : 0;
	return 0;
}

/* ---------- engine ---------- */

int bv_create(const char *ctx_file) {
	char line[MAX_PATH], sign[MAX_PATH] = "";
	FILE *f = fopen(ctx_file, "r");
	if (!f)
		return 0;
	while (fgets(line, sizeof line, f)) {
		if (strncmp(line, "signatures=", 11) == 0) {
			strncpy(sign, line + 11, MAX_PATH - 1);
			sign[strcspn(sign, "\r\n")] = 0;
		}
	}
	fclose(f);
	/* The voiceprint file lives in the VoiceUnlock folder, beside the feature files. */
	strncpy(bv.folder, sign, MAX_PATH - 1);
	char *slash = strrchr(bv.folder, '/');
	if (slash)
		*slash = 0;
	bv.has_sign = 0;
	bv.seconds = 0;
	bv.level = 50;
	bv_load(sign);
	strcpy(bv.sign, sign);
	bv.created = 1;
	return 1;
}

void bv_destroy(void) {
	bv.created = 0;
	bv.has_sign = 0;
	bv.kept = 0;
}

void bv_set_level(int level) {
	bv.level = level < 0 ? 0 : (level > 100 ? 100 : level);
}

int bv_level(void) { return bv.level; }

int bv_num_signatures(void) { return bv.has_sign; }

/* The signatures file read at create is emptied too, so the voiceprint does not come back. */
int bv_delete_signature(void) {
	bv.has_sign = 0;
	bv.seconds = 0;
	if (bv.sign[0])
		bv_save(bv.sign);
	return 0;
}

/* A fragment is fit for a voiceprint when at least a third of it is voiced. */
int bv_preprocess(const short *samples, int n, int rate) {
	short *v = malloc(sizeof(short) * (n + 1));
	int m = voiced(samples, n, v);
	free(v);
	if (rate != RATE || n == 0 || m * 3 < n)
		return 0;
	bv.kept += n;
	return 1;
}

void bv_clean_preprocess(void) { bv.kept = 0; }

/* 10 s of voiced speech or more is full quality. */
float bv_quality(void) {
	return bv.has_sign ? fminf(1.0f, bv.seconds / 10.0f) : -1.0f;
}

static int compute(const short *v, int m, float out[2]) {
	if (m < BV_MIN_SIGN_SECONDS * RATE) {
		out[0] = m == 0 ? BV_ERR_NO_SPEECH : BV_ERR_LITTLE_SPEECH;
		out[1] = 0;
		return 0;
	}
	stats(v, m, bv.mean, bv.spread);
	bv.has_sign = 1;
	bv.seconds = (float) m / RATE;
	out[0] = 0;
	out[1] = 1;
	return 1;
}

void bv_sign_from_buffer(const short *samples, int n, int rate, float out[2]) {
	short *v = malloc(sizeof(short) * (n + 1));
	int m = rate == RATE ? voiced(samples, n, v) : 0;
	if (compute(v, m, out))
		write_pcm("VU.sign.feat.temp", v, m);
	free(v);
}

void bv_sign_from_fileids(const char *fileids, float out[2]) {
	char line[MAX_PATH];
	long total = 0, cap = RATE * 60;
	short *all = malloc(sizeof(short) * cap);
	FILE *list = fopen(fileids, "r");
	out[0] = -1;
	out[1] = 0;
	if (!list) {
		free(all);
		return;
	}
	while (fgets(line, sizeof line, list)) {
		line[strcspn(line, "\r\n")] = 0;
		FILE *f = fopen(line, "rb");
		if (!f)
			continue;
		size_t r;
		while (1) {
			if (total + RATE > cap) {
				cap *= 2;
				all = realloc(all, sizeof(short) * cap);
			}
			r = fread(all + total, sizeof(short), RATE, f);
			if (r == 0)
				break;
			total += r;
		}
		fclose(f);
	}
	fclose(list);
	compute(all, (int) total, out);
	free(all);
}

/* Score 0..1 from the spread-normalised distance of the sample's cepstra to the voiceprint. The
 * threshold rises with the security level: 0.30 at level 0, 0.55 at 50, 0.80 at 100. */
void bv_verify(const short *samples, int n, int rate, float out[2]) {
	short *v = malloc(sizeof(short) * (n + 1));
	int m = rate == RATE ? voiced(samples, n, v) : 0;
	float mean[NCEP], spread[NCEP];
	out[1] = 0;
	if (m < BV_MIN_VERIF_SECONDS * RATE) {
		out[0] = m == 0 ? BV_ERR_NO_SPEECH : BV_ERR_LITTLE_SPEECH;
	} else if (!bv.has_sign) {
		out[0] = BV_ERR_NO_SIGNATURE;
	} else {
		stats(v, m, mean, spread);
		double d = 0;
		for (int c = 0; c < NCEP; c++) {
			double z = (mean[c] - bv.mean[c]) / bv.spread[c];
			d += z * z;
		}
		double score = exp(-2 * d / NCEP);
		double threshold = 0.30 + 0.50 * bv.level / 100.0;
		out[0] = score >= threshold ? 1 : 0;
		out[1] = (float) score;
		write_pcm("VU.acum.feat.temp", v, m);
	}
	free(v);
}
