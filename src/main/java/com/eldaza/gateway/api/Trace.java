/*
 * Sends messages to one java.util.logging logger named for the package: info goes to INFO, warn to
 * WARNING and each error overload to SEVERE, with any exception attached so its stack trace is
 * logged.
 */
package com.eldaza.gateway.api;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @描述 日志工具类
 */
public class Trace {
	private static final Logger logger = Logger.getLogger("com.eldaza.gateway.api");
	
	public static void info(String msg) {
		logger.info(msg);
	}
	
	public static void warn(String msg) {
		logger.warning(msg);
	}
	
	public static void error(String msg) {
		logger.severe(msg);
	}
	
	public static void error(Exception ex) {
		logger.log(Level.SEVERE, ex.toString(), ex);
	}
	
	public static void error(String msg, Exception ex) {
		logger.log(Level.SEVERE, msg, ex);
	}
}
