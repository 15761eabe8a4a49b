/*
 * Callbacks a connection invokes for each decoded or offline status and for each device error
 * event.
 */
package dgs.jposprint.services;

public interface JPOSPrinterStatusListener {

	public void printerStatusUpdate(JPOSPrinterStatus status);

	public void printerError(String printerName, String errorCode, String errorLoc, String errorMsg);

}
