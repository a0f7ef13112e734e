/*
 * Hooks the host supplies. Ratatouille passes it to native code and itself uses only logMessage
 * and requestLoadNativeLib.
 */
package com.lorvivel.ratatouille;

public interface RatatouilleClientCallback {

	Node[] getNodes();
	void logMessage(String message);
	void notifyStateChanged(RatatouilleResult ratatouilleResult);
	void requestLoadNativeLib();
	void notifyEvent(RatatouilleEvent ratatouilleEvent);
	void persist(RatatouillePersistence ratatouillePersistence);
	void requestChannels(String[] channels);
	void requestGetExactLocation();
}
