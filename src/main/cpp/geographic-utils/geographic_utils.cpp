// JNI side of com.welvavex.util.geographiclib.GeographicUtils: UTM/UPS and MGRS/USNG conversions
// with GeographicLib, and the NAD27 <-> WGS84 datum shift with PROJ (EPSG:4267 <-> EPSG:4326).
// A coordinate basis of NAD27 means the UTM/MGRS values are on the Clarke 1866 ellipsoid in
// NAD27; WGS84 and DEFAULT mean WGS84.

#include <jni.h>

#include <GeographicLib/Constants.hpp>
#include <GeographicLib/MGRS.hpp>
#include <GeographicLib/TransverseMercator.hpp>
#include <GeographicLib/UTMUPS.hpp>
#include <GeographicLib/Utility.hpp>
#include <proj.h>

#include <cctype>
#include <cmath>
#include <cstring>
#include <mutex>
#include <sstream>
#include <stdexcept>
#include <string>
#include <vector>

using namespace GeographicLib;

namespace {

// Clarke 1866, the ellipsoid of NAD27.
const double CLARKE1866_A = 6378206.4;
const double CLARKE1866_F = 1 / 294.978698214;

// MGRS row letters of a UTM 100 km square. NAD27 MGRS (not USNG) uses the old lettering, whose
// row letters run ten places from the current ones.
const char UTM_ROWS[] = "ABCDEFGHJKLMNPQRSTUV";

std::mutex projLock;
PJ_CONTEXT *projContext = nullptr;
PJ *nad27ToWgs84 = nullptr;

// Drops the PROJ context and its transformation, under projLock.
void resetProj() {
	if (nad27ToWgs84) proj_destroy(nad27ToWgs84);
	if (projContext) proj_context_destroy(projContext);
	nad27ToWgs84 = nullptr;
	projContext = nullptr;
}

// Creates the NAD27 -> WGS84 transformation, under projLock. Grids and proj.db are looked up in
// dataPath first, then in PROJ's own search path. PROJ never goes to the network.
bool initProj(const std::string &dataPath) {
	resetProj();
	projContext = proj_context_create();
	proj_context_set_enable_network(projContext, 0);
	std::vector<std::string> paths;
	if (!dataPath.empty()) paths.push_back(dataPath);
	std::stringstream defaults(proj_info().searchpath ? proj_info().searchpath : "");
	for (std::string p; std::getline(defaults, p, ':');)
		if (!p.empty()) paths.push_back(p);
	std::vector<const char *> cpaths;
	for (const std::string &p : paths) cpaths.push_back(p.c_str());
	proj_context_set_search_paths(projContext, (int)cpaths.size(), cpaths.data());
	PJ *p = proj_create_crs_to_crs(projContext, "EPSG:4267", "EPSG:4326", nullptr);
	if (p) {
		// longitude, latitude order in degrees
		nad27ToWgs84 = proj_normalize_for_visualization(projContext, p);
		proj_destroy(p);
	}
	return nad27ToWgs84 != nullptr;
}

// Shifts lat/lon between the datums; no change when both are the same.
bool shiftDatum(bool fromNad27, bool toNad27, double &lat, double &lon) {
	if (fromNad27 == toNad27) return true;
	std::lock_guard<std::mutex> guard(projLock);
	if (!nad27ToWgs84 && !initProj("")) return false;
	PJ_COORD c = proj_coord(lon, lat, 0, 0);
	c = proj_trans(nad27ToWgs84, fromNad27 ? PJ_FWD : PJ_INV, c);
	if (!std::isfinite(c.lp.lam) || !std::isfinite(c.lp.phi) || std::fabs(c.lp.phi) > 90) return false;
	lon = c.lp.lam;
	lat = c.lp.phi;
	return true;
}

bool isNad27(JNIEnv *env, jobject basis) {
	if (!basis) return false;
	jclass cls = env->GetObjectClass(basis);
	jstring name = (jstring)env->CallObjectMethod(basis, env->GetMethodID(cls, "name", "()Ljava/lang/String;"));
	const char *chars = env->GetStringUTFChars(name, nullptr);
	bool nad27 = std::strcmp(chars, "KCB_GIS_DATUM_NAD27") == 0;
	env->ReleaseStringUTFChars(name, chars);
	return nad27;
}

std::string toString(JNIEnv *env, jstring s) {
	if (!s) return std::string();
	const char *chars = env->GetStringUTFChars(s, nullptr);
	std::string r(chars);
	env->ReleaseStringUTFChars(s, chars);
	return r;
}

void setLatLon(JNIEnv *env, jobject out, double lat, double lon) {
	jclass cls = env->GetObjectClass(out);
	env->SetDoubleField(out, env->GetFieldID(cls, "lat", "D"), lat);
	env->SetDoubleField(out, env->GetFieldID(cls, "lon", "D"), lon);
}

void setUtm(JNIEnv *env, jobject out, int zone, bool northp, double x, double y) {
	jclass cls = env->GetObjectClass(out);
	env->SetIntField(out, env->GetFieldID(cls, "zone", "I"), zone);
	env->SetBooleanField(out, env->GetFieldID(cls, "northp", "Z"), northp);
	env->SetDoubleField(out, env->GetFieldID(cls, "easting", "D"), x);
	env->SetDoubleField(out, env->GetFieldID(cls, "northing", "D"), y);
}

// Latitude/longitude to UTM/UPS on the datum's ellipsoid (throws GeographicErr when out of range).
void utmForward(bool nad27, double lat, double lon, int &zone, bool &northp, double &x, double &y) {
	if (!nad27) {
		UTMUPS::Forward(lat, lon, zone, northp, x, y);
		return;
	}
	zone = UTMUPS::StandardZone(lat, lon);
	if (zone == UTMUPS::UPS) throw GeographicErr("NAD27 has no UPS");
	northp = lat >= 0;
	TransverseMercator tm(CLARKE1866_A, CLARKE1866_F, Constants::UTM_k0());
	tm.Forward(6 * zone - 183, lat, lon, x, y);
	x += 500000;
	if (!northp) y += 10000000;
}

void utmReverse(bool nad27, int zone, bool northp, double x, double y, double &lat, double &lon) {
	if (!nad27) {
		UTMUPS::Reverse(zone, northp, x, y, lat, lon);
		return;
	}
	if (zone < UTMUPS::MINUTMZONE || zone > UTMUPS::MAXUTMZONE) throw GeographicErr("Bad NAD27 UTM zone");
	TransverseMercator tm(CLARKE1866_A, CLARKE1866_F, Constants::UTM_k0());
	tm.Reverse(6 * zone - 183, x - 500000, y - (northp ? 0 : 10000000), lat, lon);
}

// Moves the row letter of a UTM 100 km square between current and old (NAD27 MGRS) lettering.
char shiftRow(char row) {
	const char *p = std::strchr(UTM_ROWS, std::toupper((unsigned char)row));
	if (!p || !*p) return row;
	return UTM_ROWS[(p - UTM_ROWS + 10) % 20];
}

bool oldLettering(int zone, bool nad27, bool usngRun) {
	return nad27 && !usngRun && zone != UTMUPS::UPS;
}

} // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1setProj4DataPath(
		JNIEnv *env, jclass, jstring path) {
	std::lock_guard<std::mutex> guard(projLock);
	initProj(toString(env, path));
}

