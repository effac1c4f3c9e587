// JNI side of com.welvavex.util.minizip.MiniZipUtils: reads entries of zip and zip64 archives
// (the digital map bundles) with minizip (Debian's libminizip). An entry is found by name, or
// straight from its stored position in the central directory (pos_in_zip_directory and
// num_of_file of unz64_file_pos), which skips the search through the whole directory.
//
// The position listing is one line per entry, "<entry name>,<pos_in_zip_directory>,<num_of_file>",
// lines joined by '\n': DigitalMapBundlesManager.insertDigitalMapBundleData reads it in that
// order and passes the two numbers back in the same order to loadFileFromZipFileUsingPos.
//
// minizip finds the zip64 end-of-central-directory records by itself, so zip64 files are read
// whatever is64Zip says; is64Zip picks the 64-bit file functions (unzOpen64) for the opening.

#include <jni.h>

#include <minizip/unzip.h>

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NAME_MAX_LEN 1024

static unzFile openZip(JNIEnv *env, jstring path, jboolean is64Zip) {
	if (path == NULL) return NULL;
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	if (cpath == NULL) return NULL;
	unzFile zip = is64Zip ? unzOpen64(cpath) : unzOpen(cpath);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	return zip;
}

// Makes the entry called name the current one; 0 when it is not in the archive.
static int locate(JNIEnv *env, unzFile zip, jstring name) {
	if (name == NULL) return 0;
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	if (cname == NULL) return 0;
	int found = unzLocateFile(zip, cname, 1) == UNZ_OK;
	(*env)->ReleaseStringUTFChars(env, name, cname);
	return found;
}

// Whether the current entry is called name.
static int currentIs(JNIEnv *env, unzFile zip, jstring name) {
	char current[NAME_MAX_LEN];
	if (name == NULL) return 0;
	if (unzGetCurrentFileInfo64(zip, NULL, current, sizeof current, NULL, 0, NULL, 0) != UNZ_OK) return 0;
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	if (cname == NULL) return 0;
	int same = strcmp(current, cname) == 0;
	(*env)->ReleaseStringUTFChars(env, name, cname);
	return same;
}

// The uncompressed bytes of the current entry as a Java array, or NULL when it can't be read.
static jbyteArray readCurrent(JNIEnv *env, unzFile zip) {
	unz_file_info64 info;
	if (unzGetCurrentFileInfo64(zip, &info, NULL, 0, NULL, 0, NULL, 0) != UNZ_OK) return NULL;
	if (unzOpenCurrentFile(zip) != UNZ_OK) return NULL;
	jsize size = (jsize)info.uncompressed_size;
	char *data = malloc(size > 0 ? size : 1);
	jbyteArray result = NULL;
	if (data != NULL) {
		jsize done = 0;
		int n = 1;
		while (done < size && (n = unzReadCurrentFile(zip, data + done, (unsigned)(size - done))) > 0) done += n;
		// unzCloseCurrentFile reports a CRC error once the whole entry has been read.
		if (unzCloseCurrentFile(zip) == UNZ_OK && done == size && n >= 0) {
			result = (*env)->NewByteArray(env, size);
			if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *)data);
		}
		free(data);
	} else {
		unzCloseCurrentFile(zip);
	}
	return result;
}

