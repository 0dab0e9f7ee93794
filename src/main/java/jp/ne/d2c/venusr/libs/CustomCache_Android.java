/*
 * Keeps byte content keyed by URL in two tiers: an in-memory map with a byte budget, and private
 * app files whose names start with "CC_". Each tier keeps its most recently used name at index 0
 * and evicts from the end. convertImgPath turns every URL into one flat key. Reads try memory,
 * then the app's bundled assets, then the stored file; they then put the result into memory and
 * touch the file's timestamp. Writes go to both tiers, and the archive variants gzip only the
 * stored file. StatFs helpers report total and free bytes of a directory.
 */
package jp.ne.d2c.venusr.libs;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings("deprecation")
public class CustomCache_Android {

	/**
	 * Created lazily by getInstance and then shared by all callers, so both tiers' bookkeeping is
	 * process-wide.
	 */
	private static CustomCache_Android instance = null;
	/**
	 * Put before every storage file name; clearCache and getStorageCacheInfo touch only app files
	 * that start with it.
	 */
	private final String PREFIX = "CC_";

	/**
	 * Memory tier: sizes, bytes and the recency order of keys without the prefix; the three
	 * collections are updated together so a key is in all or none.
	 */
	private HashMap<String, Integer> sizeMap = new HashMap<String, Integer>();
	private HashMap<String, byte[]> dataMap = new HashMap<String, byte[]>();
	private ArrayList<String> fileList = new ArrayList<String>();

	/**
	 * Storage tier: sizes and recency order of file names that include the prefix.
	 */
	private HashMap<String, Integer> sizeStorageMap = new HashMap<String, Integer>();
	private ArrayList<String> fileStorageList = new ArrayList<String>();

	/**
	 * Budgets in bytes (6 MiB = 6,291,456; 32 MiB = 33,554,432); a budget of 0 makes the matching
	 * set method return at once.
	 */
	private long MAXSIZE_MEMORY = 6 * 1024 * 1024;
	private long MAXSIZE_STORAGE = 32 * 1024 * 1024;

	private long totalcache_memory = 0;
	/**
	 * A value of 0 also makes setStorageCache rebuild the storage bookkeeping from disk.
	 */
	private long totalcache_storage = 0;

	private CustomCache_Android() {
	}

	public static CustomCache_Android getInstance() {
		if (instance == null) {
			instance = new CustomCache_Android();
		}
		return instance;
	}

	/**
	 * set memory and storage cache limits
	 * 
	 * @param memorycachesize
	 * @param storagecachesize
	 *            use 0 when you turn off cache feature.
	 */
	public void setCacheSize(long memorycachesize, long storagecachesize) {
		this.MAXSIZE_MEMORY = memorycachesize;
		this.MAXSIZE_STORAGE = storagecachesize;
	}

	/**
	 * get storage cache usage
	 * 
	 * @return storage cache usage
	 */
	public long getUseCacheSize() {
		return totalcache_storage;
	}

