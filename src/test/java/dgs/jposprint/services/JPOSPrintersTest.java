/*
 * Tests printing and status monitoring through JPOSPrinters against the device that jpos.xml
 * names, whose state the tests set through StandInReceiptPrinter's static members. Callbacks go
 * into blocking queues through the recorder and monitor listeners. Each test polls those queues
 * with timeouts, so a missing callback fails as a null or a mismatch rather than a hang.
 * Connections outlive each test, so every test removes the listeners it adds, and a reset runs
 * after each test.
 */
package dgs.jposprint.services;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import jpos.JposConst;
import jpos.POSPrinter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInReceiptPrinter;

/**
 * Drives the stand-in printer of jpos.xml through JPOSPrinters, as a caller does. Connections are
 * shared by name and never removed, so each test leaves the stand-in as it found it.
 */
public class JPOSPrintersTest {

	/**
	 * The tests pass this name to monitorPrinter both bare and with a "jpos:" prefix.
	 */
	private static final String NAME = "CUSTOM VKP80II POS Printer USB";
	/**
	 * Read once for all tests; the run-out test sizes its paper roll from this image's height.
	 */
	private static BufferedImage report;

	@BeforeClass
	public static void readReport() throws Exception {
		// The path is relative to the working directory.
		report = ImageIO.read(new File("testing/report.png"));
	}

	/**
	 * Runs after failing tests too, so a held slot or an empty roll never blocks the next test's
	 * tickets.
	 */
	@After
	public void emptyOutputSlotAndRefill() {
		StandInReceiptPrinter.ticketInOutput = false;
		// -1 means unlimited paper, and loadPaper also fires a paper-ok status update to the last
		// opened device.
		StandInReceiptPrinter.loadPaper(-1);
	}

	@Test
	public void printsQueuedTicketsInOrder() throws Exception {
		// Tickets from earlier tests and runs stay in printed/, so only names that are new after
		// printing are counted.
		final Set<String> before = printedTickets();
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		final JPOSPrinterConnection printer = JPOSPrinters.getOrConnect(NAME);
		printer.print("first", report, recorder("first", results));
		printer.print("second", report, recorder("second", results));
		// The order of entries in the shared queue shows that the first task finished before the
		// second.
		assertEquals("first:done", results.poll(10, SECONDS));
		assertEquals("second:done", results.poll(10, SECONDS));
		final Set<String> printed = printedTickets();
		printed.removeAll(before);
		assertEquals(2, printed.size());
		for (final String ticket : printed) {
			final BufferedImage image = ImageIO.read(new File("printed", ticket));
			// Sizes are compared, not pixels: each file is the ticket that the device read from
			// its bitmap and wrote out again.
			assertEquals(report.getWidth(), image.getWidth());
			assertEquals(report.getHeight(), image.getHeight());
		}
	}

	@Test
	public void holdsTaskWhileTicketIsInOutputSlot() throws Exception {
		StandInReceiptPrinter.ticketInOutput = true;
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		JPOSPrinters.getOrConnect(NAME).print("held", report, recorder("held", results));
		// With ticketInOutput set, the device reports a ticket in the slot; a second with no
		// result shows that the task is waiting.
		assertNull(results.poll(1, SECONDS));
		StandInReceiptPrinter.ticketInOutput = false;
		assertEquals("held:done", results.poll(10, SECONDS));
	}

	@Test
	public void monitorSharesConnectionAndSeesPaperAndEmptySlot() throws Exception {
		final BlockingQueue<JPOSPrinterStatus> statuses = new LinkedBlockingQueue<>();
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		final JPOSPrinterConnection printer = JPOSPrinters.getOrConnect(NAME);
		// Counts the connection threads after getOrConnect, so that monitorPrinter can be shown to
		// start no new one.
		final long connections = connectionThreads();
		final JPOSPrinterStatusListener listener = monitor(statuses, new LinkedBlockingQueue<>());
		JPOSPrinters.monitorPrinter("jpos:" + NAME, listener);
		assertEquals(connections, connectionThreads());
		// A queued task has the connection ask the ejector status at every tick.
		printer.print("monitored", report, recorder("monitored", results));
		final JPOSPrinterStatus status = statuses.poll(10, SECONDS);
		assertTrue(status.isPaperPresent());
		assertFalse(status.isOutputPresent());
		assertTrue(status.isOperational());
		assertEquals("monitored:done", results.poll(10, SECONDS));
		// The connection is shared, so the listener is removed to keep later tests from feeding
		// this queue.
		printer.removePrinterStatusListener(listener);
	}

