package dgs.jposprint.services;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInReceiptPrinter;

/**
 * Drives the stand-in printer of jpos.xml through JPOSPrinters, as a caller does. Connections are
 * shared by name and never removed, so each test leaves the stand-in as it found it.
 */
public class JPOSPrintersTest {

	private static final String NAME = "CUSTOM VKP80II POS Printer USB";
	private static BufferedImage report;

	@BeforeClass
	public static void readReport() throws Exception {
		report = ImageIO.read(new File("testing/report.png"));
	}

	@After
	public void emptyOutputSlot() {
		StandInReceiptPrinter.ticketInOutput = false;
	}

	@Test
	public void printsQueuedTicketsInOrder() throws Exception {
		final Set<String> before = printedTickets();
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		final JPOSPrinterConnection printer = JPOSPrinters.getOrConnect(NAME);
		printer.print("first", report, recorder("first", results));
		printer.print("second", report, recorder("second", results));
		assertEquals("first:done", results.poll(10, SECONDS));
		assertEquals("second:done", results.poll(10, SECONDS));
		final Set<String> printed = printedTickets();
		printed.removeAll(before);
		assertEquals(2, printed.size());
		for (final String ticket : printed) {
			final BufferedImage image = ImageIO.read(new File("printed", ticket));
			assertEquals(report.getWidth(), image.getWidth());
			assertEquals(report.getHeight(), image.getHeight());
		}
	}

	@Test
	public void holdsTaskWhileTicketIsInOutputSlot() throws Exception {
		StandInReceiptPrinter.ticketInOutput = true;
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		JPOSPrinters.getOrConnect(NAME).print("held", report, recorder("held", results));
		assertNull(results.poll(1, SECONDS));
		StandInReceiptPrinter.ticketInOutput = false;
		assertEquals("held:done", results.poll(10, SECONDS));
	}

	@Test
	public void monitorSharesConnectionAndSeesPaperAndEmptySlot() throws Exception {
		final BlockingQueue<JPOSPrinterStatus> statuses = new LinkedBlockingQueue<>();
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		final JPOSPrinterConnection printer = JPOSPrinters.getOrConnect(NAME);
		final long connections = connectionThreads();
		JPOSPrinters.monitorPrinter("jpos:" + NAME, monitor(statuses, null));
		assertEquals(connections, connectionThreads());
		// A queued task has the connection ask the ejector status at every tick.
		printer.print("monitored", report, recorder("monitored", results));
		final JPOSPrinterStatus status = statuses.poll(10, SECONDS);
		assertTrue(status.isPaperPresent());
		assertFalse(status.isOutputPresent());
		assertTrue(status.isOperational());
		assertEquals("monitored:done", results.poll(10, SECONDS));
	}

	@Test
	public void unknownPrinterIsReportedOffline() throws Exception {
		final BlockingQueue<JPOSPrinterStatus> statuses = new LinkedBlockingQueue<>();
		// Opening fails at once; a listener added after that hears the retry 10 s later.
		JPOSPrinters.monitorPrinter("jpos:No such printer", monitor(statuses, null));
		final JPOSPrinterStatus status = statuses.poll(25, SECONDS);
		assertTrue(status.isOffline());
		assertFalse(status.isOperational());
	}

	private static JPOSPrintResultListener recorder(final String label, final BlockingQueue<String> results) {
		return new JPOSPrintResultListener() {

			@Override
			public void printPresented() {
				results.add(label + ":presented");
			}

			@Override
			public void printError(JPOSPrintError error) {
				results.add(label + ":error:" + error);
			}

			@Override
			public void printDone() {
				results.add(label + ":done");
			}
		};
	}

	private static JPOSPrinterStatusListener monitor(final BlockingQueue<JPOSPrinterStatus> statuses, final BlockingQueue<String> errors) {
		return new JPOSPrinterStatusListener() {

			@Override
			public void printerStatusUpdate(JPOSPrinterStatus status) {
				statuses.add(status);
			}

			@Override
			public void printerError(String printerName, String errorCode, String errorLoc, String errorMsg) {
				errors.add(printerName + " " + errorCode);
			}
		};
	}

	private static Set<String> printedTickets() {
		final String[] names = new File("printed").list();
		return (names == null) ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
	}

	private static long connectionThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof JPOSPrinterConnection).count();
	}

}
