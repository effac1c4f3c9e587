package com.welvavex.mobile.util;

/**
 * Helper class for working with value flags that are sent between Device and
 * Server.
 * <p>
 * Example of flags being sent: Objects declared in CAS are sent with an extra
 * integer before the struct data that has flags indicating which optional
 * struct elements are present in this instance.
 * <p>
 * This class can be used to either read information from a set of flags, or to
 * set the information in a set of flags.
 * <p>
 * There are several methods for reading and writing the flags. See also
 * <code>getIntegerValue()</code> to get the value of all the flags.
 * 
 */
public class Flags {
	/**
	 * The value of <code>Flags.getIntegerValue()</code> where all flags are
	 * <code>false</code>
	 */
	public static final int ALL_FLAGS_OFF = 0;
	/**
	 * The value of <code>Flags.getIntegerValue()</code> where all flags are
	 * <code>true</code>
	 */
	public static final int ALL_FLAGS_ON = 0x7fffffff;
	
	/**
	 * Bit n holds flag n, so only bits 0 to 30 are reachable; bit 31 (the sign bit) is never set
	 * or read by the index methods, which is why ALL_FLAGS_ON is 0x7fffffff.
	 */
	private int flags;
	/**
	 * Cursor shared by getNextFlag and setNextFlag, so mixing reads and writes on one instance
	 * advances the same position.
	 */
	private int flagIndex;

	/**
	 * Create the and initialize all flags to their default value of
	 * <code>false</code>
	 */
	public Flags() {
		this(ALL_FLAGS_OFF);
	}

	/**
	 * Create the and initialize flags to the given integer value. Each flag
	 * will be set to <code>false</code> if the bit at the correct location in
	 * the flags value is <code>0</code>, and set to <code>true</code> if it
	 * is <code>1</code>. Bit 0 (the 0x1s place) corresponds to flag 0, Bit 1
	 * (0x2 place) corresponds to flag one, etc..
	 * 
	 * @param flags
	 */
	public Flags(int flags) {
		this.flags = flags;
		// A new instance always starts its cursor at flag 0, whatever bits were passed in.
		this.flagIndex = 0;
	}
	
	/**
	 * Get the integer value of all the flags.
	 * @return
	 */
	public int getIntegerValue(){
		return flags;
	}

	/**
	 * Get the flag's value at the specified flag index. (The first flag is flag
	 * 0)
	 * 
	 * @param flagIndex
	 * the flag index we want, must be an integer between 0 and 30
	 * @return
	 * <code>true</code> if the flag's value is <code>true</code>,
	 * <code>false</code> if it's <code>false</code> or we were not able to
	 * retrieve the value.
	 */
	public boolean getFlag(int flagIndex) {
		// Out-of-range indexes fall through and report false instead of throwing.
		boolean flag = false;

		// If we have a valid index
		if (flagIndex >= 0 && flagIndex <= 30) {
			// Get the bit corresponding with the given index (0 gives 0x1, 1
			// gives
			// 0x2, 2 gives 0x4, etc..)
			int flagValue = (int)MathUtil.pow(2, flagIndex);

			// If the value corresponding with the given index is true
			if ((this.flags & flagValue) == flagValue) {
				// Set the value we're getting to true
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Gets the next flag's value. The flag index is shared with setNextFlag
	 * and affected by resetFlagIndex. Past flag 30 it returns
	 * <code>false</code>.
	 * 
	 * @return <code>true</code> if the flag's value is <code>true</code>,
	 * <code>false</code>
	 * if it's <code>false</code>
	 */
	public boolean getNextFlag() {
		// The cursor advances even past 30, so every later call keeps returning false until
		// resetFlagIndex.
		boolean flag = getFlag(this.flagIndex);

		this.flagIndex++;

		return flag;
	}

	/**
	 * Sets the flag's value at the specified flag index. (The first flag is
	 * flag 0) If the index is not valid (not an integer between 0 and 30),
	 * setting the flag fails.
	 * 
	 * @param flagIndex
	 * the flag index we want, must be an integer between 0 and 30
	 * @param flag
	 * the value to set the flag to
	 */
	public void setFlag(int flagIndex, boolean flag) {
		// If the given index is valid
		if (flagIndex >= 0 && flagIndex <= 30) {
			// Get the bit corresponding with the given index (0 gives 0x1, 1
			// gives
			// 0x2, 2 gives 0x4, etc..)
			int flagValue = (int)MathUtil.pow(2, flagIndex);

			// If the flag we are setting is set to true
			if (flag) {
				// Add the flag's value to the overall integer value
				this.flags |= flagValue;

				// Else the flag is set to false
			} else {
				// Subtract the flag's value from the overall integer value
				this.flags &= ~flagValue;
			}
		}
	}

	/**
	 * Set the next flag's value. The flag index is shared with getNextFlag
	 * and affected by resetFlagIndex. Past flag 30 nothing is set.
	 * 
	 * @param flag
	 * the value to set the flag to
	 */
	public void setNextFlag(boolean flag) {
		// Past index 30 setFlag ignores the value, but the cursor still advances, so extra fields
		// are silently recorded as absent.
		setFlag(this.flagIndex, flag);

		this.flagIndex++;
	}

	/**
	 * Reset the flag index. This method affects both getNextFlag and
	 * setNextFlag. The next flag after calling this method will be the first
	 * flag (flag 0).
	 */
	public void resetFlagIndex() {
		this.flagIndex = 0;
	}
}
