/*
 * Callbacks that report the outcome of one queued print task.
 */
package dgs.jposprint.services;

public interface JPOSPrintResultListener {

	void printPresented();

	void printError(JPOSPrintError error);

	void printDone();

}
