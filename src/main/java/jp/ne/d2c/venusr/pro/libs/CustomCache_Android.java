/*
 * Keeps downloaded images in two bounded tiers: an in-memory map and CC_-prefixed files in the
 * app's private storage, both keyed by a name that convertImgPath derives from the URL path. Reads
 * try memory first, then the bundled assets, then the stored file. Each hit moves the key to the
 * front of its recency list, so eviction always takes from the tail. Writes fill memory and
 * storage together; the archive variants gzip only what goes to storage, while memory holds the
 * plain bytes. Storage bookkeeping is rebuilt from the files on disk whenever its running total is
 * zero.
 */
package jp.ne.d2c.venusr.pro.libs;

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
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CustomCache_Android {

	private static CustomCache_Android instance = null;
	/**
	 * Every storage file this class owns starts with this prefix, and clearCache and
	 * getStorageCacheInfo touch only files that match it.
	 */
	private final String PREFIX = "CC_";
	
	private CustomCache_Android() {
		sizeMap = new HashMap<String, Integer>();
		dataMap = new HashMap<String, byte[]>();
		fileList = new ArrayList<String>();
		sizeStorageMap = new HashMap<String, Integer>();
		fileStorageList = new ArrayList<String>();
	}
	
	/**
	 * Lazily creates the single shared cache on the first call, so every caller sees the same maps
	 * and totals.
	 */
	public static CustomCache_Android getInstance() {
		if (instance == null) {
			instance = new CustomCache_Android();
		}
		return instance;
	}
	
	//キャッシュサイズ
	private HashMap<String, Integer> sizeMap;
	/**
	 * dataMap, sizeMap and fileList share keys, with fileList ordered most recently used first;
	 * totalcache_memory is the sum of the sizeMap values.
	 */
	private HashMap<String, byte[]> dataMap;
	private ArrayList<String> fileList;
	/**
	 * Storage keys include PREFIX, unlike memory keys; fileStorageList is ordered newest first,
	 * and totalcache_storage sums sizeStorageMap.
	 */
	private HashMap<String, Integer> sizeStorageMap;
	private ArrayList<String> fileStorageList;
	/**
	 * Limits are in bytes (6 MiB and 32 MiB by default); a limit of 0 turns that tier off
	 * entirely.
	 */
	private long MAXSIZE_MEMORY = 1048576 * 6;
	private long MAXSIZE_STORAGE = 1048576 * 32;
	private long totalcache_memory = 0;
	private long totalcache_storage = 0;
	
	/**
	 * Nothing is evicted here; the new limits only apply on the next insert into each tier.
	 */
	public void setCacheSize(long memory, long storage) {
		this.MAXSIZE_MEMORY = memory;
		this.MAXSIZE_STORAGE = storage;
	}
	
	/**
	 * Reports the storage tier only, and stays 0 until a storage write or a direct
	 * getStorageCacheInfo call has scanned the files.
	 */
	public long getUseCacheSize() {
		return totalcache_storage;
	}
	
	public void clearCache(Context ctx) {
		sizeMap.clear();
		dataMap.clear();
		fileList.clear();
		sizeStorageMap.clear();
		fileStorageList.clear();
		
		// Deletes every prefixed file on disk, not only the files listed in fileStorageList.
		String[] fileNames = ctx.fileList();
		for (int n = 0; n < fileNames.length; n++) {
			String filename = fileNames[n];
			if (filename.indexOf(PREFIX) == 0) {
				File file = ctx.getFileStreamPath(filename);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		
		totalcache_memory = 0;
		totalcache_storage = 0;
	}
	
	public boolean isExistCache(Context ctx, String filename) {
		String filepath = this.convertImgPath(filename);
		boolean ret = fileList.contains(filepath);
		if (ret == false) {
			boolean existInAsset = existImgInAsset(ctx, filename);
			if (existInAsset) {
				return true;
			}
			// Only checks that the file exists; a zero-length or half-written file still counts as
			// cached.
			File file = ctx.getFileStreamPath(PREFIX + filepath);
			ret = file.exists();
		}
		return ret;
	}
	
	public byte[] getCachingData(Context ctx, String filename) throws IOException {
		String filepath = this.convertImgPath(filename);
		byte[] retdata = null;
		
		if (fileList.contains(filepath)) {
			//メモリキャッシュ
			retdata = dataMap.get(filepath);
		} else if (existImgInAsset(ctx, filename)) {
			//assetにある場合、これを使う
			retdata = getImgInAsset(ctx, filename);
		} else {
			// Reads the whole file in one call, sized by available(); a missing file throws
			// FileNotFoundException out of this method.
			FileInputStream fis = ctx.openFileInput(PREFIX + filepath);
			retdata = new byte[fis.available()];
			fis.read(retdata);
			fis.close();
		}
		
		// On a memory hit this only moves the key to the front; asset data is stored in memory as
		// its Base64 text.
		setMemoryCache(filepath, retdata);
		// Refreshes the file's modification time so a later rescan by getStorageCacheInfo also
		// ranks it as recent.
		setStorageCacheTimeStamp(ctx, PREFIX + filepath);
		return retdata;
	}
	
	public byte[] getCachingArchiveData(Context ctx, String filename) throws IOException {
		String filepath = this.convertImgPath(filename);
		byte[] retdata = null;
		
		if (fileList.contains(filepath)) {
			//メモリキャッシュ
			retdata = dataMap.get(filepath);
		} else if (existImgInAsset(ctx, filename)) {
			//assetにある場合、これを使う
			retdata = getImgInAsset(ctx, filename);
		} else {
			// Storage files written by setCacheArchiveData are gzip data, so they are inflated
			// here; memory and asset hits are returned as they are.
			FileInputStream fis = ctx.openFileInput(PREFIX + filepath);
			
			byte buf[] = new byte[1024];
			byte[] readdata = new byte[fis.available()];
			fis.read(readdata);
			fis.close();
			
			//gzip展開       
			ByteArrayInputStream bais = new ByteArrayInputStream(readdata);
			GZIPInputStream gzipis = new GZIPInputStream(bais);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    while(true) {
		    	int length = gzipis.read(buf, 0, buf.length);
		        if(length == -1) {
		        	break;
		        }
		        baos.write(buf,0,length);   
		    }
		    baos.flush();
		    retdata = baos.toByteArray();
		    
		    baos.close();
		    gzipis.close();
		    bais.close();
		}
		
		setMemoryCache(filepath, retdata);
		setStorageCacheTimeStamp(ctx, PREFIX + filepath);
		return retdata;
	}
	
	public void setCacheData(Context ctx, String filename, byte[] data) throws IOException {
		String filepath = this.convertImgPath(filename);
		
		setMemoryCache(filepath, data);
		setStorageCache(ctx, PREFIX + filepath, data);
	}
	
	public void setCacheArchiveData(Context ctx, String filename, byte[] data) throws IOException {
		String filepath = this.convertImgPath(filename);
		
		setMemoryCache(filepath, data);
		
		//gzip圧縮
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // finish() must run before toByteArray so the gzip trailer is in the buffer; without it
	    // the stored file would not inflate fully.
	    GZIPOutputStream gzip = new GZIPOutputStream(baos);
	    
	    byte[] buf = new byte[1024];
	    byte[] writedata;
	    while (true) {
	    	int len = bais.read(buf);
	    	if (len == -1) {
	    		break;
	    	}
	    	gzip.write(buf, 0, len);
	    }
	    gzip.finish();
	    
	    writedata = baos.toByteArray();
	    
	    gzip.close();
	    baos.close();
	    bais.close();
	    
		setStorageCache(ctx, PREFIX + filepath, writedata);
	}
	
	private void setMemoryCache(String filepath, byte[] data) {
		// Data larger than the whole limit is skipped before the eviction loop, which is what lets
		// the loop end: at worst it empties the list.
		if (0 == MAXSIZE_MEMORY || data.length > MAXSIZE_MEMORY) {
			return;
		}
		
		// A key that is already cached keeps its earlier bytes and size; only its position
		// changes.
		if (fileList.contains(filepath) == false) {
			// Evicts from the least recently used end. With a 6 MiB limit, 5 MiB in use and a new
			// 2 MiB item, tail entries go until 4 MiB or less remains.
			while (totalcache_memory + data.length > MAXSIZE_MEMORY) {
				String removeKey = fileList.get(fileList.size() - 1);
				
				totalcache_memory -= sizeMap.get(removeKey);
				dataMap.remove(removeKey);
				sizeMap.remove(removeKey);
				fileList.remove(removeKey);
			}
		
			dataMap.put(filepath, data);
			sizeMap.put(filepath, data.length);
			totalcache_memory += data.length;
		}
		setMemoryCachePriority(filepath);
	}
	
	private void setMemoryCachePriority(String filepath) {
		if (fileList.contains(filepath)) {
			fileList.remove(filepath);
		}
		fileList.add(0, filepath);
	}
	
	private void setStorageCache(Context ctx, String filepath, byte[] data) throws IOException {
		if (0 == MAXSIZE_STORAGE || data.length > MAXSIZE_STORAGE) {
			return;
		}
		
		// A zero total means nothing is known yet (first use, after clearCache, or after
		// everything was evicted), so the files on disk are rescanned.
		if (totalcache_storage == 0) {
			getStorageCacheInfo(ctx);
		}
		
		// Each evicted file is deleted from disk as well as dropped from the list and size map.
		while (totalcache_storage + data.length > MAXSIZE_STORAGE) {
			//アイテムを削除する
			String removekey = fileStorageList.get(fileStorageList.size() -1);
			//キャッシュサイズ再計算
			this.totalcache_storage -= sizeStorageMap.get(removekey);
			//変数から削除
			sizeStorageMap.remove(removekey);
			fileStorageList.remove(removekey);
			//データ削除
			ctx.getFileStreamPath(removekey).delete(); 
		}
		FileOutputStream fos = ctx.openFileOutput(filepath, Context.MODE_PRIVATE);
		fos.write(data);
		fos.close();
		
		//ストレージキャッシュ再計算
		if (fileStorageList.contains(filepath)) {
			this.totalcache_storage -= sizeStorageMap.get(filepath);
			fileStorageList.remove(filepath);
			sizeStorageMap.remove(filepath);
		}
		this.totalcache_storage += data.length;
		fileStorageList.add(0, filepath);
		sizeStorageMap.put(filepath, data.length);
	}
	
	private void setStorageCacheTimeStamp(Context ctx, String filepath) {
		File file = ctx.getFileStreamPath(filepath);
		file.setLastModified(System.currentTimeMillis());
		
		// Only a stored file with a known size is listed, so asset and memory-only items are never
		// chosen for eviction.
		if (fileStorageList.contains(filepath)) {
			fileStorageList.remove(filepath);
			fileStorageList.add(0, filepath);
		}
	}
	
	/**
	 * Adds the found sizes onto totalcache_storage without resetting it, and lists files by
	 * lastModified newest first, so eviction takes the oldest.
	 */
	public void getStorageCacheInfo(Context ctx) {
		fileStorageList.clear();
		sizeStorageMap.clear();
		
		String[] filelist = ctx.fileList();
		HashMap<String, Long> timeStampMap = new HashMap<String, Long>();
        for(int n = 0; n < filelist.length; n++) {
        	if (filelist[n].startsWith(PREFIX)) {
        		File file = ctx.getFileStreamPath(filelist[n]);
        		timeStampMap.put(filelist[n], file.lastModified());
        		sizeStorageMap.put(filelist[n], (int) file.length());
        		this.totalcache_storage += file.length();
        	}
        }
        
        // Sorting by descending lastModified puts the newest file first, matching the order that
        // setStorageCache keeps.
        final List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(timeStampMap.entrySet());  
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {  
            @Override
			public int compare(Map.Entry<String, Long> obj1, Map.Entry<String, Long> obj2) {  
                Long long1 = obj1.getValue();  
                Long long2 = obj2.getValue();  
                return long2.compareTo(long1);
            }
        }); 
        
        for(Map.Entry<String, Long> e : entries) {
        	fileStorageList.add(e.getKey());
        }
	}
	
	public long getStorageTotalInfo() {
		return getTotalStorage(Environment.getDataDirectory());
	}
	
	public long getSDTotalInfo() {
		return getTotalStorage(Environment.getExternalStorageDirectory());
	}
	
	public long getTotalStorage(File item) {
		long size = 0;
		try {
			StatFs fs = new StatFs(item.getAbsolutePath());
			// The cast to long comes before the multiplication: 4096-byte blocks times 3,000,000
			// blocks is about 12.3 GB, which would overflow an int.
			size = (long) fs.getBlockSize() * fs.getBlockCount();
		} catch (IllegalArgumentException e) {
			// invalid path: report 0
		}
		return size;
	}
	
	public long getStorageFreeInfo() {
		return getFreeStorage(Environment.getDataDirectory());
	}
	
	public long getSDFreeInfo() {
		return getFreeStorage(Environment.getExternalStorageDirectory());
	}
	
	public long getFreeStorage(File item) {
		long size = 0;
		try {
			StatFs fs = new StatFs(item.getAbsolutePath());
			// Counts only the blocks available to the app, so the result can be smaller than the
			// total of free blocks.
			size = (long) fs.getBlockSize() * fs.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			// invalid path: report 0
		}
		return size;
	}
	
	public String convertImgPath(String filename) {
        String filepath = filename.replace("http://", "");
        filepath = filepath.substring(filepath.indexOf("/"));
        return ("CustomCache/img"+filepath).replace("/", "_");
	}
	
	public boolean existImgInAsset(Context ctx, String filename) {
		boolean ret = false;
        String filepath = filename.replace("http://", "");
        filepath = filepath.substring(filepath.indexOf("/") + 1);
        
        String dirname = filepath.substring(0, Math.max(filepath.lastIndexOf("/"), 0));
        String fname = filepath.substring(filepath.lastIndexOf("/") + 1);
        try {
			// A listing error is printed and reported as not found, so callers then fall through
			// to the storage file.
			String[] filelist = ctx.getAssets().list(dirname);
			List<String> fileAlist = Arrays.asList(filelist);
			ret = fileAlist.contains(fname);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		return ret;
	}
	
	public byte[] getImgInAsset(Context ctx, String filename) {
		byte[] retdata = null;
        String filepath = filename.replace("http://", "");
        filepath = filepath.substring(filepath.indexOf("/") + 1);
        
        try {
        	byte[] buffer = new byte[1024 * 10];
        	
        	InputStream is = ctx.getAssets().open(filepath);
        	ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
	        while(true) {
	        	int length = is.read(buffer);
	            if(length == -1) {
	            	break;
	            }
	            bos.write(buffer,0,length);   
	        }
	        bos.flush();
	        
	        byte[] imgbyte = bos.toByteArray();
	        is.close();
	        bos.close();
	        
	        // Unlike storage and memory hits, asset bytes are returned as Base64 text with no line
	        // breaks; an IOException leaves the result null.
	        retdata = Base64.encodeToString(imgbyte, android.util.Base64.NO_WRAP).getBytes();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return retdata;
	}
	
}
