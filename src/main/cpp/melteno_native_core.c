/*
 * libmelteno_native_core: the native side of MaxAlgo02NativeBridge and UserProfileNativeBridge.
 *
 * Every native…Result function answers with a result object built by its constructor
 * (status, code, detail, values): status 0 / code 0 / detail null / values on success, status 2 /
 * code != 0 / detail / empty values on failure. Codes follow MaxAlgo02ErrorCode.nativeCode.
 * The public …Value(s) functions run the same code and throw on failure, because their Kotlin
 * return types are non-null and nothing checks them. Crypto's key/IV natives are not part of this
 * library.
 *
 * Portable C99, libc + libm only: gcc -shared -fPIC -O2 -I$JAVA_HOME/include
 * -I$JAVA_HOME/include/linux melteno_native_core.c -o libmelteno_native_core.so -lm
 */
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* MaxAlgo02ErrorCode.nativeCode (the user-profile bridge reads the same table). */
#define CODE_NONE 0
#define CODE_INVALID_ARGUMENT 1
#define CODE_SIZE_MISMATCH 2
#define CODE_NUMERIC_FAILURE 3
#define CODE_UNEXPECTED 5

#define STATUS_SUCCESS 0
#define STATUS_FAILURE 2

/* UserProfileNativeBridge.MAX_SUPPORTED_MEAN / MAX_SUPPORTED_LOG_VARIANCE. */
#define MAX_SUPPORTED_MEAN 1.0e150
#define MAX_SUPPORTED_LOG_VARIANCE 1.0e301

/* Kotlin defaults, used by calculate() when a key is absent. */
#define DEFAULT_EPSILON 1e-9
#define DEFAULT_MAX_SLOT_FLOOR 120.0
#define DEFAULT_PROFILE_ALPHA 0.08

#define MAX_ALGO02_RESULT "com/melteno/nativecore/algo/NativeMaxAlgo02Result"
#define USER_PROFILE_RESULT "com/melteno/nativecore/userprofile/NativeUserProfileResult"

#define FAIL(c, text) do { *detail = (text); return (c); } while (0)

static int in_range(double x, double lo, double hi) { return isfinite(x) && x >= lo && x <= hi; }

/* ---------------------------------------------------------------------------------------------
 * The four calculations. Each returns a code and, on failure, points *detail at a static text.
 * ------------------------------------------------------------------------------------------- */

/*
 * Request probability Pq = beta^(-lambda * cacheMaxEcpm / max(userMean, epsilon)), capped at 1.
 * An empty cache (0.0) gives 1; a cache worth more of the user's usual eCPM gives less.
 */
static int request_probability(double cache, double mean, double lambda, double beta, double eps,
                               double *out, const char **detail)
{
    double x, pq;
    if (!in_range(eps, 0.0, HUGE_VAL) || eps == 0.0) FAIL(CODE_INVALID_ARGUMENT, "epsilon must be finite and > 0");
    if (!in_range(cache, 0.0, HUGE_VAL)) FAIL(CODE_INVALID_ARGUMENT, "cacheMaxEcpm must be finite and >= 0");
    if (!in_range(mean, 0.0, HUGE_VAL) || mean == 0.0) FAIL(CODE_INVALID_ARGUMENT, "userMean must be finite and > 0");
    if (!in_range(lambda, 0.0, HUGE_VAL)) FAIL(CODE_INVALID_ARGUMENT, "lambda must be finite and >= 0");
    if (!in_range(beta, 0.0, HUGE_VAL) || beta == 0.0) FAIL(CODE_INVALID_ARGUMENT, "beta must be finite and > 0");
    x = (cache > 0.0 && lambda > 0.0) ? lambda * (cache / fmax(mean, eps)) : 0.0;
    pq = pow(beta, -x);
    if (!(pq >= 0.0)) FAIL(CODE_NUMERIC_FAILURE, "request probability is not a number");
    *out = pq > 1.0 ? 1.0 : pq;
    return CODE_NONE;
}

