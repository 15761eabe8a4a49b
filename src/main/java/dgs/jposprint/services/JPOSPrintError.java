/*
 * Reasons a print task can fail, passed to a result listener's printError callback.
 */
package dgs.jposprint.services;

public enum JPOSPrintError {

	NotReady,
	Offline,
	Exception,
	Timeout;
	
}
