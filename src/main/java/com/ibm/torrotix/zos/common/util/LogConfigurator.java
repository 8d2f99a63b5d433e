/*
 * Turns text of class=LEVEL lines into a shared class-to-level map, then sets each logger's Log4j
 * level from that map, falling back to INFO. A level only takes effect for a class whose line was
 * added before configureLogger is called for it.
 */
package com.ibm.torrotix.zos.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class LogConfigurator {

	private static final HashMap<Class<?>, Level> loggerMap = new HashMap<>();
	private static final int MAX_TOKENS_POST_SPLIT = 2;

	public static void addClassesToLoggerMap(String classesWithLogLevel) {
		// Each line splits at its first '=' only, so a line without one gives a single token and
		// is dropped. Splitting on \n alone leaves a trailing \r on the level, which then fails
		// the check.
		Stream.of(classesWithLogLevel.split("\n"))
				.map(line -> line.split("=", MAX_TOKENS_POST_SPLIT))
				.filter(LogConfigurator::isValidInput)
				.forEach(LogConfigurator::addClassToLoggerMap);
	}

	public static Logger configureLogger(Class<?> className) {
		Logger logger = LogManager.getLogger(className);
		Configurator.setLevel(logger, loggerMap.getOrDefault(className, Level.INFO));
		return logger;
	}

	// Both checks run so that each invalid part gets its own warning
	private static boolean isValidInput(String[] classNameLogLevel) {
		return classNameLogLevel.length == MAX_TOKENS_POST_SPLIT &&
				(isValidJavaClass.test(classNameLogLevel[0]) & isValidLoggingLevel.test(classNameLogLevel[1]));
	}

	private static final Predicate<String> isValidJavaClass = className -> {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			System.out.println("[WARNING] Unable to get Java Class for provided class name " + className);
			return false;
		}
	};

	private static final Predicate<String> isValidLoggingLevel = logLevel -> {
		for (Level level : Level.values()) {
			// Matching is exact and case-sensitive, so debug is rejected even though Level.toLevel
			// would accept it.
			if (logLevel.equals(level.name())) {
				return true;
			}
		}
		System.out.println(" [WARNING] Invalid Log Level " + logLevel +
				" passed. Valid Log Levels are " + Arrays.toString(Level.values()));

		return false;
	};

	private static void addClassToLoggerMap(String[] parts) {
		try {
			// A later line for the same class replaces the earlier level.
			loggerMap.put(Class.forName(parts[0]), Level.toLevel(parts[1]));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
