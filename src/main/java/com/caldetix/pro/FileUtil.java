package com.caldetix.pro;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	/** The app's private files directory, without a trailing slash. */
	public static String getPackageDataDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/** The whole file as UTF-8 text, or "" when it is missing or unreadable. */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Replaces the file with the text, creating its folder when needed. */
	public static void writeFile(String path, String content) {
		File file = new File(path);
		try {
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
