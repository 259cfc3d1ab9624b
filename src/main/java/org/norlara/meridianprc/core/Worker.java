package org.norlara.meridianprc.core;

import android.os.HandlerThread;
import android.os.Process;

/**
 * A background thread running a Looper, for Handlers that do slow work (album art loading).
 * It is started by the constructor; getLooper() waits until the Looper is ready; quit() ends it.
 */
public class Worker extends HandlerThread {

	public Worker(String name) {
		super(name, Process.THREAD_PRIORITY_LOWEST);
		start();
	}
}
