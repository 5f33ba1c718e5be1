package org.ne81.commons.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class PropertyManagerTest {
	private final PropertyManager manager = PropertyManager.getInstance();

	@Test
	public void readsValueAndGivesEmptyStringForMissingKey() throws Exception {
		assertEquals("0", manager.getProperty("t.properties", "a"));
		assertEquals("", manager.getProperty("t.properties", "missing"));
	}

	@Test(expected = IOException.class)
	public void missingFileThrows() throws Exception {
		manager.getProperty("no-such.properties", "a");
	}

	@Test
	public void successiveSetPropertyCallsAreAllKept() throws Exception {
		try {
			manager.setProperty("t.properties", "b", "1");
			manager.setProperty("t.properties", "c", "2");
			assertEquals("1", manager.getProperty("t.properties", "b"));
			assertEquals("2", manager.getProperty("t.properties", "c"));
		} finally {
			new File("t.properties").delete();
		}
	}
}
