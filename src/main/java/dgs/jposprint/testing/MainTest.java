/*
 * Manual check that binds console logging, gets a printer connection by device name, reads a PNG
 * image and submits it for printing twice, sharing one listener that echoes each print callback to
 * standard output.
 */
package dgs.jposprint.testing;

import dgs.jposprint.services.JPOSPrintError;
import dgs.jposprint.services.JPOSPrintResultListener;
import dgs.jposprint.services.JPOSPrinterConnection;
import dgs.jposprint.services.JPOSPrinters;

import eu.dgstudio.common.logging.ConsoleLog;
import eu.dgstudio.common.logging.ConsoleLogDestination;
import eu.dgstudio.common.logging.ConsoleLogRollup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MainTest  {
	
	public static void main(String[] args) throws IOException {

		ConsoleLog.bind(ConsoleLogDestination.LogsSubfolder, ConsoleLogRollup.None);
		
		JPOSPrinterConnection printer = JPOSPrinters.getOrConnect("CUSTOM VKP80II POS Printer USB");		
		// The path is relative to the working directory; ImageIO.read throws IOException if the
		// file cannot be read and returns null when no reader handles its format.
		BufferedImage img = ImageIO.read(new File("testing/report.png"));
		
		// Both calls pass the same title, image and listener, so their callback lines cannot be
		// told apart in the output.
		printer.print("Test report", img, listener);
		printer.print("Test report", img, listener);
		
	}
	
	/**
	 * Static field, initialized when the class loads and so before main runs.
	 */
	static JPOSPrintResultListener listener = new JPOSPrintResultListener() {
		
		@Override
		public void printDone() {
			System.out.println("### Done");
		}
		
		@Override
		public void printError(JPOSPrintError errorType) {
			System.out.println("### Error: " + errorType);
		}
		
		@Override
		public void printPresented() {
			System.out.println("### Presented");
		}
	};

}
