// JNI side of com.welvavex.util.platlib.PreGeneratedPointsFile: reads the app's points files
// (".tnvb", name/value blobs of land-ownership markers) that the plat layer (MapOverlayPlatData)
// draws and whose owner table a tap shows.
//
// The points file format (all numbers big-endian; a "string" is what Java's
// DataOutputStream.writeUTF writes: an unsigned 16-bit byte count, then modified UTF-8):
//
//   "TNVB"                            4 bytes, the magic
//   int    nameValueBlobContentVersionNumber
//   string placeCode
//   string quadKeyPrefix              the quad key that holds every marker of the file
//   string sectionTitleInLayersMenu
//   int    mapLegendImageIndex
//   string layersMenuTitle
//   string layersMenuIconLabel
//   string layersMenuShortTitle
//   int    layersMenuImageIndex
//   int    layersMenuImageNameOverlayIndex
//   string layersMenuDescription
//   string whatToPurchaseForAccess
//   string whatToPurchaseForAccessHtml
//   string layersMenuHelpNoAccessHtml
//   string layersMenuHelpHtml
//   string title
//   string blobCategory
//   string nameValueBlobProducerContentID
//   string tileProducerContentID
//   int    multiMarkerImageIndex
//   int    limitCount, then limitCount ints: limitOfMarkersPerQuad (count 0: none)
//   int    keyLevel                   the length of every marker's quad key
//   int    markerCount
//   int    offset[markerCount]        from the start of the file, of each marker record
//   marker records, sorted by quad key:
//     string quadKey                  keyLevel digits 0-3: the quad that holds the marker
//     double lat, double lon
//     int    markerImageIdx
//     string title
//     int    pairCount, then pairCount times (string name, string value): the display
//            instructions, the rows of the marker's name/value table
//
// Because the markers are sorted by quad key, the markers of any quad form one run, the "marker
// chain" the Java side walks with nextMarkerRef. A marker reference is the marker's index + 1
// (0 = no marker). A quad list (LookupPointListResult) is the run of the markers whose key starts
// with the quad's key: level = the key's length, firstMarkerReference and numberOfMarkers = the
// run, nextZoomLevelReference = the first marker of the run while the keys go one level deeper,
// else 0. The next quad level of a list is the four runs of its key followed by 0, 1, 2 and 3.
//
// A handle (the Java side's blobRefNumber) is the address of the file read into memory; 0 is none.

#include <jni.h>

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	unsigned char *data;
	size_t size;
	size_t headerPos;	// just after the magic
	int keyLevel;
	int markerCount;
	size_t offsetsPos;
} Blob;

// A cursor over the file; any read past the end sets failed.
typedef struct {
	const Blob *blob;
	size_t pos;
	int failed;
} Reader;

static jclass lookupClass, nameValueClass, headerClass;
static jmethodID lookupInit, nameValueInit, headerInit;
static jfieldID lookupLevel, lookupFirst, lookupCount, lookupNext;
static jfieldID nvName, nvValue;
static jfieldID attrsLon, attrsLat, attrsImage, attrsTitle, attrsRef;

static int need(Reader *r, size_t n) {
	if (r->failed || r->pos > r->blob->size || r->blob->size - r->pos < n) {
		r->failed = 1;
		return 0;
	}
	return 1;
}

