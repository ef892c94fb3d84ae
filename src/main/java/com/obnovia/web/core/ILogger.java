package com.obnovia.web.core;

/**
 * Logger used across the app: core.L, api.L, ui.L and OpenVpnLogger implement it.
 */
public interface ILogger {
	void setLogMask(int mask);

	void log(String msg);

	void log(String msg, Throwable tr);

	void log(int priority, String msg);

	void log(int priority, String msg, Throwable tr);

	void d(String msg);

	void d(String msg, Throwable tr);

	void e(String msg);

	void e(String msg, Throwable tr);

	void i(String msg);

	void i(String msg, Throwable tr);

	void v(String msg);

	void v(String msg, Throwable tr);

	void w(String msg);

	void w(String msg, Throwable tr);
}