// Appends "<name>,<pos_in_zip_directory>,<num_of_file>" lines for count entries from the
// index-th one on (count < 0: all the rest).
static jstring listPositions(JNIEnv *env, jstring path, jlong index, jlong count, jboolean is64Zip) {
	unzFile zip = openZip(env, path, is64Zip);
	if (zip == NULL) return NULL;
	size_t cap = 4096, len = 0;
	char *out = malloc(cap);
	if (out == NULL) {
		unzClose(zip);
		return NULL;
	}
	out[0] = '\0';
	jlong i = 0;
	for (int err = unzGoToFirstFile(zip); err == UNZ_OK && (count < 0 || i < index + count); err = unzGoToNextFile(zip), i++) {
		if (i < index) continue;
		char name[NAME_MAX_LEN];
		unz64_file_pos pos;
		if (unzGetCurrentFileInfo64(zip, NULL, name, sizeof name, NULL, 0, NULL, 0) != UNZ_OK) break;
		if (unzGetFilePos64(zip, &pos) != UNZ_OK) break;
		char line[NAME_MAX_LEN + 64];
		int n = snprintf(line, sizeof line, "%s%s,%llu,%llu", len > 0 ? "\n" : "", name,
				(unsigned long long)pos.pos_in_zip_directory, (unsigned long long)pos.num_of_file);
		if (len + n + 1 > cap) {
			while (len + n + 1 > cap) cap *= 2;
			char *bigger = realloc(out, cap);
			if (bigger == NULL) break;
			out = bigger;
		}
		memcpy(out + len, line, n + 1);
		len += n;
	}
	unzClose(zip);
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_welvavex_util_minizip_MiniZipUtils_loadUNZ64FilePosFromFile(
		JNIEnv *env, jclass cls, jstring path, jboolean is64Zip) {
	return listPositions(env, path, 0, -1, is64Zip);
}

// The number of entries in the archive, or -1 when it can't be opened.
JNIEXPORT jlong JNICALL Java_com_welvavex_util_minizip_MiniZipUtils_loadUNZ64FilePosFromFileGetSize(
		JNIEnv *env, jclass cls, jstring path, jboolean is64Zip) {
	unzFile zip = openZip(env, path, is64Zip);
	if (zip == NULL) return -1;
	unz_global_info64 info;
	jlong count = unzGetGlobalInfo64(zip, &info) == UNZ_OK ? (jlong)info.number_entry : -1;
	unzClose(zip);
	return count;
}

// startPos is the index of the first entry listed and maxFilePos the most entries listed (the
// caller steps startPos by its page size up to the entry count).
JNIEXPORT jstring JNICALL Java_com_welvavex_util_minizip_MiniZipUtils_loadUNZ64FilePosFromFilePaged(
		JNIEnv *env, jclass cls, jstring path, jlong startPos, jlong maxFilePos, jboolean is64Zip) {
	return listPositions(env, path, startPos, maxFilePos, is64Zip);
}

JNIEXPORT jbyteArray JNICALL Java_com_welvavex_util_minizip_MiniZipUtils_loadFileFromZipFile(
		JNIEnv *env, jclass cls, jstring path, jstring entryFileName, jboolean is64Zip) {
	unzFile zip = openZip(env, path, is64Zip);
	if (zip == NULL) return NULL;
	jbyteArray result = locate(env, zip, entryFileName) ? readCurrent(env, zip) : NULL;
	unzClose(zip);
	return result;
}

// The position comes from the listing above (its two numbers in the same order). When it does
// not point at an entry of that name (the archive was replaced since it was listed), the entry
// is looked up by name.
JNIEXPORT jbyteArray JNICALL Java_com_welvavex_util_minizip_MiniZipUtils_loadFileFromZipFileUsingPos(
		JNIEnv *env, jclass cls, jstring path, jstring entryFileName, jlong posInZipDirectory, jlong numOfFile,
		jboolean is64Zip) {
	unzFile zip = openZip(env, path, is64Zip);
	if (zip == NULL) return NULL;
	unz64_file_pos pos;
	pos.pos_in_zip_directory = (ZPOS64_T)posInZipDirectory;
	pos.num_of_file = (ZPOS64_T)numOfFile;
	int found = (unzGoToFilePos64(zip, &pos) == UNZ_OK && currentIs(env, zip, entryFileName))
			|| locate(env, zip, entryFileName);
	jbyteArray result = found ? readCurrent(env, zip) : NULL;
	unzClose(zip);
	return result;
}

// The entry's modification time (the zip's local date and time) in seconds since the epoch, or
// -1 when the entry is not there.
JNIEXPORT jlong JNICALL Java_com_welvavex_util_minizip_MiniZipUtils_getModDateTime(
		JNIEnv *env, jclass cls, jstring zippedfilePath, jstring fileName, jboolean is64Zip) {
	unzFile zip = openZip(env, zippedfilePath, is64Zip);
	if (zip == NULL) return -1;
	jlong result = -1;
	unz_file_info64 info;
	if (locate(env, zip, fileName) && unzGetCurrentFileInfo64(zip, &info, NULL, 0, NULL, 0, NULL, 0) == UNZ_OK) {
		struct tm t;
		memset(&t, 0, sizeof t);
		t.tm_sec = info.tmu_date.tm_sec;
		t.tm_min = info.tmu_date.tm_min;
		t.tm_hour = info.tmu_date.tm_hour;
		t.tm_mday = info.tmu_date.tm_mday;
		t.tm_mon = info.tmu_date.tm_mon;
		t.tm_year = info.tmu_date.tm_year - 1900;
		t.tm_isdst = -1;
		result = (jlong)mktime(&t);
	}
	unzClose(zip);
	return result;
}
