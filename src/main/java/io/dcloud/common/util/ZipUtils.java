/*
 * Extracts a zip archive into a folder, overwriting files of the same name and skipping entries
 * that would land outside it.
 */
package io.dcloud.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	/**
	 * 解压zip到folderPath目录，已有同名文件被覆盖
	 */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File folder = new File(folderPath);
		folder.mkdirs();
		String base = folder.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				// Entries whose resolved path leaves the folder, e.g. names with ../, are skipped
				// and nothing is written for them.
				if (!target.getCanonicalPath().startsWith(base)) {
					continue;// 不解压到目录之外
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parents are created because an archive may list a file before its directory
				// entry or have no directory entries at all.
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					// Each entry is buffered whole in memory before being written out.
					out.write(IOUtil.getBytes(in));
				} finally {
					IOUtil.close(in);
					IOUtil.close(out);
				}
			}
		} finally {
			zf.close();
		}
	}
}
