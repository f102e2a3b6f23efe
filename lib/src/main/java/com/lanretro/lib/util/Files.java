package com.lanretro.lib.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Files {

	private Files() {
	}

	/**
	 * The JSON value held by the file, read leniently; null when the file holds no JSON. Text that
	 * is not JSON throws IllegalArgumentException.
	 */
	public static <T> T readJson(Path p) throws IOException {
		String text = readFile(p);
		// Blank or whitespace-only files give null rather than a parse error.
		if (text.trim().isEmpty()) {
			return null;
		}
		try {
			return Json.parse(text);
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			// getOriginalMessage leaves out the source location that Jackson appends.
			throw new IllegalArgumentException(e.getOriginalMessage(), e);
		}
	}

	public static String readFile(Path p) throws IOException {
		// Always decoded as UTF-8, whatever the platform's default charset.
		return new String(java.nio.file.Files.readAllBytes(p), StandardCharsets.UTF_8);
	}
}
