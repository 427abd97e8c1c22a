package com.mivavan.rambooster.storage;

import java.io.File;

/**
 * One file (or folder) shown by the storage lists: name, path, size in bytes and last-modified
 * date. checked marks it for deletion.
 */
public class FileEntry {
	public String name;
	public String path;
	public long size;
	public long date;
	public boolean isFolder;
	public boolean checked;

	public static FileEntry from(File file) {
		FileEntry entry = new FileEntry();
		entry.name = file.getName();
		entry.path = file.getAbsolutePath();
		entry.size = file.length();
		entry.date = file.lastModified();
		entry.isFolder = file.isDirectory();
		return entry;
	}
}
