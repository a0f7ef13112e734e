/*
 * getEntries returns the list itself, so callers add to it directly.
 */
package com.garrotix.comm.dto.patterns;

import java.util.ArrayList;
import java.util.List;

public class PatternGroupDetails
{
	List<PatternLogEntryDetails> entries = new ArrayList<>();
	
	public List<PatternLogEntryDetails> getEntries()
	{
		return entries;
	}
}
