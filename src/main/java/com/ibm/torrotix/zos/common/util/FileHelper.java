/*
 * Wraps java.nio and java.io calls for file and directory checks, deletion, copying, reading and
 * writing, plus a size estimate in tracks. Each method is static and keeps no state. copyFile and
 * createDirectory print an action title through Console before they act. Read failures are either
 * thrown as IOException or, for sizes, rethrown unchecked.
 */
package com.ibm.torrotix.zos.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileHelper {

	public static final String LINE_BREAK = System.lineSeparator();

	private static final int BYTES_PER_TRACK = 56664;
	private static final int ONE_TRACK = 1;

	private FileHelper() {
		// Nothing to do
	}

	public static boolean isFileNotExist(String filePath) {
		return !isFileExist(filePath);
	}

	public static boolean isFileExist(String filePath) {
		return new File(filePath).isFile();
	}

	public static void cleanDirectory(String directoryPath) throws IOException {
		File directory = new File(directoryPath);
		if (directory.isDirectory()) {
			try (Stream<Path> pathStream = Files.walk(Paths.get(directoryPath))) {
				// Sorting in reverse puts every child path ahead of its parent, so files and
				// subdirectories are deleted before the folders that hold them. The walk includes
				// the root, so the directory itself is removed too. Failed deletes are ignored.
				pathStream.map(Path::toFile).sorted(Comparator.reverseOrder()).forEach(File::delete);
			}
		}
	}

	public static int getFileSizeInTracks(String filePath) {
		long sizeInBytes = getFileSizeInBytes(Paths.get(filePath));
		return determineTracks(sizeInBytes);
	}

	public static long getFileSizeInBytes(String filePath) {
		return getFileSizeInBytes(Paths.get(filePath));
	}

	private static long getFileSizeInBytes(Path filePath) {
		try {
			return Files.size(filePath);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any size up to one track, including an empty file, counts as one track. Larger sizes round
	 * up, so 56665 bytes gives ceil(1.00002) = 2 tracks.
	 */
	private static int determineTracks(long sizeInBytes) {
		if (sizeInBytes <= BYTES_PER_TRACK) {
			return ONE_TRACK;
		}
		return (int) Math.ceil(sizeInBytes / (double) BYTES_PER_TRACK);
	}

	public static boolean isDirectoryNotExist(String directoryPath) {
		return !isDirectoryExist(directoryPath);
	}

	public static boolean isDirectoryExist(String directoryPath) {
		return new File(directoryPath).isDirectory();
	}

	public static void copyFile(String source, String target) throws IOException {
		Console.printActionTitle("[Info] Copying file " + source + " to " + target);
		Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void writeStringToFile(String string, String filePath) throws IOException {
		Path path = Paths.get(filePath);
		try (BufferedWriter writer = Files.newBufferedWriter(path, Charset.defaultCharset())) {
			writer.write(string);
		}
	}

	public static String getFileContent(String filePathString) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(filePathString))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, gets the platform separator, so the result ends
				// with one even when the file did not, and the file's own line endings are
				// replaced.
				stringBuilder.append(line).append(LINE_BREAK);
			}
			return stringBuilder.toString();
		}
	}

	public static int getFileLineCount(String filePath) throws IOException {
		try (Stream<String> lines = Files.lines(Paths.get(filePath))) {
			return (int) lines.count();
		}
	}

	public static void createDirectory(String directoryPath) {
		Console.printActionTitle("Creating directory - " + directoryPath);
		File directory = new File(directoryPath);
		// mkdirs returns false when the directory already exists, so calling this on an existing
		// directory throws.
		if (!directory.mkdirs()) {
			throw new IllegalArgumentException("Failed to create directory " + directoryPath);
		}
	}

	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		// A missing path or a directory is skipped without error.
		if (file.isFile()) {
			if (!file.delete()) {
				throw new IllegalArgumentException("Failed to delete file " + filePath);
			}
		}
	}

	public static List<String> getMissingDirectories(Collection<String> dirs) {
		return dirs.stream().filter(FileHelper::isDirectoryNotExist).collect(Collectors.toList());
	}

	public static List<String> getLines(String filePath) throws IOException {
		try (Stream<String> lines = Files.lines(Paths.get(filePath), Charset.defaultCharset())) {
			return lines.collect(Collectors.toList());
		}
	}

	public static void emptyDirectory(String dir) throws IOException {
		// cleanDirectory removes the directory itself, so it must be recreated. A directory that
		// did not exist is simply created.
		cleanDirectory(dir);
		File file = new File(dir);
		if (!file.mkdirs()) {
			throw new RuntimeException("Failed to create directory " + dir);
		}
	}

}