/*
 * Slot base probabilities, a softmax of log weights:
 *   S_i = P(eCPM >= floor_i), eCPM ~ LogNormal(logMean, max(logSD, eps)), floored at eps
 *   u_i = min(floor_i, maxFloor) / maxFloor                    (position of the floor)
 *   k_i = omega + (1 - omega) * beta^(-lambda * max(cacheMaxEcpm - floor_i, 0) / max(userMean, eps))
 *   w_i = S_i * u_i^alpha * k_i,  p_i = w_i / sum(w)
 * k_i is the cache impulse of Pq applied to the part of the cache a floor does not clear; omega
 * is the share of weight a slot keeps however far it trails the cache (k_i = 1 without a cache).
 */
static int slot_probabilities(const double *floors, jsize n, double cache, double mean,
                              double log_mean, double log_sd, double omega, double alpha,
                              double lambda, double beta, double max_floor, double eps,
                              double *out, const char **detail)
{
    jsize i;
    double top = -HUGE_VAL, sum = 0.0;
    if (n <= 0) FAIL(CODE_INVALID_ARGUMENT, "slotFloors must not be empty");
    if (!in_range(eps, 0.0, HUGE_VAL) || eps == 0.0) FAIL(CODE_INVALID_ARGUMENT, "epsilon must be finite and > 0");
    if (!in_range(cache, 0.0, HUGE_VAL)) FAIL(CODE_INVALID_ARGUMENT, "cacheMaxEcpm must be finite and >= 0");
    if (!in_range(mean, 0.0, HUGE_VAL) || mean == 0.0) FAIL(CODE_INVALID_ARGUMENT, "userMean must be finite and > 0");
    if (!isfinite(log_mean)) FAIL(CODE_INVALID_ARGUMENT, "logMean must be finite");
    if (!in_range(log_sd, 0.0, HUGE_VAL)) FAIL(CODE_INVALID_ARGUMENT, "logStandardDeviation must be finite and >= 0");
    if (!in_range(omega, 0.0, 1.0)) FAIL(CODE_INVALID_ARGUMENT, "omega must be in [0, 1]");
    if (!in_range(alpha, 0.0, HUGE_VAL)) FAIL(CODE_INVALID_ARGUMENT, "alpha must be finite and >= 0");
    if (!in_range(lambda, 0.0, HUGE_VAL)) FAIL(CODE_INVALID_ARGUMENT, "lambda must be finite and >= 0");
    if (!in_range(beta, 0.0, HUGE_VAL) || beta == 0.0) FAIL(CODE_INVALID_ARGUMENT, "beta must be finite and > 0");
    if (!in_range(max_floor, 0.0, HUGE_VAL) || max_floor == 0.0) FAIL(CODE_INVALID_ARGUMENT, "maxFloor must be finite and > 0");
    for (i = 0; i < n; i++) {
        double f = floors[i], s, gap, k;
        if (!in_range(f, 0.0, HUGE_VAL) || f == 0.0) FAIL(CODE_INVALID_ARGUMENT, "slot floors must be finite and > 0");
        s = 0.5 * erfc((log(f) - log_mean) / (fmax(log_sd, eps) * sqrt(2.0)));
        gap = fmax(cache - f, 0.0) / fmax(mean, eps);
        k = omega + (1.0 - omega) * pow(beta, (gap > 0.0 && lambda > 0.0) ? -lambda * gap : 0.0);
        out[i] = log(fmax(s, eps)) + alpha * log(fmin(f, max_floor) / max_floor) + log(k);
        if (out[i] > top) top = out[i];
    }
    for (i = 0; i < n; i++) sum += (out[i] = exp(out[i] - top));
    if (!isfinite(sum) || !(sum > 0.0)) FAIL(CODE_NUMERIC_FAILURE, "slot weights are not finite");
    for (i = 0; i < n; i++) out[i] /= sum;
    return CODE_NONE;
}

/*
 * Failure adjustment, in slot order (the matrix only moves weight forward):
 *   stage_i = min(failCount_i / stageSize_i, maxStage_i)
 *   keep_i  = 1 - (1 - minProbe) * stage_i / maxStage_i   (1 at stage 0, minProbe at maxStage)
 * slot i keeps keep_i of its current weight (received weight included) and hands the rest to the
 * later slots j > i in proportion to T[i][j]; a row with no forward weight keeps everything.
 * The result is normalised to sum 1.
 */
