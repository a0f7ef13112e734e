/*
 * Holds one detected pattern: warning level, importance, event count, caption, message and
 * optional groups of log entry details. The shorter constructors chain to the full one, defaulting
 * to one event and no details, and the three-argument form also uses a low warning level.
 * compareTo orders items by descending importance, so a sort puts the most important first.
 */
package com.garrotix.comm.dto.patterns;

import java.util.List;

public class DiabetesPatternsItem implements Comparable {
	public DiabetesPatternsItem( int warningLevel, int importance, int eventCount, String caption, String message, List<PatternGroupDetails> details) {
		m_warningLevel = warningLevel;
		m_importance = importance;
		m_eventCount = eventCount;
		m_caption = caption;
		m_message = message;
		m_details = details;
	}
	
	public DiabetesPatternsItem( int warningLevel, int importance, String caption, String message) {
	    // Details stay null here, so getDetails returns null until setDetails is called.
	    this(warningLevel, importance, 1, caption, message, null);
	}
	
    public DiabetesPatternsItem( int importance, String caption, String message) {
        this(DiabetesPatternsItem.WARNING_LEVEL_LOW, importance, caption, message);
    }	
	
	public static final int WARNING_LEVEL_NONE = 0;
	public static final int WARNING_LEVEL_LOW = 1;
	public static final int WARNING_LEVEL_MEDIUM = 2;
	public static final int WARNING_LEVEL_HIGH = 3;
	
	private int m_warningLevel;
	private int m_importance;
	private int m_eventCount;
	private String m_caption;
	private String m_message;
	private List<PatternGroupDetails> m_details;


	public String getCaption() {
		return m_caption;
	}
	public void setMessage(String message) {
		m_message = message;
	}
	public String getMessage() {
		return m_message;
	}
	public int getEventCount() {
		return m_eventCount;
	}		
	public int getWarningLevel() {
		return m_warningLevel;
	}
	public int getImportance() {
		return m_importance;
	}
	public List<PatternGroupDetails> getDetails() {
		return m_details;
	}
	public void setDetails(List<PatternGroupDetails> details) {
		m_details = details;
	}
	
	/**
	 * Subtracting this importance from the other's gives descending order: this 5 against another
	 * 2 yields 2 - 5 = -3, so this sorts first. A non-item argument throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return ((DiabetesPatternsItem)another).m_importance - m_importance;
	}
	
}
