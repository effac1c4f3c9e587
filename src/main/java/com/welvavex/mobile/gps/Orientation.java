package com.welvavex.mobile.gps;

/**
 * Device orientation from the compass (as JSR-179 Orientation); angles in degrees.
 */
public class Orientation
{
	private final float azimuth;
	private final boolean isMagnetic;
	private final float pitch;
	private final float roll;

	public Orientation( float azimuth, boolean isMagnetic, float pitch, float roll )
	{
		this.azimuth = azimuth;
		this.isMagnetic = isMagnetic;
		this.pitch = pitch;
		this.roll = roll;
	}

	public float getCompassAzimuth()
	{
		return azimuth;
	}
}
