/*
 * Holds the shared Intent key, the folder names, the current search term, and helpers for files on
 * external storage. Text is read and written as UTF-8, and reading and copying share one 1024-byte
 * copy loop. Most helpers print and swallow I/O failures; saveFile and decodeFile throw
 * IOException instead. Deletion recurses depth first, so a folder is emptied before it is removed.
 */
package com.android.memo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 公共的常量和SD卡上的文件操作
 */
public class Common {
	/**
	 * 传递memo id的Intent键
	 */
	public static final String ID = "id";
	/**
	 * SD卡下的memo文件夹
	 */
	public static String FolderName = "Memo";
	/**
	 * memo文件夹里的备份文件夹
	 */
	public static String FolderBackName = "back";
	/**
	 * 当前搜索的内容，null为不在搜索
	 */
	public static String searchTitle = null;

	/**
	 * SD卡的路径，没有SD卡时为null
	 */
	public static String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * 文件夹不存在时创建，返回文件夹是否存在
	 */
	public static boolean isFolderExists(String path) {
		if (path == null) {
			return false;
		}
		File folder = new File(path);
		// isDirectory short-circuits, so mkdirs only runs when the folder is absent, and it also
		// creates missing parents. A plain file at path makes both checks false.
		return folder.isDirectory() || folder.mkdirs();
	}

	public static boolean hasFile(String path) {
		return new File(path).exists();
	}

	/**
	 * 读取文件的文字，失败时为空字符串
	 */
	public static String readFileSdcard(String fileName) {
		String res = "";
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				// All bytes are gathered before decoding, so a multi-byte UTF-8 character split
				// across two 1024-byte reads still decodes correctly.
				res = out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void writeFileSdcard(String fileName, String message) {
		try {
			// Opening the stream truncates any existing file, so afterwards the file holds exactly
			// message.
			OutputStream out = new FileOutputStream(fileName);
			try {
				out.write(message.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除一个文件，或者整个文件夹
	 */
	public static void deleteFile(String path) {
		deleteFile(new File(path));
	}

	/**
	 * 删除文件夹folder里名为name的文件，name可以以"/"开头
	 */
	public static void deleteFile(String name, String folder) {
		// new File(folder, name) resolves name against folder, so a leading "/" in name still
		// lands inside folder.
		deleteFile(new File(folder, name));
	}

	private static void deleteFile(File file) {
		// listFiles returns null for a plain file or a missing path, so only folders recurse.
		// Children are deleted first because File.delete cannot remove a non-empty folder. The
		// result of each delete is ignored.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 把fromFolder里的文件name复制到toFolder，toFolder不存在时创建
	 */
	public static void copyfile(String fromFolder, String toFolder, String name, boolean rewrite) {
		File from = new File(fromFolder, name);
		File to = new File(toFolder, name);
		// Copies nothing when the source is missing or is a folder, or when the target exists and
		// rewrite is false.
		if (!from.isFile() || (to.exists() && !rewrite)) {
			return;
		}
		// FileOutputStream does not create folders, so toFolder and its parents are made first.
		isFolderExists(toFolder);
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		// read returns -1 only at end of stream. Writing just len bytes keeps a short final read
		// from adding stale buffer bytes.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * 把图片以JPEG保存为文件夹folder里的name
	 */
	public static void saveFile(Bitmap bm, String name, String folder) throws IOException {
		if (!isFolderExists(folder)) {
			throw new IOException("no folder " + folder);
		}
		OutputStream out = new FileOutputStream(new File(folder, name));
		try {
			// 100 is the top of the 0–100 JPEG quality scale. The finally block closes the file
			// even if compress throws.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 把图片以JPEG保存到path，失败时不保存
	 */
	public static void saveImage(Bitmap bm, String path) {
		try {
			// Splits path into its file name and its parent folder. saveFile creates the folder if
			// it is missing, and any failure is only printed.
			saveFile(bm, new File(path).getName(), new File(path).getParent());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从content URI读取图片，不能解码时为null
	 */
	public static Bitmap decodeFile(Context context, String uri) throws IOException {
		// openInputStream throws an IOException when the URI cannot be opened. Bytes that are not
		// an image make decodeStream return null, so callers must check the result.
		InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
