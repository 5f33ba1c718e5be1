/*
 * Callback that is handed a list of string parameters through call.
 */
package org.ne81.commons.util.concurrent;

import java.util.List;

public interface ExecutorListener {
	void call(List<String> params);
}
