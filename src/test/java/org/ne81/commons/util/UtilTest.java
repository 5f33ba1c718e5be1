/*
 * Small checks of Sequence, IdelCalculator and Slog; the Slog check writes into a temporary
 * folder.
 */
package org.ne81.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sequenceValuesDiffer() {
		assertNotEquals(Sequence.getInstance().getSequence(), Sequence.getInstance().getSequence());
	}

	@Test
	public void idelCalculatorCountsStartEndPairsAndIgnoresEndWithoutStart() throws Exception {
		IdelCalculator idel = new IdelCalculator();
		idel.start();
		Thread.sleep(50);
		idel.end();
		idel.start();
		idel.end();
		// This end has no matching start and is not counted, which leaves two start-end pairs.
		idel.end();
		assertEquals(2, idel.requestTimes);
		// The first pair spans the 50 ms sleep and sets the maximum; the second has no pause and
		// sets the minimum.
		assertTrue(idel.maxIdel >= 50);
		assertTrue(idel.minIdel < 50);
		assertEquals(idel.sumIdel / 2, idel.avgIdel);
	}

	@Test
	public void slogStartsNewFileWhenOverMaxLength() throws Exception {
		File file = new File(folder.getRoot(), "s.log");
		Slog slog = new Slog(file.getPath(), 10);
		// Ten characters plus the two-byte line ending make 12 bytes, over the limit of 10. The
		// next line therefore goes to a new file at the same path, and the earlier content stays
		// in a second file.
		slog.println("0123456789");
		slog.println("next");
		slog.close();
		assertEquals("next\r\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(2, folder.getRoot().list().length);
	}
}