JNIEXPORT jchar JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1geographicLatitudeBandLetter(
		JNIEnv *, jclass, jdouble lat) {
	// 8 degree bands from 80S; X reaches 84N.
	static const char bands[] = "CDEFGHJKLMNPQRSTUVWX";
	int band = (int)std::floor((lat + 80) / 8);
	return bands[band < 0 ? 0 : band > 19 ? 19 : band];
}

JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1wgs84ToNad27(
		JNIEnv *env, jclass, jdouble lat, jdouble lon, jobject out) {
	double la = lat, lo = lon;
	if (!shiftDatum(false, true, la, lo)) return JNI_FALSE;
	setLatLon(env, out, la, lo);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1nad27ToWgs84(
		JNIEnv *env, jclass, jdouble lat, jdouble lon, jobject out) {
	double la = lat, lo = lon;
	if (!shiftDatum(true, false, la, lo)) return JNI_FALSE;
	setLatLon(env, out, la, lo);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1geographicUtmForward(
		JNIEnv *env, jclass, jdouble lat, jdouble lon, jobject inBasis, jobject outBasis, jobject out) {
	bool outNad27 = isNad27(env, outBasis);
	double la = lat, lo = lon;
	if (!shiftDatum(isNad27(env, inBasis), outNad27, la, lo)) return JNI_FALSE;
	try {
		int zone;
		bool northp;
		double x, y;
		utmForward(outNad27, la, lo, zone, northp, x, y);
		setUtm(env, out, zone, northp, x, y);
		return JNI_TRUE;
	} catch (const std::exception &) {
		return JNI_FALSE;
	}
}

JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1geographicUtmReverse(
		JNIEnv *env, jclass, jint zone, jboolean northp, jdouble easting, jdouble northing,
		jobject inBasis, jobject outBasis, jobject out) {
	bool inNad27 = isNad27(env, inBasis);
	double lat, lon;
	try {
		utmReverse(inNad27, zone, northp, easting, northing, lat, lon);
	} catch (const std::exception &) {
		return JNI_FALSE;
	}
	if (!shiftDatum(inNad27, isNad27(env, outBasis), lat, lon)) return JNI_FALSE;
	setLatLon(env, out, lat, lon);
	return JNI_TRUE;
}

// Reads "zone+hemisphere easting northing", e.g. "13n 500000 4650000" or "13N 500000E 4650000N",
// separated by blanks or commas; the hemisphere may stand apart from the zone ("13 N ...").
JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1geographicUtmParse(
		JNIEnv *env, jclass, jstring s, jobject inBasis, jobject outBasis, jobject outUtm, jobject outLocation) {
	std::string text = toString(env, s);
	for (char &c : text)
		if (c == ',') c = ' ';
	std::istringstream in(text);
	std::vector<std::string> words;
	for (std::string w; in >> w;) words.push_back(w);
	if (words.size() == 4) {
		words[0] += words[1];
		words.erase(words.begin() + 1);
	}
	if (words.size() != 3) return JNI_FALSE;
	if (!words[1].empty() && std::toupper((unsigned char)words[1].back()) == 'E') words[1].pop_back();
	if (!words[2].empty() && std::toupper((unsigned char)words[2].back()) == 'N') words[2].pop_back();
	bool inNad27 = isNad27(env, inBasis);
	int zone;
	bool northp;
	double x, y, lat, lon;
	try {
		UTMUPS::DecodeZone(words[0], zone, northp);
		x = Utility::val<double>(words[1]);
		y = Utility::val<double>(words[2]);
		utmReverse(inNad27, zone, northp, x, y, lat, lon);
	} catch (const std::exception &) {
		return JNI_FALSE;
	}
	if (!shiftDatum(inNad27, isNad27(env, outBasis), lat, lon)) return JNI_FALSE;
	setUtm(env, outUtm, zone, northp, x, y);
	setLatLon(env, outLocation, lat, lon);
	return JNI_TRUE;
}

// Fills an MGRSCoordinate at 1 m precision: the grid values are the easting and northing within
// the 100 km square in whole metres.
JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1geographicMgrsForward(
		JNIEnv *env, jclass, jdouble lat, jdouble lon, jobject inBasis, jobject outBasis, jboolean usngRun, jobject out) {
	bool outNad27 = isNad27(env, outBasis);
	double la = lat, lo = lon;
	if (!shiftDatum(isNad27(env, inBasis), outNad27, la, lo)) return JNI_FALSE;
	std::string mgrs;
	int zone;
	try {
		bool northp;
		double x, y;
		utmForward(outNad27, la, lo, zone, northp, x, y);
		MGRS::Forward(zone, northp, x, y, la, 5, mgrs);
	} catch (const std::exception &) {
		return JNI_FALSE;
	}
	if (mgrs.size() < 13) return JNI_FALSE;
	// zone digits (none for UPS), band letter, two square letters, 5 + 5 digits
	size_t letters = mgrs.size() - 13;
	char row = mgrs[letters + 2];
	if (oldLettering(zone, outNad27, usngRun)) row = shiftRow(row);
	jclass cls = env->GetObjectClass(out);
	env->SetIntField(out, env->GetFieldID(cls, "zone", "I"), zone);
	env->SetCharField(out, env->GetFieldID(cls, "latitudeZoneLetter", "C"), mgrs[letters]);
	env->SetCharField(out, env->GetFieldID(cls, "digraphEasting", "C"), mgrs[letters + 1]);
	env->SetCharField(out, env->GetFieldID(cls, "digraphNorthing", "C"), row);
	env->SetDoubleField(out, env->GetFieldID(cls, "gridEasting", "D"), std::stod(mgrs.substr(letters + 3, 5)));
	env->SetDoubleField(out, env->GetFieldID(cls, "gridNorthing", "D"), std::stod(mgrs.substr(letters + 8, 5)));
	return JNI_TRUE;
}

// The grid values are metres within the 100 km square named by the letters.
JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1geographicMgrsReverse(
		JNIEnv *env, jclass, jint zone, jchar band, jchar column, jchar row, jdouble gridEasting, jdouble gridNorthing,
		jobject inBasis, jobject outBasis, jboolean usngRun, jobject out) {
	bool inNad27 = isNad27(env, inBasis);
	if (gridEasting < 0 || gridEasting >= 100000 || gridNorthing < 0 || gridNorthing >= 100000) return JNI_FALSE;
	char square[3] = { (char)column, (char)row, 0 };
	if (oldLettering(zone, inNad27, usngRun)) square[1] = shiftRow(square[1]);
	std::string mgrs = (zone ? std::to_string(zone) : std::string()) + (char)band + square;
	double lat, lon;
	try {
		int z, prec;
		bool northp;
		double x, y;
		MGRS::Reverse(mgrs, z, northp, x, y, prec, false);
		utmReverse(inNad27, z, northp, x + gridEasting, y + gridNorthing, lat, lon);
	} catch (const std::exception &) {
		return JNI_FALSE;
	}
	if (!shiftDatum(inNad27, isNad27(env, outBasis), lat, lon)) return JNI_FALSE;
	setLatLon(env, out, lat, lon);
	return JNI_TRUE;
}

// Reads an MGRS string, or a USNG one with its parts apart ("18S UJ 23371 06519"); blanks, '_',
// '-' and ',' between the parts are dropped. The grid values are the centre of the square that the
// digits give, in metres within the 100 km square.
JNIEXPORT jboolean JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils__1geographicMgrsParse(
		JNIEnv *env, jclass, jstring s, jobject inBasis, jobject, jboolean usngRun, jobject out) {
	std::string mgrs;
	for (char c : toString(env, s))
		if (!std::isspace((unsigned char)c) && c != '_' && c != '-' && c != ',') mgrs += (char)std::toupper((unsigned char)c);
	size_t letters = 0;
	while (letters < mgrs.size() && std::isdigit((unsigned char)mgrs[letters])) letters++;
	if (letters > 2 || mgrs.size() < letters + 3) return JNI_FALSE;
	char row = mgrs[letters + 2];
	int zone;
	double x, y;
	try {
		bool northp;
		int prec;
		std::string current = mgrs;
		if (oldLettering(letters ? 1 : 0, isNad27(env, inBasis), usngRun)) current[letters + 2] = shiftRow(row);
		MGRS::Reverse(current, zone, northp, x, y, prec, true);
	} catch (const std::exception &) {
		return JNI_FALSE;
	}
	jclass cls = env->GetObjectClass(out);
	env->SetIntField(out, env->GetFieldID(cls, "zone", "I"), zone);
	env->SetCharField(out, env->GetFieldID(cls, "latitudeZoneLetter", "C"), mgrs[letters]);
	env->SetCharField(out, env->GetFieldID(cls, "digraphEasting", "C"), mgrs[letters + 1]);
	env->SetCharField(out, env->GetFieldID(cls, "digraphNorthing", "C"), row);
	env->SetDoubleField(out, env->GetFieldID(cls, "gridEasting", "D"), std::fmod(x, 100000));
	env->SetDoubleField(out, env->GetFieldID(cls, "gridNorthing", "D"), std::fmod(y, 100000));
	return JNI_TRUE;
}

} // extern "C"