static int failure_probabilities(const double *base, jsize n, const jint *fails, jsize n_fails,
                                 const jint *sizes, jsize n_sizes, const jint *stages,
                                 jsize n_stages, double min_probe, const double *matrix,
                                 jsize n_matrix, double eps, double *out, const char **detail)
{
    jsize i, j;
    double sum = 0.0;
    if (n <= 0) FAIL(CODE_INVALID_ARGUMENT, "baseProbabilities must not be empty");
    if (n_fails != n || n_sizes != n || n_stages != n || (long long) n_matrix != (long long) n * n)
        FAIL(CODE_SIZE_MISMATCH, "failCounts, stageSizes and maxStages need n values and transitionMatrix n*n");
    if (!in_range(eps, 0.0, HUGE_VAL) || eps == 0.0) FAIL(CODE_INVALID_ARGUMENT, "epsilon must be finite and > 0");
    if (!in_range(min_probe, 0.0, 1.0)) FAIL(CODE_INVALID_ARGUMENT, "minProbe must be in [0, 1]");
    for (i = 0; i < n; i++) {
        if (!in_range(base[i], 0.0, 1.0)) FAIL(CODE_INVALID_ARGUMENT, "base probabilities must be in [0, 1]");
        if (fails[i] < 0 || sizes[i] < 1 || stages[i] < 0)
            FAIL(CODE_INVALID_ARGUMENT, "failCounts and maxStages must be >= 0, stageSizes >= 1");
        sum += (out[i] = base[i]);
    }
    for (i = 0; i < (jsize) n_matrix; i++)
        if (!in_range(matrix[i], 0.0, 1.0)) FAIL(CODE_INVALID_ARGUMENT, "transition matrix cells must be in [0, 1]");
    if (!(sum > eps)) FAIL(CODE_INVALID_ARGUMENT, "base probabilities must not sum to 0");
    for (i = 0; i < n; i++) {
        const double *row = matrix + (size_t) i * (size_t) n;
        jint stage = fails[i] / sizes[i] < stages[i] ? fails[i] / sizes[i] : stages[i];
        double row_sum = 0.0, moved;
        if (stage == 0) continue;
        for (j = i + 1; j < n; j++) row_sum += row[j];
        if (!(row_sum > eps)) continue;
        moved = out[i] * (1.0 - min_probe) * stage / stages[i];
        out[i] -= moved;
        for (j = i + 1; j < n; j++) out[j] += moved * row[j] / row_sum;
    }
    for (sum = 0.0, i = 0; i < n; i++) sum += out[i];
    if (!isfinite(sum) || !(sum > eps)) FAIL(CODE_NUMERIC_FAILURE, "adjusted probabilities are not finite");
    for (i = 0; i < n; i++) out[i] /= sum;
    return CODE_NONE;
}

/*
 * User profile, exponentially weighted (a = meanAlpha, b = logAlpha, y = ln(cachedEcpm)):
 *   mean' = mean + a * (x - mean)
 *   d = y - logMean,  logMean' = logMean + b * d,  logVar' = (1 - b) * (logVar + b * d^2)
 * Without a previous logMean (the cold-start profile) logMean starts from the profile's own
 * lognormal mu, ln(mean) - logVar / 2, so the first fill blends into it. out = mean, logMean,
 * logVariance.
 */
static int user_profile(double x, double mean, double log_mean, int has_log_mean, double log_var,
                        double a, double b, double eps, double *out, const char **detail)
{
    double d;
    if (!in_range(eps, 0.0, HUGE_VAL) || eps == 0.0) FAIL(CODE_INVALID_ARGUMENT, "epsilon must be finite and > 0");
    if (!in_range(x, eps, MAX_SUPPORTED_MEAN)) FAIL(CODE_INVALID_ARGUMENT, "cachedEcpm must be in [epsilon, 1e150]");
    if (!in_range(mean, eps, MAX_SUPPORTED_MEAN)) FAIL(CODE_INVALID_ARGUMENT, "previousMean must be in [epsilon, 1e150]");
    if (!in_range(log_var, 0.0, MAX_SUPPORTED_LOG_VARIANCE))
        FAIL(CODE_INVALID_ARGUMENT, "previousLogVariance must be in [0, 1e301]");
    if (has_log_mean && !isfinite(log_mean)) FAIL(CODE_INVALID_ARGUMENT, "previousLogMean must be finite");
    if (!in_range(a, 0.0, 1.0) || !in_range(b, 0.0, 1.0)) FAIL(CODE_INVALID_ARGUMENT, "meanAlpha and logAlpha must be in [0, 1]");
    if (!has_log_mean) log_mean = log(mean) - log_var / 2.0;
    d = log(x) - log_mean;
    out[0] = mean + a * (x - mean);
    out[1] = log_mean + b * d;
    out[2] = (1.0 - b) * (log_var + b * d * d);
    if (!(out[0] > 0.0) || !isfinite(out[0]) || !isfinite(out[1]) || !in_range(out[2], 0.0, MAX_SUPPORTED_LOG_VARIANCE))
        FAIL(CODE_NUMERIC_FAILURE, "updated profile is out of the supported range");
    return CODE_NONE;
}

