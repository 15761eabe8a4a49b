/*
 * Checks JPOSPrinterStatus.isOperational on four combinations of its nine flags: one that passes
 * and three that fail.
 */
package dgs.jposprint.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JPOSPrinterStatusTest {

	@Test
	public void operationalNeedsPaperAndNoJamNorOpenCover() {
		// Near end, output present, stepper, emitter and ejector error do not count.
		assertTrue(new JPOSPrinterStatus(true, true, true, true, true, true, false, false, false).isOperational());
		assertFalse(new JPOSPrinterStatus(false, false, false, false, false, false, false, false, false).isOperational());
		// This case and the next share a true second flag and differ only in setting the seventh
		// or the ninth flag, either of which alone makes the status fail.
		assertFalse(new JPOSPrinterStatus(false, true, false, false, false, false, true, false, false).isOperational());
		assertFalse(new JPOSPrinterStatus(false, true, false, false, false, false, false, false, true).isOperational());
	}

}
