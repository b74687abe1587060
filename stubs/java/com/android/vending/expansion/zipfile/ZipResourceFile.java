package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for Google's APK expansion zip-file library, which no registry serves: the expansion
 * zips read as one, the patch over the main file. A file that is not a zip throws IOException.
 */
public class ZipResourceFile {
	private final List<ZipFile> m_zips = new ArrayList<ZipFile>();

	public ZipResourceFile(List<String> aFiles) throws IOException {
		for (String file : aFiles) {
			m_zips.add(new ZipFile(file));
		}
	}

	/**
	 * The engine reads its resources through this. Returns null when no file holds aPath.
	 */
	public InputStream getInputStream(String aPath) throws IOException {
		for (int i = m_zips.size() - 1; i >= 0; --i) {
			ZipEntry entry = m_zips.get(i).getEntry(aPath);
			if (entry != null) {
				return m_zips.get(i).getInputStream(entry);
			}
		}
		return null;
	}
}
