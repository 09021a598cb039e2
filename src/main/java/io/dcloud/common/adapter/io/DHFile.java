/*
 * File helpers for existence checks, whole-file reads, renames, copying an asset tree out and
 * deleting files or directories recursively. Copy and delete operations raise a shared counter for
 * their duration, so hasFile can report whether any of them is still running on any thread.
 */
package io.dcloud.common.adapter.io;

import android.content.res.AssetManager;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件操作
 */
public class DHFile {
	/** 正在进行中的删除/复制操作数 */
	private static final AtomicInteger sWorking = new AtomicInteger(0);

	/**
	 * 是否还有文件操作在进行
	 */
	public static boolean hasFile() {
		// True while any copyDir or delete call is in progress.
		return sWorking.get() > 0;
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 读取文件全部内容，文件不存在时返回null
	 */
	public static byte[] readAll(String path) throws IOException {
		File f = new File(path);
		// Returns null for a missing path and for a directory alike.
		if (!f.isFile()) {
			return null;
		}
		InputStream is = new FileInputStream(f);
		try {
			return IOUtil.getBytes(is);
		} finally {
			IOUtil.close(is);
		}
	}

	public static InputStream getInputStream(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/**
	 * 重命名，目标已存在时先删除；成功返回1，源不存在返回-1，失败返回0
	 */
	public static int rename(String from, String to) {
		File src = new File(from);
		if (!src.exists()) {
			return -1;
		}
		File dst = new File(to);
		if (dst.exists()) {
			// Delete first, because renameTo does not replace an existing target everywhere.
			delete(to);
		}
		return src.renameTo(dst) ? 1 : 0;
	}

	/**
	 * 把assets下的目录复制到文件系统目录
	 */
	public static void copyDir(String assetsPath, String toPath) throws IOException {
		// The finally block lowers the counter even when the copy throws.
		sWorking.incrementAndGet();
		try {
			// Needs AndroidResources to be initialized first, since it reads the shared context.
			copyAssets(AndroidResources.sContext.getAssets(), assetsPath, new File(toPath));
		} finally {
			sWorking.decrementAndGet();
		}
	}

	private static void copyAssets(AssetManager am, String path, File to) throws IOException {
		String[] children = am.list(path);
		// A path that lists children is copied as a directory; any other path is opened as an
		// asset file and written out whole.
		if (children != null && children.length > 0) {
			to.mkdirs();
			for (String child : children) {
				copyAssets(am, path + "/" + child, new File(to, child));
			}
			return;
		}
		to.getParentFile().mkdirs();
		InputStream in = am.open(path);
		OutputStream out = new FileOutputStream(to);
		try {
			out.write(IOUtil.getBytes(in));
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	/**
	 * 删除文件或整个目录
	 */
	public static boolean delete(String path) {
		sWorking.incrementAndGet();
		try {
			return deleteRecursive(new File(path));
		} finally {
			sWorking.decrementAndGet();
		}
	}

	private static boolean deleteRecursive(File f) {
		File[] children = f.listFiles();
		// Children are removed first, because a directory can only be deleted once empty.
		if (children != null) {
			for (File c : children) {
				deleteRecursive(c);
			}
		}
		// The result reflects only this entry; a child left behind keeps the directory non-empty,
		// so its delete returns false. A path already gone counts as success.
		return !f.exists() || f.delete();
	}

	public static void deleteFile(String path) throws IOException {
		if (!delete(path)) {
			throw new IOException("delete failed: " + path);
		}
	}
}
