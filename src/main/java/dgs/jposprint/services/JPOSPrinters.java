/*
 * Static registry that starts at most one connection thread per printer name, after stripping an
 * optional "jpos:" prefix, and attaches status listeners to it.
 */
package dgs.jposprint.services;

import java.io.File;
import java.util.TreeMap;

public class JPOSPrinters {

	public static void monitorPrinter(String printerName, JPOSPrinterStatusListener statusListener) {
		if (printerName.startsWith("jpos:")) {
			printerName = printerName.substring(5);
		}
		final JPOSPrinterConnection connection = getOrConnect(printerName);
		connection.addPrinterStatusListener(statusListener);
	}

	/**
	 * Shared between askEjectorStatus and the DirectIO listener; both read and write it only under
	 * its own monitor.
	 */
	static class DirectIOState {
		boolean awaitingEjectorStatus;
	}

	private static final TreeMap<String, JPOSPrinterConnection> connections = new TreeMap<>();

	/**
	 * Checks for jpos.xml in the working directory on every call, so a missing file throws even
	 * when a connection already exists. Lookup, creation and start happen under one lock, so
	 * concurrent callers share one thread.
	 */
	public static JPOSPrinterConnection getOrConnect(String printerName) {
		if (printerName.startsWith("jpos:")) {
			printerName = printerName.substring(5);
		}

		File f = new File("jpos.xml");
		if (!f.exists()) {
			throw new RuntimeException("jpos.xml configuration file not found. No JPOS printers will be opened.");
		}
		synchronized (connections) {
			JPOSPrinterConnection connection = connections.get(printerName);
			if (connection == null) {
				connection = new JPOSPrinterConnection(printerName);
				connections.put(printerName, connection);
				connection.start();
			}
			return connection;
		}
	}

}
