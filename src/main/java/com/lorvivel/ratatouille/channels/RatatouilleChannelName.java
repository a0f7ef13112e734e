/*
 * Channel identifiers; updateChannelData sends name(), so renaming a constant changes the text
 * sent.
 */
package com.lorvivel.ratatouille.channels;

public enum RatatouilleChannelName {
	VisibleAccessPoints,
	Satellites,
	Location,
	Visit,
	Charger,
	Router,
	ActivityRecognition,
	MobileSteps,
	Bluetooth;
}
