/*
 * Checks that LafMessageQueue returns objects in put order. A second queue opened on the same log
 * continues after the last object taken and returns null once nothing remains.
 */
package org.ne81.commons.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LafMessageQueueTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Message {
		String text;
		int id;

		Message(String text, int id) {
			this.text = text;
			this.id = id;
		}
	}

	@Test
	public void returnsMessagesInOrderAndResumesAfterLastTaken() throws Exception {
		String logName = new File(folder.getRoot(), "queue.log").getPath();
		LafMessageQueue<Message> queue = new LafMessageQueue<Message>(logName, Message.class);
		for (int i = 1; i <= 3; i++)
			queue.put(new Message("消息" + i, i));
		assertEquals("消息1", queue.get().text);
		assertEquals(2, queue.get().id);

		// Two of three messages were taken, so the reopened queue starts at the third, with id 3.
		LafMessageQueue<Message> reopened = new LafMessageQueue<Message>(logName, Message.class);
		assertEquals(3, reopened.get().id);
		assertNull(reopened.get());
	}
}
