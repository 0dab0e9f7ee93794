/*
 * Static file helpers that create a directory tree, copy a text file through character streams,
 * and check a file name's extension against the image types accepted for upload.
 */
package jp.co.brisarex.android.libs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * ファイルユーティリティクラス。
 *
 */
public class FileUtils {

	public static void makeDir(String dirPath) {

		File file = new File(dirPath);
		// Missing parent directories are created too; the boolean result is ignored, so an
		// existing directory or a failure leaves no trace.
		file.mkdirs();
	}

	public static void copyFile(String srcFilePath, String dstFilePath) {
		BufferedReader reader = null;
		FileWriter writer = null;

		try {
			// Both streams use the platform default charset; failures are only printed, so the
			// method returns normally, possibly after writing part of the destination.
			reader = new BufferedReader(new FileReader(srcFilePath));
			writer = new FileWriter(dstFilePath);

			// Copied as characters, so line terminators are kept.
			char[] buf = new char[1024];
			int reads;
			while ((reads = reader.read(buf)) != -1) {
				writer.write(buf, 0, reads);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * アップロードの画像として適切かをチェックします。
	 */
	public static boolean isImageFile(String fileName) {

		// Matches only all-lowercase or all-uppercase extensions, so "a.Jpg" returns false; a null
		// name throws NullPointerException.
		if (fileName.endsWith(".jpg")
				|| fileName.endsWith(".JPG")
				|| fileName.endsWith(".jpeg")
				|| fileName.endsWith(".JPEG")
				|| fileName.endsWith(".png")
				|| fileName.endsWith(".PNG")
				|| fileName.endsWith(".gif")
				|| fileName.endsWith(".GIF")) {
			return true;
		} else {
			return false;
		}
	}
}
