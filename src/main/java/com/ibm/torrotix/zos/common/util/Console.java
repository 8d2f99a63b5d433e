package com.ibm.torrotix.zos.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class Console {

	private static final String INDENT = "  ";
	/**
	 * Stays null until printH1 or printH2 runs, so call one of them before printLine.
	 */
	private static String currentIndent;

	private Console() {
		// No op
	}

	/**
	 * Prints a level one heading and sets the indent to one level
	 */
	public static void printH1(String h1) {
		currentIndent = INDENT;
		printHeading(h1);
	}

	/**
	 * Prints a level two heading and sets the indent to two levels
	 */
	public static void printH2(String h2) {
		currentIndent = INDENT + INDENT;
		printHeading(h2);
	}

	private static void printHeading(String heading) {
		System.out.println();
		System.out.println(currentIndent + heading);
		System.out.println();
	}

	/**
	 * Prints a single line to the console at the current indent level
	 */
	public static void printLine(String line) {
		// Adds one level below the current heading, so lines under an H1 get four spaces and lines
		// under an H2 get six.
		System.out.println(currentIndent + INDENT + line);
	}

	/**
	 * Prints a StringBuilder to the console line by line with a fixed indent
	 */
	public static void printProcessOutput(StringBuilder stringBuilder) {
		printProcessOutput(stringBuilder.toString());
	}

	/**
	 * Prints a String to the console line by line with a fixed indent
	 */
	public static void printProcessOutput(String text) {
		// Uses two fixed levels regardless of the last heading. An empty string prints nothing.
		try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(INDENT + INDENT + line);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the action title after a blank line with a fixed indent
	 */
	public static void printActionTitle(String text) {
		System.out.println();
		System.out.println(INDENT + text);
	}
}
