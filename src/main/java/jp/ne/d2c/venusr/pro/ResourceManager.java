/*
 * Keeps two kinds of local files for an activity. CopyResources copies the .woff font assets into
 * the app's private files once, and it uses one font file as the sign that the copy was done. Save
 * downloads an image URL into the storage folder. It names the file by encoding the URL's .png or
 * .jpg segment, and it records the given timestamp in the ResourceTimeStamp preferences under the
 * full output path, so a later Save with the same timestamp skips the download. Get builds the
 * path for a name with the same encoding, and CacheClear deletes the files together with their
 * timestamps.
 */
package jp.ne.d2c.venusr.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.co.brisarex.android.billing.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ResourceManager {
	private final String SAVE_PREFERENCE = "ResourceTimeStamp";
	private static final String TAG = "ResourceManager";
	private Activity m_Activity = null;

	public ResourceManager(Context context) {
		m_Activity = (Activity) context;
	}


	/**
	 * Copies fonts only when the asset root lists something and UDTypos510.woff cannot be opened
	 * from private storage; any other read error leaves the fonts as they are.
	 */
	public void CopyResources() throws IOException {
		String[] reslist = m_Activity.getResources().getAssets().list("");
		if (reslist != null && reslist.length !=0 ) {
			try {
				FileInputStream fip = m_Activity
						.openFileInput("UDTypos510.woff");
				fip.close();
			} catch (java.io.FileNotFoundException e) {
				CopyFontFile(reslist);
			} catch (java.io.IOException e) {
			}
		}
	}
	/**
	 * Copies every asset whose name contains .woff to a private file of the same name; a failure
	 * on one file is printed and the loop goes on with the next, and both streams are closed in
	 * finally.
	 */
	private void CopyFontFile( String[] resList) {
		AssetManager aManager = m_Activity.getResources().getAssets();
		for (String resName : resList) {
			if (resName.contains(".woff") == true) {
				InputStream in = null;
				FileOutputStream fList = null;
				try {
					in = aManager.open(resName);
					fList = m_Activity.openFileOutput(resName,
							Context.MODE_WORLD_READABLE);

					int DEFAULT_BUFFER_SIZE = 1024 * 4;
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					while (true) {
						int numRead = in.read(buffer);
						if (-1 == numRead) {
							break;
						}
						fList.write(buffer, 0, numRead);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (fList != null) {
							fList.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Deletes every file in the storage folder and removes the key Path plus file name for each,
	 * the same key form GetOutputFileName and SaveFile use, so a later Save downloads that image
	 * again.
	 */
	public void  CacheClear()
	{
		String Path = GetStoragePath();

		if( Path != null ){
			SharedPreferences settings = m_Activity.getSharedPreferences(
					SAVE_PREFERENCE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			File dir = new File(Path);
			String[] fileList = dir.list();
			for ( int i = 0; i < fileList.length; i ++ ) {
				String str = fileList[i];
				File file = new File(dir, str);
				file.delete();
				// timestamps are stored under the full output path
				editor.remove(Path + str);
			}
			editor.commit();
		}
	}
	/**
	 * Returns the body only for status 200; any other status or a client or IO error gives null,
	 * which Save counts as a failed try. The 15000 ms limit applies to opening the connection.
	 */
	private byte[] RequestFromServer(String Url) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);

		HttpUriRequest req = new HttpGet(Url);

		try {
			HttpResponse res = httpClient.execute(req);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				res.getEntity().writeTo(os);
				return os.toByteArray();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Base64 of the UTF-8 bytes of the name, so Save and Get map the same name to the same file.
	 * A '/' of the encoding becomes '_', so the name stays one file in the storage folder.
	 */
	private String MakeEncodeFileName(String filename) {
		byte datas[] = null;
		String ret = null;
		try {
			datas = filename.getBytes("UTF-8");
		} catch( UnsupportedEncodingException e) {
			e.printStackTrace();
			return ret;
		}

		ret = Base64.encode(datas).replace('/', '_');
		return ret;
	}

	/**
	 * Tries the download up to three times and stops at the first body received; it returns
	 * without any request when no output name results, including when the stored timestamp already
	 * equals the given one.
	 */
	public void Save(String Url, String timestamp) {
		String Path = GetStoragePath();
		UtilsLog.printvLog(TAG, ":Request URL is" + Url  + "timestamp is:" + timestamp);
		if( Path != null ){
			for( int i = 0 ; i < 3 ; i ++ ){
				String output = GetOutputFileName(Url, Path, timestamp);
				if( output == null ){
					return ;
				}

				byte [] datas = RequestFromServer(Url);
				if( datas != null ){
					SaveFile(output, datas, timestamp);
					return ;
				}

			}
		}
	}

	private String GetOutputFileName(String Url, String Path, String timestamp) {
		String outputfile = null;
		String[] UrlElement = Url.split("/", 0);
		int idx = 0;
		String filename = null;
		for (idx = 0; idx < UrlElement.length; idx++) {
			filename = UrlElement[idx];
			if( (filename.indexOf(".png") >= 0) || (filename.indexOf(".jpg") >=0) ){
				break;
			}
			filename = null;
		}
		if (filename != null) {
			if( !filename.isEmpty() ){
				String outputname = MakeEncodeFileName(filename);
				UtilsLog.printvLog(TAG, "encoded filename is:"+ outputname);

				if( outputname != null ){
					outputfile = Path + outputname;
					SharedPreferences settings = m_Activity.getSharedPreferences(
							SAVE_PREFERENCE, Activity.MODE_PRIVATE);

					String SaveTimestamp = settings.getString(outputfile,"");
					if( SaveTimestamp.equals(timestamp) == true ){
						outputfile = null;

						UtilsLog.printvLog(TAG, outputname + " :timeStamp is same:" + timestamp );
					}
				}
				else{
					outputfile = null;
				}
			}
			else{
				UtilsLog.printvLog(TAG, " filename is empty");
			}
		}
		else{
			UtilsLog.printvLog(TAG, " filename is not found");
		}

		return outputfile;
	}

	/**
	 * The timestamp is committed only after the write succeeds, so a failed write leaves no record
	 * and the next Save with that timestamp tries again.
	 */
	private void SaveFile(String outputFile, byte datas[], String timestamp){
		SharedPreferences settings = m_Activity.getSharedPreferences(
				SAVE_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		FileOutputStream fos = null;
        try {
        	fos = new FileOutputStream(outputFile);
           	fos.write(datas);
           	editor.putString(outputFile, timestamp);
            editor.commit();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try
            {
            	if( fos != null ){
            		fos.close();
            	}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Only builds the path and does not check that the file exists; filename must be the same URL
	 * segment Save used, or the encoded names differ.
	 */
	public String Get( String filename){
		String Path = GetStoragePath();
		String ret = null;
		if( Path != null ){
			String name = MakeEncodeFileName(filename);
			if( name != null ){
				ret = Path + name;
			}
		}
		return ret;
	}
}
