package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;
import java.util.Vector;

/**
 * ProgramWorkout -- represents a workout made up of several triggers.
 */
public class ProgramWorkout {
	// Program types
	public static final int PROGRAM_MILE_SPLIT = 1;
	public static final int PROGRAM_KM_SPLIT = 2;

	public static final int PROGRAM_81_SPLIT = 3;
	public static final int PROGRAM_51_SPLIT = 4;

	/**
	 * Maps each program type constant to its localized display name. The names are loaded once
	 * when the class loads.
	 */
	private static Hashtable<Integer, String> programNames = new Hashtable<Integer, String>(4);
	static {
		programNames.put(new Integer(PROGRAM_MILE_SPLIT), ResourceManager.getString("mileSplits"));
		programNames.put(new Integer(PROGRAM_KM_SPLIT), ResourceManager.getString("kmSplits"));
		programNames.put(new Integer(PROGRAM_81_SPLIT), ResourceManager.getString("eightMinOneMin"));
		programNames.put(new Integer(PROGRAM_51_SPLIT), ResourceManager.getString("fiveMinOneMin"));
	}

	private int id = -1;
	private String name;
	private Vector<ProgramTrigger> currentTriggers;

	private ProgramTrigger currentTrigger;

	/**
	 * Initialize a new ProgramWorkout object with the specified name
	 * and triggers. Note that this new object is not created or saved to the database
	 * at this point.
	 *
	 * @param name The name of the program workout.
	 * @param triggers List of ProgramTrigger objects for the program.
	 */
	public ProgramWorkout(String name, Vector<ProgramTrigger> triggers) {
		this.name = name;
		this.currentTriggers = triggers;
	}

	/**
	 * Get the name of the specified programType.
	 *
	 * @param programType
	 * @return The name of the specified program, null if the program doesn't
	 * exist.
	 */
	public static String getProgramName(int programType) {
		return programNames.get(new Integer(programType));
	}

	public static Vector<ProgramTrigger> getPredefinedTriggers(int programType) {
		Vector<ProgramTrigger> result = new Vector<ProgramTrigger>();

		// trigger type 0 is distance, 1 is time
		switch (programType) {
			case PROGRAM_MILE_SPLIT:
				ProgramTrigger mile = new ProgramTrigger(0, 1609);
				result.addElement(mile);
				break;
			case PROGRAM_KM_SPLIT:
				ProgramTrigger km = new ProgramTrigger(0, 1000);
				result.addElement(km);
				break;
			case PROGRAM_81_SPLIT:
				ProgramTrigger eightMin = new ProgramTrigger(1, 8 * 60);
				ProgramTrigger oneMin = new ProgramTrigger(1, 1 * 60);
				result.addElement(eightMin);
				result.addElement(oneMin);
				break;
			case PROGRAM_51_SPLIT:
				ProgramTrigger fiveMin = new ProgramTrigger(1, 5 * 60);
				ProgramTrigger oneMin2 = new ProgramTrigger(1, 1 * 60);
				result.addElement(fiveMin);
				result.addElement(oneMin2);
				break;
			// An unknown type returns an empty vector, which checkProgramStatus cannot run on.
			default:
				break;
		}

		return result;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Vector<ProgramTrigger> getTriggers() {
		return currentTriggers;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Check whether the current trigger has been reached. If it has, the
	 * next trigger in the list becomes the current one.
	 * @param currentTrip The current trip.
	 * @return True if the current trigger was reached.
	 */
	public boolean checkProgramStatus(Trip currentTrip) {
		boolean result = false;

		double currentProgramValue = 0;
		if (currentTrigger == null) {
			// The triggers must not be empty. The first call starts at index 0.
			currentTrigger = currentTriggers.elementAt(0);
		}

		// Read the lap value matching the trigger type (0 distance, 1 time).
		if (currentTrigger.getTriggerType() == 0) {
			// Any trigger type other than 0 or 1 leaves the value at 0, so that trigger fires only
			// if its own value is 0 or less.
			currentProgramValue = currentTrip.getCurrentLapDistance();
		} else if (currentTrigger.getTriggerType() == 1) {
			currentProgramValue = currentTrip.getCurrentLapTime();
		}

		if (currentProgramValue >= currentTrigger.getTriggerValue()) {
			result = true;
		}

		if (result) {
			// indexOf finds the first equal element, so duplicate triggers could send the cycle
			// back to an earlier entry.
			int nextIndex = this.currentTriggers.indexOf(currentTrigger);
			// The index wraps to the start after the last trigger, so a program repeats forever.
			// For example, with 2 triggers index 1 goes to 0.
			nextIndex = (++nextIndex) % this.currentTriggers.size();
			currentTrigger = currentTriggers.elementAt(nextIndex);
		}

		return result;
	}
}
