package de.velvario.app.gui.utils;

import de.velvario.app.DebugVelvario;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil {

	private static final String TAG = DebugVelvario.mkTag(IOUtil.class);

	private IOUtil() {
	}

	/**
	 * Closes each stream that is not null. A failing close is only logged and does not stop the
	 * others from being closed.
	 */
	public static void closeQuietly(final Closeable... closeables) {
		// A null entry is skipped.
		for (final Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					// Only an IOException is caught and logged. A RuntimeException from close()
					// propagates and stops the loop.
					closeable.close();
				} catch (final IOException e) {
					DebugVelvario.elog(TAG, e);
				}
			}
		}
	}

}