static uint32_t readU32(Reader *r) {
	if (!need(r, 4)) return 0;
	const unsigned char *p = r->blob->data + r->pos;
	r->pos += 4;
	return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static int readInt(Reader *r) {
	return (int) (int32_t) readU32(r);
}

static double readDouble(Reader *r) {
	uint64_t high = readU32(r);
	uint64_t bits = (high << 32) | readU32(r);
	double d;
	memcpy(&d, &bits, sizeof d);
	return d;
}

// The bytes of a string (not NUL-terminated) and their count.
static const char *readUtfBytes(Reader *r, size_t *len) {
	*len = 0;
	if (!need(r, 2)) return NULL;
	size_t n = ((size_t) r->blob->data[r->pos] << 8) | r->blob->data[r->pos + 1];
	r->pos += 2;
	if (!need(r, n)) return NULL;
	const char *s = (const char *) r->blob->data + r->pos;
	r->pos += n;
	*len = n;
	return s;
}

static void skipUtf(Reader *r) {
	size_t len;
	readUtfBytes(r, &len);
}

static jstring readString(JNIEnv *env, Reader *r) {
	size_t len;
	const char *s = readUtfBytes(r, &len);
	if (s == NULL) return NULL;
	char *copy = malloc(len + 1);
	if (copy == NULL) return NULL;
	memcpy(copy, s, len);
	copy[len] = 0;
	jstring result = (*env)->NewStringUTF(env, copy);
	free(copy);
	return result;
}

// Reads the header up to keyLevel; the strings and ints go to the object when there is one.
static void readHeader(JNIEnv *env, Reader *r, jobject header) {
	static const char *fields[] = {
		"I:nameValueBlobContentVersionNumber", "S:placeCode", "S:quadKeyPrefix", "S:sectionTitleInLayersMenu",
		"I:mapLegendImageIndex", "S:layersMenuTitle", "S:layersMenuIconLabel", "S:layersMenuShortTitle",
		"I:layersMenuImageIndex", "I:layersMenuImageNameOverlayIndex", "S:layersMenuDescription",
		"S:whatToPurchaseForAccess", "S:whatToPurchaseForAccessHtml", "S:layersMenuHelpNoAccessHtml",
		"S:layersMenuHelpHtml", "S:title", "S:blobCategory", "S:nameValueBlobProducerContentID",
		"S:tileProducerContentID", "I:multiMarkerImageIndex"
	};
	for (size_t i = 0; i < sizeof fields / sizeof fields[0]; i++) {
		const char *name = fields[i] + 2;
		if (fields[i][0] == 'I') {
			int value = readInt(r);
			if (header != NULL)
				(*env)->SetIntField(env, header, (*env)->GetFieldID(env, headerClass, name, "I"), value);
		} else if (header == NULL) {
			skipUtf(r);
		} else {
			jstring value = readString(env, r);
			(*env)->SetObjectField(env, header, (*env)->GetFieldID(env, headerClass, name, "Ljava/lang/String;"), value);
			if (value != NULL) (*env)->DeleteLocalRef(env, value);
		}
	}
	int limitCount = readInt(r);
	if (limitCount < 0 || !need(r, (size_t) limitCount * 4)) {
		r->failed = 1;
		return;
	}
	if (header != NULL && limitCount > 0) {
		jintArray limits = (*env)->NewIntArray(env, limitCount);
		if (limits == NULL) return;
		for (int i = 0; i < limitCount; i++) {
			jint limit = readInt(r);
			(*env)->SetIntArrayRegion(env, limits, i, 1, &limit);
		}
		(*env)->SetObjectField(env, header, (*env)->GetFieldID(env, headerClass, "limitOfMarkersPerQuad", "[I"), limits);
		(*env)->DeleteLocalRef(env, limits);
	} else {
		r->pos += (size_t) limitCount * 4;
	}
}

// The record of a marker reference, or 0 when there is no such marker.
static int seekMarker(const Blob *blob, jlong ref, Reader *r) {
	if (blob == NULL || ref < 1 || ref > blob->markerCount) return 0;
	r->blob = blob;
	r->failed = 0;
	r->pos = blob->offsetsPos + (size_t) (ref - 1) * 4;
	r->pos = readU32(r);
	return !r->failed;
}

// The quad key of a marker (keyLevel bytes), or NULL.
static const char *markerKey(const Blob *blob, int index) {
	Reader r;
	size_t len;
	if (!seekMarker(blob, index + 1, &r)) return NULL;
	const char *key = readUtfBytes(&r, &len);
	return len == (size_t) blob->keyLevel ? key : NULL;
}

// Compares the first len bytes of a marker's key with key (a missing key sorts last).
static int compareKey(const Blob *blob, int index, const char *key, size_t len) {
	const char *k = markerKey(blob, index);
	return k == NULL ? 1 : memcmp(k, key, len);
}

// The run [*first, *first + *count) of the markers in [from, to) whose key starts with key.
static void findRun(const Blob *blob, int from, int to, const char *key, size_t len, int *first, int *count) {
	int lo = from, hi = to;
	while (lo < hi) {
		int mid = lo + (hi - lo) / 2;
		if (compareKey(blob, mid, key, len) < 0) lo = mid + 1; else hi = mid;
	}
	int start = lo;
	hi = to;
	while (lo < hi) {
		int mid = lo + (hi - lo) / 2;
		if (compareKey(blob, mid, key, len) <= 0) lo = mid + 1; else hi = mid;
	}
	*first = start;
	*count = lo - start;
}

static jobject newLookupResult(JNIEnv *env, const Blob *blob, int level, int first, int count) {
	jobject result = (*env)->NewObject(env, lookupClass, lookupInit);
	if (result == NULL) return NULL;
	(*env)->SetIntField(env, result, lookupLevel, level);
	(*env)->SetLongField(env, result, lookupFirst, count > 0 ? first + 1 : 0);
	(*env)->SetIntField(env, result, lookupCount, count);
	(*env)->SetLongField(env, result, lookupNext, count > 0 && level < blob->keyLevel ? first + 1 : 0);
	return result;
}

static jclass globalClass(JNIEnv *env, const char *name) {
	jclass local = (*env)->FindClass(env, name);
	if (local == NULL) return NULL;
	jclass global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

JNIEXPORT void JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile_nativeInit(JNIEnv *env, jclass cls) {
	lookupClass = globalClass(env, "com/welvavex/util/platlib/LookupPointListResult");
	nameValueClass = globalClass(env, "com/welvavex/util/platlib/NameValue");
	headerClass = globalClass(env, "com/welvavex/util/platlib/NameValueBlobHeader");
	jclass attrsClass = (*env)->FindClass(env, "com/welvavex/util/platlib/NameValueMarkerAttributes");
	if (lookupClass == NULL || nameValueClass == NULL || headerClass == NULL || attrsClass == NULL) return;
	lookupInit = (*env)->GetMethodID(env, lookupClass, "<init>", "()V");
	lookupLevel = (*env)->GetFieldID(env, lookupClass, "level", "I");
	lookupFirst = (*env)->GetFieldID(env, lookupClass, "firstMarkerReference", "J");
	lookupCount = (*env)->GetFieldID(env, lookupClass, "numberOfMarkers", "I");
	lookupNext = (*env)->GetFieldID(env, lookupClass, "nextZoomLevelReference", "J");
	nameValueInit = (*env)->GetMethodID(env, nameValueClass, "<init>", "()V");
	nvName = (*env)->GetFieldID(env, nameValueClass, "name", "Ljava/lang/String;");
	nvValue = (*env)->GetFieldID(env, nameValueClass, "value", "Ljava/lang/String;");
	headerInit = (*env)->GetMethodID(env, headerClass, "<init>", "()V");
	attrsLon = (*env)->GetFieldID(env, attrsClass, "lon", "D");
	attrsLat = (*env)->GetFieldID(env, attrsClass, "lat", "D");
	attrsImage = (*env)->GetFieldID(env, attrsClass, "markerImageIdx", "I");
	attrsTitle = (*env)->GetFieldID(env, attrsClass, "title", "Ljava/lang/String;");
	attrsRef = (*env)->GetFieldID(env, attrsClass, "markerRef", "J");
	(*env)->DeleteLocalRef(env, attrsClass);
}

JNIEXPORT jlong JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile__1open(JNIEnv *env, jclass cls, jstring path) {
	if (path == NULL) return 0;
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	if (cpath == NULL) return 0;
	FILE *f = fopen(cpath, "rb");
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (f == NULL) return 0;
	Blob *blob = calloc(1, sizeof *blob);
	long size = -1;
	if (blob != NULL && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 4 && fseek(f, 0, SEEK_SET) == 0
			&& (blob->data = malloc((size_t) size)) != NULL && fread(blob->data, 1, (size_t) size, f) == (size_t) size) {
		blob->size = (size_t) size;
	}
	fclose(f);
	if (blob == NULL) return 0;
	Reader r = { blob, 4, 0 };
	if (blob->size >= 4 && memcmp(blob->data, "TNVB", 4) == 0) {
		blob->headerPos = 4;
		readHeader(env, &r, NULL);
		blob->keyLevel = readInt(&r);
		blob->markerCount = readInt(&r);
		blob->offsetsPos = r.pos;
		if (blob->markerCount < 0 || !need(&r, (size_t) blob->markerCount * 4)) r.failed = 1;
	} else {
		r.failed = 1;
	}
	if (r.failed || blob->keyLevel < 0) {
		free(blob->data);
		free(blob);
		return 0;
	}
	return (jlong) (intptr_t) blob;
}

JNIEXPORT void JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile__1close(JNIEnv *env, jclass cls, jlong handle) {
	Blob *blob = (Blob *) (intptr_t) handle;
	if (blob == NULL) return;
	free(blob->data);
	free(blob);
}

JNIEXPORT jobject JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile__1getHeaderInfo(JNIEnv *env, jclass cls, jlong handle) {
	Blob *blob = (Blob *) (intptr_t) handle;
	if (blob == NULL) return NULL;
	jobject header = (*env)->NewObject(env, headerClass, headerInit);
	if (header == NULL) return NULL;
	Reader r = { blob, blob->headerPos, 0 };
	readHeader(env, &r, header);
	return header;
}

JNIEXPORT jobject JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile__1lookupPointListForQuadKey(JNIEnv *env, jclass cls,
		jlong handle, jstring quadKey) {
	Blob *blob = (Blob *) (intptr_t) handle;
	if (blob == NULL || quadKey == NULL) return NULL;
	const char *key = (*env)->GetStringUTFChars(env, quadKey, NULL);
	if (key == NULL) return NULL;
	size_t len = strlen(key);
	// a quad deeper than the keys: the markers of its ancestor at the keys' level
	if (len > (size_t) blob->keyLevel) len = (size_t) blob->keyLevel;
	int first, count;
	findRun(blob, 0, blob->markerCount, key, len, &first, &count);
	(*env)->ReleaseStringUTFChars(env, quadKey, key);
	return count == 0 ? NULL : newLookupResult(env, blob, (int) len, first, count);
}

JNIEXPORT jobjectArray JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile__1nextQuadLevelAfter(JNIEnv *env, jclass cls,
		jlong handle, jobject list) {
	Blob *blob = (Blob *) (intptr_t) handle;
	if (blob == NULL || list == NULL) return NULL;
	int level = (*env)->GetIntField(env, list, lookupLevel);
	jlong next = (*env)->GetLongField(env, list, lookupNext);
	int count = (*env)->GetIntField(env, list, lookupCount);
	if (next < 1 || next > blob->markerCount || count < 1 || level < 0 || level >= blob->keyLevel) return NULL;
	int from = (int) next - 1;
	int to = from + count > blob->markerCount ? blob->markerCount : from + count;
	const char *firstKey = markerKey(blob, from);
	if (firstKey == NULL) return NULL;
	char *key = malloc((size_t) level + 1);
	if (key == NULL) return NULL;
	memcpy(key, firstKey, (size_t) level);
	jobjectArray results = (*env)->NewObjectArray(env, 4, lookupClass, NULL);
	for (int quad = 0; results != NULL && quad < 4; quad++) {
		key[level] = (char) ('0' + quad);
		int first, n;
		findRun(blob, from, to, key, (size_t) level + 1, &first, &n);
		jobject result = newLookupResult(env, blob, level + 1, first, n);
		if (result == NULL) break;
		(*env)->SetObjectArrayElement(env, results, quad, result);
		(*env)->DeleteLocalRef(env, result);
	}
	free(key);
	return results;
}

JNIEXPORT jobjectArray JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile__1extractDisplayInstructionsForContext(JNIEnv *env,
		jclass cls, jlong handle, jlong markerRef, jint context) {
	Reader r;
	if (!seekMarker((Blob *) (intptr_t) handle, markerRef, &r)) return NULL;
	skipUtf(&r);
	r.pos += 8 + 8 + 4;
	skipUtf(&r);
	int pairs = readInt(&r);
	if (r.failed || pairs < 0 || !need(&r, (size_t) pairs * 4)) return NULL;
	jobjectArray result = (*env)->NewObjectArray(env, pairs, nameValueClass, NULL);
	for (int i = 0; result != NULL && i < pairs; i++) {
		jstring name = readString(env, &r);
		jstring value = readString(env, &r);
		if (r.failed) return NULL;
		jobject nv = (*env)->NewObject(env, nameValueClass, nameValueInit);
		if (nv == NULL) return NULL;
		(*env)->SetObjectField(env, nv, nvName, name);
		(*env)->SetObjectField(env, nv, nvValue, value);
		(*env)->SetObjectArrayElement(env, result, i, nv);
		(*env)->DeleteLocalRef(env, nv);
		if (name != NULL) (*env)->DeleteLocalRef(env, name);
		if (value != NULL) (*env)->DeleteLocalRef(env, value);
	}
	return result;
}

JNIEXPORT jlong JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile__1unpackNameValueLayerMarker(JNIEnv *env, jclass cls,
		jlong handle, jlong markerRef, jobject attrs) {
	Blob *blob = (Blob *) (intptr_t) handle;
	Reader r;
	if (attrs == NULL || !seekMarker(blob, markerRef, &r)) return 0;
	skipUtf(&r);
	double lat = readDouble(&r);
	double lon = readDouble(&r);
	int image = readInt(&r);
	jstring title = readString(env, &r);
	if (r.failed) return 0;
	(*env)->SetDoubleField(env, attrs, attrsLat, lat);
	(*env)->SetDoubleField(env, attrs, attrsLon, lon);
	(*env)->SetIntField(env, attrs, attrsImage, image);
	(*env)->SetObjectField(env, attrs, attrsTitle, title);
	(*env)->SetLongField(env, attrs, attrsRef, markerRef);
	return markerRef < blob->markerCount ? markerRef + 1 : 0;
}
