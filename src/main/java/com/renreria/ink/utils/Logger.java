package com.renreria.ink.utils;

import org.slf4j.LoggerFactory;

/** Logger of the ink classes, named after the class it logs for. */
public class Logger {
	private final org.slf4j.Logger logger;

	public Logger(Class<?> owner) {
		this.logger = LoggerFactory.getLogger(owner);
	}
}