	public void clearCache(Context context) {
		sizeMap.clear();
		dataMap.clear();
		fileList.clear();

		sizeStorageMap.clear();
		fileStorageList.clear();

		// Deletes every app file whose name begins with the prefix (indexOf == 0), so disk and the
		// cleared bookkeeping agree.
		String[] files = context.fileList();
		for (int i = 0; i < files.length; i++) {
			if (files[i].indexOf(PREFIX) == 0) {
				File file = context.getFileStreamPath(files[i]);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		totalcache_memory = 0;
		totalcache_storage = 0;

	}

	/**
	 * True when the key is in memory, the asset exists, or the prefixed file exists; sizes and
	 * budgets are not checked.
	 */
	public boolean isExistCache(Context context, String httpurl) {
		String imgid = this.convertImgPath(httpurl);
		if (this.fileList.contains(imgid)) {
			return true;
		} else {
			if (existImgInAsset(context, httpurl)) {
				return true;
			}
			File file = context.getFileStreamPath(PREFIX + imgid);
			if (file.exists() == true) {
				return true;
			}
		}
		return false;
	}

	public byte[] getCachingData(Context context, String httpurl)
			throws IOException {
		byte[] dst = null;

		String filename = this.convertImgPath(httpurl);
		if (this.fileList.contains(filename)) {
			dst = this.dataMap.get(filename);
		} else {
			if (existImgInAsset(context, httpurl)) {
				dst = getImgInAsset(context, httpurl);
			} else {
				FileInputStream in;
				in = context.openFileInput(PREFIX + filename);
				// A missing stored file makes openFileInput throw FileNotFoundException, which
				// reaches the caller as an IOException.
				dst = new byte[in.available()];
				in.read(dst);
				in.close();
			}
		}

		setMemoryCache(filename, dst);

		// Runs for memory and asset hits too, so a read file's last-modified time reflects its
		// latest use, and getStorageCacheInfo later orders by it.
		setStorageCacheTimeStamp(context, PREFIX + filename);
		return dst;
	}

	/**
	 * Stored files here are gzip data, inflated in 1024-byte chunks; bytes from the memory or
	 * asset branch are returned as they are held.
	 */
	public byte[] getCachingArchiveData(Context context, String httpurl)
			throws IOException {
		String filename = this.convertImgPath(httpurl);
		byte[] dst = null;
		if (this.fileList.contains(filename)) {
			dst = this.dataMap.get(filename);
		} else {
			if (existImgInAsset(context, httpurl)) {
				dst = getImgInAsset(context, httpurl);
			} else {

				FileInputStream in;
				in = context.openFileInput(PREFIX + filename);
				byte[] buffer = new byte[1024];

				byte[] data = new byte[in.available()];
				in.read(data);
				in.close();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
				GZIPInputStream gzipstream = new GZIPInputStream(inputStream);
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();
				int count = 0;
				while (true) {
					count = gzipstream.read(buffer, 0, 1024);
					if (count == -1) {
						break;
					}
					outstream.write(buffer, 0, count);
				}
				outstream.flush();
				dst = outstream.toByteArray();
				outstream.close();
				gzipstream.close();
				inputStream.close();
			}
		}

		setMemoryCache(filename, dst);
		setStorageCacheTimeStamp(context, PREFIX + filename);
		return dst;
	}

	public void setCacheData(Context context, String httpurl, byte[] data)
			throws IOException {
		String filename = this.convertImgPath(httpurl);
		setMemoryCache(filename, data);
		setStorageCache(context, PREFIX + filename, data);
	}

	/**
	 * Memory keeps the uncompressed input under the plain key while the file gets the gzip form
	 * under the prefixed name.
	 */
	public void setCacheArchiveData(Context context, String httpurl,
			byte[] inbyte) throws IOException {
		String filename = this.convertImgPath(httpurl);
		setMemoryCache(filename, inbyte);

		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(inbyte);

		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutStream);
		byte bytebuffer[] = new byte[1024];
		int count;
		while ((count = byteInputStream.read(bytebuffer)) != -1) {
			gzipOutputStream.write(bytebuffer, 0, count);
		}
		// finish writes the remaining deflate output and the gzip trailer; toByteArray before it
		// would miss the end of the stream.
		gzipOutputStream.finish();
		byte[] data = byteOutStream.toByteArray();

		gzipOutputStream.close();
		byteOutStream.close();
		byteInputStream.close();

		setStorageCache(context, PREFIX + filename, data);

	}

	private void setMemoryCache(String filename, byte[] data) {
		// Data larger than the whole budget is never cached. Example: with a 6,291,456-byte
		// budget, a 7,000,000-byte item returns here.
		if (0 == this.MAXSIZE_MEMORY) {
			return;
		}
		if (data.length > this.MAXSIZE_MEMORY) {
			return;
		}
		// An entry already held is dropped first, so the new data replaces it.
		if (this.fileList.contains(filename)) {
			this.totalcache_memory -= this.sizeMap.remove(filename);
			this.dataMap.remove(filename);
			this.fileList.remove(filename);
		}
		// not exist in cache
		if (!this.fileList.contains(filename)) {
			// Drops entries from the end of fileList, the least recently used. Example: total
			// 6,000,000 and new data 500,000 on a 6,291,456 budget; entries are removed until the
			// total is at most 5,791,456.
			while ((this.totalcache_memory + data.length) > this.MAXSIZE_MEMORY) {
				String removefile = this.fileList.get(this.fileList.size() - 1);
				this.totalcache_memory -= this.sizeMap.get(removefile);
				this.dataMap.remove(removefile);
				this.sizeMap.remove(removefile);
				this.fileList.remove(removefile);
			}
			this.dataMap.put(filename, data);
			this.sizeMap.put(filename, data.length);
			this.totalcache_memory += data.length;
		}
		// The newly stored key is placed at index 0 as the most recently used.
		setMemoryCachePriority(filename);
	}

	/**
	 * Removing before inserting keeps each name in the list at most once.
	 */
	private void setMemoryCachePriority(String filename) {
		if (this.fileList.contains(filename)) {
			this.fileList.remove(filename);
		}
		this.fileList.add(0, filename);
	}

	private void setStorageCache(Context context, String filename, byte[] data)
			throws IOException {
		if (0 == this.MAXSIZE_STORAGE) {
			return;
		}
		if (data.length > this.MAXSIZE_STORAGE) {
			return;
		}
		if (totalcache_storage == 0) {
			// Counts files left by earlier runs, or any time the total has reached 0, against the
			// budget before eviction.
			getStorageCacheInfo(context);
		}
		// evict the least recently used files until the new data fits
		while ((this.totalcache_storage + data.length) > this.MAXSIZE_STORAGE) {
			// Evicts the least recently used stored file and deletes it from disk.
			String removefile = this.fileStorageList
					.get(this.fileStorageList.size() - 1);
			this.totalcache_storage -= this.sizeStorageMap.get(removefile);
			this.sizeStorageMap.remove(removefile);
			this.fileStorageList.remove(removefile);
			File file = context.getFileStreamPath(removefile);
			file.delete();
		}

		// IF EXIST, DELETE and ADD

		FileOutputStream out = context.openFileOutput(filename,
				Context.MODE_PRIVATE);
		out.write(data);
		out.close();
		// When the name is already tracked, its old size is subtracted before the new size is
		// added, so rewriting one URL does not count it twice.
		if (this.fileStorageList.contains(filename)) {
			this.totalcache_storage -= this.sizeStorageMap.get(filename);
			this.fileStorageList.remove(filename);
			this.sizeStorageMap.remove(filename);
		}
		this.totalcache_storage += data.length;
		this.fileStorageList.add(0, filename);
		this.sizeStorageMap.put(filename, data.length);

	}

	private void setStorageCacheTimeStamp(Context context, String filename) {
		File file = context.getFileStreamPath(filename);
		// For a name with no file on disk, setLastModified just returns false.
		file.setLastModified(System.currentTimeMillis());

		// Only a name that has a storage file (and so a size) is moved to the front.
		if (this.fileStorageList.contains(filename)) {
			this.fileStorageList.remove(filename);
			this.fileStorageList.add(0, filename);
		}
	}

	/**
	 * Rebuilds the list and sizes from the prefixed app files; each file's length is added to
	 * totalcache_storage and stored as an int.
	 */
	public void getStorageCacheInfo(Context context) {
		this.fileStorageList.clear();
		this.sizeStorageMap.clear();
		String[] fileList = context.fileList();

		HashMap<String, Long> timeStampMap = new HashMap<String, Long>();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].startsWith(PREFIX)) {
				File file = context.getFileStreamPath(fileList[i]);
				timeStampMap.put(fileList[i], file.lastModified());
				this.sizeStorageMap.put(fileList[i], (int) file.length());
				this.totalcache_storage += file.length();
			}
		}
		List<Entry<String, Long>> entries = new ArrayList<Entry<String, Long>>(
				timeStampMap.entrySet());
		// Sorts by last-modified time so the oldest file ends up at the tail, the first to be
		// evicted.
		Collections.sort(entries,
				new Comparator<Entry<String, Long>>() {
					public int compare(Entry<String, Long> obj1,
							Entry<String, Long> obj2) {
						Long val1 = obj1.getValue();
						Long val2 = obj2.getValue();
						// newest first, as the list keeps the most recently used at index 0
						return val2.compareTo(val1);
					}
				});
		Iterator<Entry<String, Long>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry<String, Long> entry = iterator.next();
			fileStorageList.add(entry.getKey());
		}
	}

	public long getStorageTotalInfo() {
		return this.getTotalStorage(Environment.getDataDirectory());
	}

	public long getSDTotalInfo() {
		return this.getTotalStorage(Environment.getExternalStorageDirectory());
	}

	public long getTotalStorage(File dest) {
		long total = 0;
		try {
			// The block size is multiplied by the count as longs to avoid int overflow: 4,096 ×
			// 1,000,000 = 4,096,000,000, past the int maximum. An IllegalArgumentException from
			// StatFs leaves the result at 0.
			StatFs hozonsaki = new StatFs(dest.getAbsolutePath());
			total = ((long) hozonsaki.getBlockSize())
					* ((long) hozonsaki.getBlockCount());
		} catch (IllegalArgumentException e) {
		}
		return total;
	}

	public long getStorageFreeInfo() {
		return this.getFreeStorage(Environment.getDataDirectory());
	}

	public long getSDFreeInfo() {
		return this.getFreeStorage(Environment.getExternalStorageDirectory());
	}

	/**
	 * Same as getTotalStorage but with available blocks; it returns 0 when StatFs rejects the
	 * path.
	 */
	public long getFreeStorage(File dest) {
		long free = 0;
		try {
			StatFs hozonsaki = new StatFs(dest.getAbsolutePath());
			free = ((long) hozonsaki.getBlockSize())
					* ((long) hozonsaki.getAvailableBlocks());
		} catch (IllegalArgumentException e) {
		}
		return free;
	}

	public String convertImgPath(String httpurl) {
		httpurl = httpurl.replace("http://", "");
		httpurl = httpurl.replace("https://", "");
		httpurl = httpurl.substring(httpurl.indexOf("/"));
		httpurl = "CustomCache/img" + httpurl;
		httpurl = httpurl.replace("/", "_");
		return httpurl;
	}

	/** 各画像ファイルの存在チェック **/
	public boolean existImgInAsset(Context context, String httpurl) {
		httpurl = httpurl.replace("http://", "");
		httpurl = httpurl.replace("https://", "");
		// The asset path is the URL path without its leading slash. Example: "host/a/b.png" gives
		// the directory "a" and the file name "b.png"; "host/b.png" gives the assets' top folder "".
		String filepath = httpurl.substring(httpurl.indexOf("/") + 1);
		String path = filepath.substring(0, Math.max(filepath.lastIndexOf("/"), 0));
		String fname = filepath.substring(filepath.lastIndexOf("/") + 1);
		boolean ret = false;
		String[] files;
		try {
			files = context.getAssets().list(path);
			if (Arrays.asList(files).contains(fname)) {
				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * assetsの中のファイルを読み込み、Base64で変換した後のbytesを取得する
	 * 
	 * @param context
	 * @param httpurl
	 * @return byte[] Base64で変換されたコンテンツ
	 */
	public byte[] getImgInAsset(Context context, String httpurl) {

		byte[] bytes = null;
		httpurl = httpurl.replace("http://", "");
		httpurl = httpurl.replace("https://", "");
		// The asset path is the URL without its scheme and host, read in 10240-byte chunks.
		String filepath = httpurl.substring(httpurl.indexOf("/") + 1);
		try {
			byte[] buffer = new byte[10240];
			InputStream in = context.getAssets().open(filepath);
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();

			int count = 0;
			while (true) {
				count = in.read(buffer);
				if (count == -1) {
					break;
				}
				outstream.write(buffer, 0, count);
			}
			outstream.flush();
			bytes = outstream.toByteArray();
			in.close();
			outstream.close();

			// The caller gets Base64 text as bytes, not the raw asset; NO_WRAP keeps it on one
			// line, and every 3 input bytes become 4 characters. Any IOException gives null.
			bytes = Base64.encodeToString(bytes, Base64.NO_WRAP).getBytes();
		} catch (IOException e) {
			e.printStackTrace();
			bytes = null;
		}
		return bytes;

	}

}
