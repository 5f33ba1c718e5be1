/*
 * Tests the PropertyManager singleton, which reads and writes properties files by name. Missing
 * keys read as an empty string, missing files throw IOException, loading leaves no file open, and
 * successive setProperty calls keep earlier keys. Some tests create files in the working
 * directory.
 */
package org.ne81.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class PropertyManagerTest {
	private final PropertyManager manager = PropertyManager.getInstance();

	@Test
	public void readsValueAndGivesEmptyStringForMissingKey() throws Exception {
		// Relies on a t.properties with a=0 already reachable by that name.
		assertEquals("0", manager.getProperty("t.properties", "a"));
		assertEquals("", manager.getProperty("t.properties", "missing"));
	}

	@Test
	public void loadingClosesTheFile() throws Exception {
		File file = new File("closed.properties");
		FileWriter writer = new FileWriter(file);
		writer.write("a=1");
		writer.close();
		assertEquals("1", manager.getProperty("closed.properties", "a"));
		// Lists this process's open descriptors through /proc/self/fd, which needs a system with
		// /proc such as Linux; none may resolve to the loaded file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void missingFileThrows() throws Exception {
		try {
			manager.getProperty("no-such.properties", "a");
			fail();
		} catch (IOException e) {
		}
		// The same from a packaged archive, where the class loader has no "." resource.
		File jar = new File("pm.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The archive holds only PropertyManager's bytecode, copied from the running class.
		out.putNextEntry(new JarEntry("org/ne81/commons/util/PropertyManager.class"));
		InputStream in = PropertyManager.class.getResourceAsStream("PropertyManager.class");
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		out.close();
		// A null parent leaves only the bootstrap loader above this one, so the class is loaded
		// afresh from the jar and must be reached by reflection.
		Class<?> c = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null).loadClass(PropertyManager.class.getName());
		try {
			c.getMethod("getProperty", String.class, String.class).invoke(c.getMethod("getInstance").invoke(null), "no-such.properties", "a");
			fail();
		} catch (InvocationTargetException e) {
			// Method.invoke wraps whatever the call throws, so the cause is checked.
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	public void successiveSetPropertyCallsAreAllKept() throws Exception {
		try {
			manager.setProperty("t.properties", "b", "1");
			manager.setProperty("t.properties", "c", "2");
			assertEquals("1", manager.getProperty("t.properties", "b"));
			assertEquals("2", manager.getProperty("t.properties", "c"));
		} finally {
			// Removes t.properties from the working directory whether or not the assertions pass.
			new File("t.properties").delete();
		}
	}
}
