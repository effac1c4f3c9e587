package com.welvavex.util.platlib;

import android.util.Log;

import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class FormatConversions {

    private static final String[] _kSpecialPrefixes = {"Mc", "O'",};
    private static final String[] _kSpecialChars = {"-"};
    private static HashMap<String,String> _kSpecialCase;

    /**
     * One shared formatter is used by every method, so unit changes picked up by one call apply to
     * all later ones.
     */
    private final static UnitFormatter formatter = new UnitFormatter();

    /**
     * Format integer value returning it as a string. This function might get used for pulling out a "user"
     * value out of a long. Right now it's a wrapper for a more vanilla function like Long.valueof()
     */
    public static String displayPrettyInteger(long intval) {
        return Long.toString(intval);
    }

    /**
     * Format double value returning it as a string of a given precision.
     */
    public static String displayPrettyDouble(double dbl, int numberOfDigits) {
        return String.format("%." + numberOfDigits + "f", dbl);
    }

    public static String formatDistanceAllowZero(double meters) {
        // Refreshes units from preferences on each call so a changed setting shows up without
        // restarting.
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getDisplayDistanceValue(meters);
    }

    public static String formatArea(double squareMeters) {
        formatter.initOrUpdateToPreferedUnits();
        String[] areaParts = formatter.getAreaStrings(squareMeters);
        // The formatter returns at least two parts, joined with a comma, e.g. value then unit.
        return areaParts[0] + ", " + areaParts[1];
    }

    public static String formatVolume(double cbm){
        return displayPrettyDouble(cbm, 2) + " cbm";
    }

    public static String formatCurrency(double vale){
        // Always US dollars regardless of the device locale.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(vale);
    }

    /**
     * Convert the long to a string for display.
     * 
     * @param size
     *            The long value in bytes.
     * @return The filesize ready for printing.
     */
    public static String convertBytesToString(long size) {
        return formatter.convertBytesToString(size);
    }

    public static String formatTemperature(double twoPart) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getTempertureValue(twoPart);
    }

    public static String formatSpeed(double units) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getSpeedValue(units);
    }

    public static String formatPressure(double units) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatPressure(units);
    }

    public static String formatPrecipitation(double units) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatPrecipitation(units);
    }

    public static String formatElapsedTime(double seconds){
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatElapsedTime(seconds);
    }

    public static String formatAltitude(double meters){
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getElevationValue(meters);
    }

    public static String declinationText(double decl){
        formatter.initOrUpdateToPreferedUnits();
        return formatter.declinationText(decl);
    }

    public static String caseCorrectString(String propName) {

        // Built lazily and without synchronization; at present it holds only the "Llc" to "LLC"
        // mapping.
        if (_kSpecialCase == null) {
            _kSpecialCase = new HashMap<String, String>();
            _kSpecialCase.put("Llc", "LLC");
        }

        // Capitalize the first letter of each word
        String normalized = WordUtils.capitalize(propName);

        // Extract the words
        String[] strs = normalized.split("\\s+");

        // Handle special cases
        for (int i = 0; i < strs.length; i++) {
            String string = strs[i];

            // Skip if zero length
            if (string.length() == 0)
                continue;

            // Handle prefix substrings
            for (String specialPrefix : _kSpecialPrefixes) {

                if (string.startsWith(specialPrefix)) {
                    // Keeps the prefix and capitalizes what follows, e.g. "Mcdonald" becomes
                    // "McDonald" and "O'neil" becomes "O'Neil".
                    string = string.substring(0, specialPrefix.length()) + WordUtils.capitalize(string.substring(specialPrefix.length()));
                    strs[i] = string;
                }
            }

            // Handle special characters in a special way (e.g. Clinton-Smith)
            for (String specialChar : _kSpecialChars) {
                int charIndex = string.indexOf(specialChar);
                if (charIndex >= 0) {
                    // Only the first hyphen is handled, e.g. "Clinton-smith" becomes
                    // "Clinton-Smith" but "A-b-c" becomes "A-B-c".
                    string = string.substring(0, charIndex + 1) + WordUtils.capitalize(string.substring(charIndex + 1));
                    strs[i] = string;
                }
            }

            // Handle special case strings
            if (string.length() == 1) { // J S Bach should be J S Bach as well
                strs[i] = string.toUpperCase();
            } else {
                String replacement = _kSpecialCase.get(string);
                if (replacement != null) {
                    strs[i] = replacement;
                }
            }
        }

        // Join the words
        String result = StringUtils.join(strs, " ");
        return result;
    }

    public static byte[] cryptographyWithDESUsingKey(boolean flag, byte[] buffer){
        Log.d("FormatConversions", "cryptographyWithDESUsingKey > encrypt = " + flag);
        // Returns the input buffer unchanged whatever the flag.
        return buffer;
    }
}
