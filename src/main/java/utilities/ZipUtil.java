package utilities;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Reads the raw bytes of an InputStream (containing a ZIP file) and unpacks
	 * it into the particular directory.
	 */
	public static void unpackStream(Context ctx, InputStream is, File directory) throws IOException {
		// Copy the stream to a temporary local file first.
		File tempFile = new File(ctx.getCacheDir() + File.separator, "temp.zip");
		// The temp file has a fixed name in the cache directory, so simultaneous calls overwrite
		// each other.
		FileUtils.copyStream(is, new FileOutputStream(tempFile));

		// Now unzip that temporary local file.
		unzip(tempFile, directory);
		FileUtils.deleteRecursive(tempFile);
	}

	/**
	 * Unzips a file in the Android file system.
	 * 
	 * @param zipFile
	 *            the file.
	 * @param destinationDirectory
	 *            the destination directory.
	 */
	public static void unzip(File zipFile, File destinationDirectory) throws IOException {
		ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry ze = null;
			byte[] buffer = new byte[BUFFER_SIZE]; // 8 KB
			// The trailing separator makes sure a sibling folder whose name only begins with the
			// destination's name does not pass the prefix check.
			String destinationPath = destinationDirectory.getCanonicalPath() + File.separator;
			while ((ze = zipIn.getNextEntry()) != null) {
				File path = new File(destinationDirectory, ze.getName());

				// Skip entries that would end up outside the destination directory
				if (!path.getCanonicalPath().startsWith(destinationPath))
					continue;

				// Check if the entry is a file or just a folder
				File dirToCreate = ze.isDirectory() ? path : path.getParentFile();

				if (!dirToCreate.isDirectory() && !dirToCreate.mkdirs()) {
					throw new FileNotFoundException("Failed to ensure directory: " + dirToCreate.getAbsolutePath());
				}

				// Skip the rest if we're creating a directory
				if (ze.isDirectory())
					continue;

				// Existing files are overwritten. The inner read returns -1 at the end of the
				// current entry, not the end of the archive.
				FileOutputStream fout = new FileOutputStream(path);
				try {
					int n;
					while ((n = zipIn.read(buffer)) != -1)
						fout.write(buffer, 0, n);
				} finally {
					fout.close();
				}
			}
		} finally {
			zipIn.close();
		}
	}

	/**
	 * Returns false on any exception, for example when the source is missing. Empty directories
	 * get no entries.
	 */
	public static boolean zip(String source, String destination) {
		File sourceFile = new File(source);
		try {
			FileOutputStream dest = new FileOutputStream(destination);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			if (!sourceFile.isDirectory()) {
				byte data[] = new byte[2048];
				FileInputStream fi = new FileInputStream(source);
				BufferedInputStream origin = new BufferedInputStream(fi, 2048);

				ZipEntry entry = new ZipEntry(FileUtils.getFileName(source));
				entry.setTime(sourceFile.lastModified());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			} else {
				// Entry names are relative to the source's parent, so they begin with the folder
				// name. For example, for source /a/b the parent /a has length 2, so the entry for
				// /a/b/c.txt is named "/b/c.txt".
				addFolder(out, sourceFile, sourceFile.getParent().length());
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private static void addFolder(ZipOutputStream out, File folder, int baseLength) throws IOException {
		// listFiles returns null for an unreadable folder. The loop then throws a
		// NullPointerException, which zip catches and reports as false.
		final File[] files = folder.listFiles();

		for (File file : files) {
			if (file.isDirectory()) {
				addFolder(out, file, baseLength);
				continue;
			}
			byte data[] = new byte[2048];

			String filePath = file.getPath();

			String relativePath = filePath.substring(baseLength);

			FileInputStream fi = new FileInputStream(filePath);
			BufferedInputStream origin = new BufferedInputStream(fi, 2048);

			ZipEntry entry = new ZipEntry(relativePath);
			entry.setTime(file.lastModified());
			out.putNextEntry(entry);
			int count;

			while ((count = origin.read(data, 0, 2048)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();
		}
	}

}