/* ---------------------------------------------------------------------------------------------
 * JNI glue. Classes are looked up on every call: FindClass inside a native method uses the
 * caller's class loader, and Robolectric runs each sandbox in its own loader.
 * ------------------------------------------------------------------------------------------- */

static jobject make_result(JNIEnv *env, const char *class_name, int code, const char *detail,
                           const double *values, jsize n)
{
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID ctor;
    jdoubleArray array;
    jstring text = NULL;
    if (cls == NULL) return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(IILjava/lang/String;[D)V");
    if (ctor == NULL) return NULL;
    if (code != CODE_NONE) n = 0;
    array = (*env)->NewDoubleArray(env, n);
    if (array == NULL) return NULL;
    if (n > 0) (*env)->SetDoubleArrayRegion(env, array, 0, n, values);
    if (code != CODE_NONE && (text = (*env)->NewStringUTF(env, detail)) == NULL) return NULL;
    return (*env)->NewObject(env, cls, ctor, (jint) (code == CODE_NONE ? STATUS_SUCCESS : STATUS_FAILURE),
                             (jint) code, text, array);
}

/* For the public …Value(s) functions, whose non-null results Kotlin never checks. */
static void throw_failure(JNIEnv *env, const char *algorithm, int code, const char *detail)
{
    char message[256];
    jclass cls = (*env)->FindClass(env, code == CODE_INVALID_ARGUMENT || code == CODE_SIZE_MISMATCH
                                            ? "java/lang/IllegalArgumentException"
                                            : "java/lang/IllegalStateException");
    snprintf(message, sizeof message, "%s failed: code=%d, detail=%s", algorithm, code, detail);
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static jdoubleArray to_array(JNIEnv *env, const double *values, jsize n)
{
    jdoubleArray array = (*env)->NewDoubleArray(env, n);
    if (array != NULL && n > 0) (*env)->SetDoubleArrayRegion(env, array, 0, n, values);
    return array;
}

static double *copy_doubles(JNIEnv *env, jdoubleArray array, jsize *n)
{
    double *copy;
    *n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    copy = malloc(sizeof(double) * ((size_t) *n + 1));
    if (copy != NULL && *n > 0) (*env)->GetDoubleArrayRegion(env, array, 0, *n, copy);
    return copy;
}

static jint *copy_ints(JNIEnv *env, jintArray array, jsize *n)
{
    jint *copy;
    *n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    copy = malloc(sizeof(jint) * ((size_t) *n + 1));
    if (copy != NULL && *n > 0) (*env)->GetIntArrayRegion(env, array, 0, *n, copy);
    return copy;
}

/* Copies the Java arrays, runs the calculation and leaves the values in a malloc'd *out. */
static int run_slots(JNIEnv *env, jdoubleArray floors, double cache, double mean, double log_mean,
                     double log_sd, double omega, double alpha, double lambda, double beta,
                     double max_floor, double eps, double **out, jsize *n, const char **detail)
{
    double *f = copy_doubles(env, floors, n);
    int code = CODE_UNEXPECTED;
    *detail = "out of memory";
    *out = malloc(sizeof(double) * ((size_t) *n + 1));
    if (f != NULL && *out != NULL)
        code = slot_probabilities(f, *n, cache, mean, log_mean, log_sd, omega, alpha, lambda, beta,
                                  max_floor, eps, *out, detail);
    free(f);
    return code;
}

static int run_failures(JNIEnv *env, jdoubleArray base, jintArray fails, jintArray sizes,
                        jintArray stages, double min_probe, jdoubleArray matrix, double eps,
                        double **out, jsize *n, const char **detail)
{
    jsize nf, ns, nm, nt;
    double *b = copy_doubles(env, base, n), *t = copy_doubles(env, matrix, &nt);
    jint *f = copy_ints(env, fails, &nf), *s = copy_ints(env, sizes, &ns), *m = copy_ints(env, stages, &nm);
    int code = CODE_UNEXPECTED;
    *detail = "out of memory";
    *out = malloc(sizeof(double) * ((size_t) *n + 1));
    if (b != NULL && t != NULL && f != NULL && s != NULL && m != NULL && *out != NULL)
        code = failure_probabilities(b, *n, f, nf, s, ns, m, nm, min_probe, t, nt, eps, *out, detail);
    free(b); free(t); free(f); free(s); free(m);
    return code;
}

JNIEXPORT jobject JNICALL
Java_com_melteno_nativecore_algo_MaxAlgo02NativeBridge_nativeCalculateRequestProbabilityResult(
    JNIEnv *env, jclass cls, jdouble cache, jdouble mean, jdouble lambda, jdouble beta, jdouble eps)
{
    double pq = 0.0;
    const char *detail = NULL;
    int code = request_probability(cache, mean, lambda, beta, eps, &pq, &detail);
    (void) cls;
    return make_result(env, MAX_ALGO02_RESULT, code, detail, &pq, 1);
}

JNIEXPORT jdouble JNICALL
Java_com_melteno_nativecore_algo_MaxAlgo02NativeBridge_calculateRequestProbabilityValue(
    JNIEnv *env, jclass cls, jdouble cache, jdouble mean, jdouble lambda, jdouble beta, jdouble eps)
{
    double pq = 0.0;
    const char *detail = NULL;
    int code = request_probability(cache, mean, lambda, beta, eps, &pq, &detail);
    (void) cls;
    if (code != CODE_NONE) throw_failure(env, "request_probability", code, detail);
    return pq;
}

JNIEXPORT jobject JNICALL
Java_com_melteno_nativecore_algo_MaxAlgo02NativeBridge_nativeCalculateAdSlotBaseProbabilitiesResult(
    JNIEnv *env, jclass cls, jdoubleArray floors, jdouble cache, jdouble mean, jdouble log_mean,
    jdouble log_sd, jdouble omega, jdouble alpha, jdouble lambda, jdouble beta, jdouble max_floor,
    jdouble eps)
{
    double *out;
    jsize n;
    const char *detail;
    int code = run_slots(env, floors, cache, mean, log_mean, log_sd, omega, alpha, lambda, beta,
                         max_floor, eps, &out, &n, &detail);
    jobject result = make_result(env, MAX_ALGO02_RESULT, code, detail, out, n);
    (void) cls;
    free(out);
    return result;
}

JNIEXPORT jdoubleArray JNICALL
Java_com_melteno_nativecore_algo_MaxAlgo02NativeBridge_calculateAdSlotBaseProbabilitiesValues(
    JNIEnv *env, jclass cls, jdoubleArray floors, jdouble cache, jdouble mean, jdouble log_mean,
    jdouble log_sd, jdouble omega, jdouble alpha, jdouble lambda, jdouble beta, jdouble max_floor,
    jdouble eps)
{
    double *out;
    jsize n;
    const char *detail;
    int code = run_slots(env, floors, cache, mean, log_mean, log_sd, omega, alpha, lambda, beta,
                         max_floor, eps, &out, &n, &detail);
    jdoubleArray result = NULL;
    (void) cls;
    if (code != CODE_NONE) throw_failure(env, "ad_slot_weight", code, detail);
    else result = to_array(env, out, n);
    free(out);
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_melteno_nativecore_algo_MaxAlgo02NativeBridge_nativeAdjustProbabilitiesByFailureCountsResult(
    JNIEnv *env, jclass cls, jdoubleArray base, jintArray fails, jintArray sizes, jintArray stages,
    jdouble min_probe, jdoubleArray matrix, jdouble eps)
{
    double *out;
    jsize n;
    const char *detail;
    int code = run_failures(env, base, fails, sizes, stages, min_probe, matrix, eps, &out, &n, &detail);
    jobject result = make_result(env, MAX_ALGO02_RESULT, code, detail, out, n);
    (void) cls;
    free(out);
    return result;
}

JNIEXPORT jdoubleArray JNICALL
Java_com_melteno_nativecore_algo_MaxAlgo02NativeBridge_adjustProbabilitiesByFailureCountsValues(
    JNIEnv *env, jclass cls, jdoubleArray base, jintArray fails, jintArray sizes, jintArray stages,
    jdouble min_probe, jdoubleArray matrix, jdouble eps)
{
    double *out;
    jsize n;
    const char *detail;
    int code = run_failures(env, base, fails, sizes, stages, min_probe, matrix, eps, &out, &n, &detail);
    jdoubleArray result = NULL;
    (void) cls;
    if (code != CODE_NONE) throw_failure(env, "failure_weight", code, detail);
    else result = to_array(env, out, n);
    free(out);
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_melteno_nativecore_userprofile_UserProfileNativeBridge_nativeUpdateUserProfileResult(
    JNIEnv *env, jclass cls, jdouble ecpm, jdouble mean, jdouble log_mean, jboolean has_log_mean,
    jdouble log_var, jdouble mean_alpha, jdouble log_alpha, jdouble eps)
{
    double out[3];
    const char *detail = NULL;
    int code = user_profile(ecpm, mean, log_mean, has_log_mean == JNI_TRUE, log_var, mean_alpha,
                            log_alpha, eps, out, &detail);
    (void) cls;
    return make_result(env, USER_PROFILE_RESULT, code, detail, out, 3);
}

/* ---------------------------------------------------------------------------------------------
 * calculate(inputJson): one flat JSON object naming the algorithm (MaxAlgo02Algorithm.logName)
 * and the Kotlin parameters in snake_case, for example
 *   {"algorithm":"request_probability","cache_max_ecpm":30,"user_mean":120,"lambda":4,"beta":2}
 * Arrays may be flat or nested (the transition matrix as rows). epsilon, max_floor, mean_alpha and
 * log_alpha default as in Kotlin; previous_log_mean may be absent or null. The answer mirrors the
 * result object: {"status":"success"|"failure","code":n,"detail":null|"…","values":[…]}.
 * ------------------------------------------------------------------------------------------- */

static char decimal_point(void)
{
    const char *point = localeconv()->decimal_point;
    return point != NULL && point[0] != '\0' ? point[0] : '.';
}

/* Points past `"key":` (and its blanks), or NULL when the key is absent. */
static const char *json_find(const char *json, const char *key)
{
    size_t len = strlen(key);
    const char *p;
    for (p = strchr(json, '"'); p != NULL; p = strchr(p + 1, '"')) {
        const char *q = p + 1 + len;
        if (strncmp(p + 1, key, len) != 0 || *q != '"') continue;
        for (q++; *q == ' ' || *q == '\t' || *q == '\r' || *q == '\n'; q++) {}
        if (*q != ':') continue;
        for (q++; *q == ' ' || *q == '\t' || *q == '\r' || *q == '\n'; q++) {}
        return q;
    }
    return NULL;
}

/* A JSON number, read with strtod whatever the process locale. */
static int json_number(const char *p, double *value, const char **end)
{
    char token[64];
    size_t len = strspn(p, "+-0123456789.eE"), i;
    char *stop;
    if (len == 0 || len >= sizeof token) return 0;
    for (i = 0; i < len; i++) token[i] = p[i] == '.' ? decimal_point() : p[i];
    token[len] = '\0';
    *value = strtod(token, &stop);
    if (*stop != '\0') return 0;
    if (end != NULL) *end = p + len;
    return 1;
}

/* 1 = found, 0 = absent or null (value left as is), -1 = not a number. */
static int json_double(const char *json, const char *key, double *value)
{
    const char *p = json_find(json, key);
    if (p == NULL || strncmp(p, "null", 4) == 0) return 0;
    return json_number(p, value, NULL) ? 1 : -1;
}

/* Reads a (possibly nested) array of numbers into a malloc'd buffer; 0 on bad syntax. */
static int json_array(const char *json, const char *key, double **values, jsize *n)
{
    const char *p = json_find(json, key), *q;
    int depth = 0, pass;
    *values = NULL;
    *n = 0;
    if (p == NULL || *p != '[') return 0;
    for (pass = 0; pass < 2; pass++) {
        jsize count = 0;
        for (q = p, depth = 0;;) {
            double v;
            if (*q == '[') { depth++; q++; }
            else if (*q == ']') { q++; if (--depth == 0) break; }
            else if (*q == ',' || *q == ' ' || *q == '\t' || *q == '\r' || *q == '\n') q++;
            else if (json_number(q, &v, &q)) { if (pass == 1) (*values)[count] = v; count++; }
            else { free(*values); *values = NULL; return 0; }
        }
        if (pass == 0 && (*values = malloc(sizeof(double) * ((size_t) count + 1))) == NULL) return 0;
        *n = count;
    }
    return 1;
}

static int json_ints(const double *values, jsize n, jint **ints)
{
    jsize i;
    if ((*ints = malloc(sizeof(jint) * ((size_t) n + 1))) == NULL) return 0;
    for (i = 0; i < n; i++) {
        if (!(values[i] == floor(values[i]) && fabs(values[i]) <= 2147483647.0)) return 0;
        (*ints)[i] = (jint) values[i];
    }
    return 1;
}

static int calculate_json(const char *json, double **out, jsize *n, const char **detail)
{
    static const char *const scalars[] = {
        "cache_max_ecpm", "user_mean", "lambda", "beta", "log_mean", "log_standard_deviation",
        "omega", "alpha", "min_probe", "cached_ecpm", "previous_mean", "previous_log_variance"
    };
    enum { CACHE, MEAN, LAMBDA, BETA, LOG_MEAN, LOG_SD, OMEGA, ALPHA, MIN_PROBE, ECPM, PREV_MEAN,
           PREV_LOG_VAR, SCALARS };
    double v[SCALARS], eps = DEFAULT_EPSILON, max_floor = DEFAULT_MAX_SLOT_FLOOR,
           mean_alpha = DEFAULT_PROFILE_ALPHA, log_alpha = DEFAULT_PROFILE_ALPHA, prev_log_mean = 0.0;
    int found[SCALARS], i, code, has_log_mean;
    const char *algorithm = json_find(json, "algorithm");

    *out = NULL;
    *n = 0;
    if (algorithm == NULL || *algorithm++ != '"') FAIL(CODE_INVALID_ARGUMENT, "algorithm is missing");
    for (i = 0; i < SCALARS; i++) {
        found[i] = json_double(json, scalars[i], &v[i]);
        if (found[i] < 0) FAIL(CODE_INVALID_ARGUMENT, "a parameter is not a JSON number");
    }
    has_log_mean = json_double(json, "previous_log_mean", &prev_log_mean);
    if (json_double(json, "epsilon", &eps) < 0 || json_double(json, "max_floor", &max_floor) < 0 ||
        json_double(json, "mean_alpha", &mean_alpha) < 0 || json_double(json, "log_alpha", &log_alpha) < 0 ||
        has_log_mean < 0)
        FAIL(CODE_INVALID_ARGUMENT, "a parameter is not a JSON number");

#define REQUIRE(k) if (!found[k]) FAIL(CODE_INVALID_ARGUMENT, "a required parameter is missing")
    if (strncmp(algorithm, "request_probability\"", 20) == 0) {
        REQUIRE(CACHE); REQUIRE(MEAN); REQUIRE(LAMBDA); REQUIRE(BETA);
        if ((*out = malloc(sizeof(double))) == NULL) FAIL(CODE_UNEXPECTED, "out of memory");
        *n = 1;
        return request_probability(v[CACHE], v[MEAN], v[LAMBDA], v[BETA], eps, *out, detail);
    }
    if (strncmp(algorithm, "user_profile\"", 13) == 0) {
        REQUIRE(ECPM); REQUIRE(PREV_MEAN); REQUIRE(PREV_LOG_VAR);
        if ((*out = malloc(sizeof(double) * 3)) == NULL) FAIL(CODE_UNEXPECTED, "out of memory");
        *n = 3;
        return user_profile(v[ECPM], v[PREV_MEAN], prev_log_mean, has_log_mean, v[PREV_LOG_VAR],
                            mean_alpha, log_alpha, eps, *out, detail);
    }
    if (strncmp(algorithm, "ad_slot_weight\"", 15) == 0) {
        double *floors;
        REQUIRE(CACHE); REQUIRE(MEAN); REQUIRE(LOG_MEAN); REQUIRE(LOG_SD); REQUIRE(OMEGA);
        REQUIRE(ALPHA); REQUIRE(LAMBDA); REQUIRE(BETA);
        if (!json_array(json, "slot_floors", &floors, n)) FAIL(CODE_INVALID_ARGUMENT, "slot_floors must be an array of numbers");
        if ((*out = malloc(sizeof(double) * ((size_t) *n + 1))) == NULL) code = CODE_UNEXPECTED, *detail = "out of memory";
        else code = slot_probabilities(floors, *n, v[CACHE], v[MEAN], v[LOG_MEAN], v[LOG_SD], v[OMEGA],
                                       v[ALPHA], v[LAMBDA], v[BETA], max_floor, eps, *out, detail);
        free(floors);
        return code;
    }
    if (strncmp(algorithm, "failure_weight\"", 15) == 0) {
        double *base = NULL, *fails = NULL, *sizes = NULL, *stages = NULL, *matrix = NULL;
        jint *fi = NULL, *si = NULL, *mi = NULL;
        jsize nf, ns, nm, nt;
        REQUIRE(MIN_PROBE);
        if (!json_array(json, "base_probabilities", &base, n) || !json_array(json, "fail_counts", &fails, &nf) ||
            !json_array(json, "stage_sizes", &sizes, &ns) || !json_array(json, "max_stages", &stages, &nm) ||
            !json_array(json, "transition_matrix", &matrix, &nt))
            code = CODE_INVALID_ARGUMENT, *detail = "failure_weight needs five arrays of numbers";
        else if (!json_ints(fails, nf, &fi) || !json_ints(sizes, ns, &si) || !json_ints(stages, nm, &mi))
            code = CODE_INVALID_ARGUMENT, *detail = "fail_counts, stage_sizes and max_stages must be integers";
        else if ((*out = malloc(sizeof(double) * ((size_t) *n + 1))) == NULL)
            code = CODE_UNEXPECTED, *detail = "out of memory";
        else code = failure_probabilities(base, *n, fi, nf, si, ns, mi, nm, v[MIN_PROBE], matrix, nt,
                                          eps, *out, detail);
        free(base); free(fails); free(sizes); free(stages); free(matrix); free(fi); free(si); free(mi);
        return code;
    }
#undef REQUIRE
    FAIL(CODE_INVALID_ARGUMENT, "unknown algorithm");
}

JNIEXPORT jstring JNICALL
Java_com_melteno_nativecore_algo_MaxAlgo02NativeBridge_calculate(JNIEnv *env, jclass cls, jstring input)
{
    const char *json = input == NULL ? NULL : (*env)->GetStringUTFChars(env, input, NULL);
    const char *detail = "inputJson is missing";
    double *out = NULL;
    jsize n = 0, i;
    int code = json == NULL ? CODE_INVALID_ARGUMENT : calculate_json(json, &out, &n, &detail);
    char *text = malloc(96 + strlen(detail) + (size_t) n * 32), *p;
    char point = decimal_point();
    jstring result = NULL;
    (void) cls;
    if (json != NULL) (*env)->ReleaseStringUTFChars(env, input, json);
    if (text != NULL) {
        p = text;
        if (code == CODE_NONE) {
            p += sprintf(p, "{\"status\":\"success\",\"code\":0,\"detail\":null,\"values\":[");
            for (i = 0; i < n; i++) {
                char *number = p + (i > 0);
                p += sprintf(p, "%s%.17g", i > 0 ? "," : "", out[i]);
                for (; number < p; number++) if (*number == point) *number = '.';
            }
            strcpy(p, "]}");
        } else {
            sprintf(p, "{\"status\":\"failure\",\"code\":%d,\"detail\":\"%s\",\"values\":[]}", code, detail);
        }
        result = (*env)->NewStringUTF(env, text);
    }
    free(text);
    free(out);
    return result;
}
