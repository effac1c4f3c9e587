/*
 * Drops speed spikes by checking each speed change against an acceleration limit, and returns
 * FIX_NOT_UPDATED for rejected fixes. Speeds outside 0 to MAX_SPEED are dropped first. The first
 * three in-range fixes only seed the reference fix. After that, each fix is compared with the last
 * accepted fix, or with lastFix until one is accepted.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Filter that removes large unwarranted spikes in the speed data.<BR>
 * It uses the acceleration to judge whether a measured speed is valid
 * or no, compared against the last good fix. After more than MAX_BAD_FIXES
 * rejected fixes, a fix is also accepted when it agrees with the previous fix.
 */
public class SpeedSpikeFilter implements GpsFixFilter {

    private static final int MAX_BAD_FIXES = 5;
    private static double max_acceleration = 0.486;
    private GpsFixData lastFix = null;
	private GpsFixData lastGoodFix = null;
	private int badFixCount = 0;
	private GpsFixData[] initialFixes = new GpsFixData[3];
	private int fixIndex = 0;
	
	private static final double MAX_SPEED = 321.8688;
	private static final double MIN_SPEED = 0.0;
	
    public SpeedSpikeFilter() {
    }
    
    public GpsFixData getFilteredFix(GpsFixData currentFix) {
    	// A fix without a speed skips every check and is returned unchanged. A null fix goes in
    	// and comes out as FIX_NOT_UPDATED.
    	if (currentFix == null || 
    		(currentFix.hasSpeed() && 
             currentFix.getSpeed() != Double.NaN))
    	{
	    	if (currentFix == null ||
	    	    !(currentFix.getSpeed() >= MIN_SPEED) ||
		    	!(currentFix.getSpeed() <= MAX_SPEED)) 
	    	{
		    	// With fewer than two seed fixes stored, an out-of-range speed discards them and
		    	// seeding starts over. Two or more stored seeds are kept.
		    	if (fixIndex < initialFixes.length - 1) {
		    		initialFixes = new GpsFixData[3];
		    		fixIndex = 0;
		    	}
	    		currentFix = GpsFixData.FIX_NOT_UPDATED;	    		
	    	}
	    	else {
		    	if (lastFix == null) {
		    		if (fixIndex < initialFixes.length) {
		    			initialFixes[fixIndex] = currentFix;
		    			fixIndex++;
		    		}
		    		else {
		    			double spdDiff01 = Math.abs(initialFixes[1].getSpeed() - initialFixes[0].getSpeed());
		    			double spdDiff12 = Math.abs(initialFixes[2].getSpeed() - initialFixes[1].getSpeed());
		    			double spdDiff20 = Math.abs(initialFixes[0].getSpeed() - initialFixes[2].getSpeed());
		    			
		    			// The middle seed is picked when the first pair agrees at least as closely
		    			// as the other pairs, otherwise the third. For example, speeds 10, 11 and
		    			// 20 give differences 1, 9 and 10, so the fix with 11 becomes lastFix.
		    			if (spdDiff01 <= spdDiff12 && spdDiff01 <= spdDiff20) lastFix = initialFixes[1];
		    			else lastFix = initialFixes[2];
		    		}
		    		// Seed fixes, including the fourth fix that triggers the choice, are never
		    		// passed on.
		    		currentFix = GpsFixData.FIX_NOT_UPDATED;
		    	}
		    	else {
		    		if (lastGoodFix == null) {
		    			long tDiffSecs = currentFix.getTimestamp() - lastFix.getTimestamp();
		    			double speedInc = currentFix.getSpeed() - lastFix.getSpeed();
		    			// With the default limit 0.486 and a timestamp gap of 1000, the bound is
		    			// 0.486*1000*36 = 17496, so a rise of up to 1.7496 passes. A speed drop
		    			// with a non-negative gap always passes.
		    			if (speedInc * 10000 <= max_acceleration * tDiffSecs * 36.0) {
		    				lastFix = currentFix;
		    				lastGoodFix = currentFix;
		    				badFixCount = 0;
		    			}
		    			else {
		    				badFixCount++;
				    		// Even a rejected fix becomes lastFix, so the next fix is judged
				    		// against it.
				    		lastFix = currentFix;
				    		currentFix = GpsFixData.FIX_NOT_UPDATED;	    		
		    			}
		    		}
		    		else {
		    			long tDiffSecs = currentFix.getTimestamp() - lastGoodFix.getTimestamp();
		    			double speedInc = currentFix.getSpeed() - lastGoodFix.getSpeed();
		    			if (speedInc * 10000 <= max_acceleration * tDiffSecs * 36.0) {
		    				lastFix = currentFix;
		    				lastGoodFix = currentFix;
		    				badFixCount = 0;
		    			}
		    			else {
		    				// After more than five rejections in a row, a fix that fails against
		    				// lastGoodFix is retried against the previous fix. This lets a lasting
		    				// speed change be accepted.
		    				if (badFixCount > MAX_BAD_FIXES) {
		    					tDiffSecs = currentFix.getTimestamp() - lastFix.getTimestamp();
		    					speedInc = currentFix.getSpeed() - lastFix.getSpeed();
				    			if (speedInc * 10000 <= max_acceleration * tDiffSecs * 36.0) {
				    				lastFix = currentFix;
				    				lastGoodFix = currentFix;
				    				badFixCount = 0;
				    				return currentFix;
				    			}
		    				}
		    				
		    				badFixCount++;
				    		lastFix = currentFix;
				    		currentFix = GpsFixData.FIX_NOT_UPDATED;	    		
		    			}
		    		}
		    	}
	    	}
    	}
    	
    	return currentFix;
    }

    public void reset() {
    	lastFix = null;
		lastGoodFix = null;
    	badFixCount = 0;
    	initialFixes = new GpsFixData[3];
    	fixIndex = 0;
    }
	
	/**
	 * Sets the acceleration threshold used to determine whether a new
	 * speed reported is valid or no.
	 *  
	 * @param accel is the new acceleration threshold.
	 */
    public static void setAccelerationThreshold(double accel)
    {
    	// The threshold is static, so changing it affects every instance at once.
    	max_acceleration = accel;
    }
}