	@Test
	public void statusReplyLeavesAnotherPrintersRequestAwaiting() throws Exception {
		// Another printer has asked its ejector status and its device has not answered yet.
		final JPOSPrinterConnection other = new JPOSPrinterConnection("Other printer");
		// This POSPrinter is never opened, so nothing answers and the other connection's
		// directIOState stays marked as awaiting.
		other.askEjectorStatus(new POSPrinter());
		final BlockingQueue<JPOSPrinterStatus> statuses = new LinkedBlockingQueue<>();
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		final JPOSPrinterConnection printer = JPOSPrinters.getOrConnect(NAME);
		final JPOSPrinterStatusListener listener = monitor(statuses, new LinkedBlockingQueue<>());
		printer.addPrinterStatusListener(listener);
		printer.print("answered", report, recorder("answered", results));
		assertNotNull(statuses.poll(10, SECONDS));
		synchronized (other.directIOState) {
			// The flag is still set after NAME's reply, so that reply cleared only its own
			// connection's state.
			assertTrue(other.directIOState.awaitingEjectorStatus);
		}
		assertEquals("answered:done", results.poll(10, SECONDS));
		printer.removePrinterStatusListener(listener);
	}

	@Test
	public void unknownPrinterIsReportedOffline() throws Exception {
		final BlockingQueue<JPOSPrinterStatus> statuses = new LinkedBlockingQueue<>();
		// Opening fails at once; a listener added after that hears the retry 10 s later.
		JPOSPrinters.monitorPrinter("jpos:No such printer", monitor(statuses, new LinkedBlockingQueue<>()));
		final JPOSPrinterStatus status = statuses.poll(25, SECONDS);
		assertTrue(status.isOffline());
		assertFalse(status.isOperational());
	}

	@Test
	public void paperRunningOutFailsTheTicketTellsListenersAndHoldsTheNext() throws Exception {
		final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		final JPOSPrinterConnection printer = JPOSPrinters.getOrConnect(NAME);
		final JPOSPrinterStatusListener listener = monitor(new LinkedBlockingQueue<>(), errors);
		JPOSPrinters.monitorPrinter(NAME, listener);
		// Paper for one ticket and a half.
		StandInReceiptPrinter.loadPaper(report.getHeight() * 3 / 2);
		printer.print("fits", report, recorder("fits", results));
		printer.print("runs out", report, recorder("runs out", results));
		printer.print("held", report, recorder("held", results));
		assertEquals("fits:done", results.poll(10, SECONDS));
		assertEquals("runs out:error:Exception", results.poll(10, SECONDS));
		// The error code is the ErrorEvent's JPOS_E_EXTENDED as text, after the printer name.
		assertEquals(NAME + " " + JposConst.JPOS_E_EXTENDED, errors.poll(10, SECONDS));
		assertNull(results.poll(1, SECONDS));
		// The paper-ok update from loadPaper releases the held third ticket.
		StandInReceiptPrinter.loadPaper(-1);
		assertEquals("held:done", results.poll(10, SECONDS));
		printer.removePrinterStatusListener(listener);
	}

	/**
	 * Every callback lands in the same queue under its label, so any unexpected presented or error
	 * entry makes the next assertEquals fail.
	 */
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
		// File.list gives null while printed/ does not exist yet, which is read as no tickets.
		return (names == null) ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
	}

	private static long connectionThreads() {
		// Counts the live threads that are JPOSPrinterConnection instances.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof JPOSPrinterConnection).count();
	}

}
