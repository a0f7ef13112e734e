/*
 * Flat record of one log entry for pattern analysis; getEntryLog turns it into a LogEntry.
 */
package com.garrotix.comm.dto.patterns;

import app.database.LogEntry;

public class PatternLogEntryDetails
{
	public long input_id;
	public long entry_id;
	public long entry_time;
	
	public float glucose;
	public float carbs;
	public float proteins;
	public float fats;
	public float calories;
	
	public float carb_bolus;
	public float correction_bolus;
	public int  bolus_insulin_type;
					
	public float extended_bolus;
	public int  extended_bolus_duration;
			
	public float basal;
	public boolean  basal_is_rate;
	public int basal_insulin_type;		

	public int category;
	
	public float carb_ratio_factor;
	public float insulin_sensitivity_factor;
	
	// other
	public int exercise_index;
	public int exercise_duration;
	
	public String exercise_comment;
	public String medications;
	public String food;
	public String notes;			// note
	
	public String timezone;
		
	/**
	 * Each field goes to a fixed LogEntry field whose name often differs, e.g. carbs into
	 * insulinDose and calories into pulse; trace a value by these assignments, not by names.
	 */
	public LogEntry getEntryLog()
	{
		LogEntry ret = new LogEntry();
		
		// entryId takes input_id; entry_id is not copied.
		ret.entryId = input_id;
		ret.timestamp = entry_time;
		
		ret.glucose = glucose;
		
		ret.insulinDose = carbs;
		ret.sugar = proteins;
		ret.fiberUnits = fats;
		// The cast drops the fraction: 249.9 becomes 249.
		ret.pulse = (int)calories;
		
		ret.bolus = carb_bolus;
		ret.correction = correction_bolus;
		
		ret.extraBolus = extended_bolus;
		ret.exerciseLevel = extended_bolus_duration;
		ret.basal = basal;
						
		ret.isTest = basal_is_rate;
		ret.activity = bolus_insulin_type;
		ret.carbSource = basal_insulin_type;
		
		ret.sourceType = category;
		ret.sensorLevel = carb_ratio_factor;
		ret.targetLevel = insulin_sensitivity_factor;
		ret.timeZoneId = timezone;
		
		ret.illness = exercise_index;
		ret.location = exercise_duration;
				
		ret.tags = exercise_comment;
		// Blank or whitespace-only text becomes null; the three strings below follow the same
		// rule.
		if( ret.tags != null && ret.tags.trim().isEmpty() )
		{
			ret.tags = null;
		}
					
		ret.medicationsJson = medications;
		if( ret.medicationsJson != null && ret.medicationsJson.trim().isEmpty() )
		{
			ret.medicationsJson = null;
		}
		
		ret.foodsJson = food;
		if( ret.foodsJson != null && ret.foodsJson.trim().isEmpty() )
		{
			ret.foodsJson = null;
		}
		
		ret.notes = notes;
		if( ret.notes != null && ret.notes.trim().isEmpty() )
		{
			ret.notes = null;
		}
		
		return ret;
	} 	
}
