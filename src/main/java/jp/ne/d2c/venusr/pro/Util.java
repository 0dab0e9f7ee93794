/*
 * Static helpers for the app's HTTP traffic and diagnostics. getHeader builds a header array from
 * values held in UInfoSingleton, and getUrl joins a host string resource with a path resource.
 * Each httpPost overload sends a form-encoded POST and returns either the response body as one
 * string or the marker ERR001. Each httpPost call shuts down the client's connection manager at
 * the end, so a client passed in should not be used for a later request. logFDCount counts this
 * process's open file descriptors and writes the count to the verbose log.
 */
package jp.ne.d2c.venusr.pro;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.d2c.venusr.pro.libs.VenusrUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;

/**
 * ユーティリティクラス
 * 共通処理を行う静的メソッドを多数提供する
 */
public class Util {
	
	private static String TAG = "Util.";

	/**
	 * HttpPostを実行する共通メソッド
	 * 失敗時は"ERR001"を返す
	 */
	public static String httpPost(List<NameValuePair> nameValuePairs, HttpParams params, DefaultHttpClient httpClient, String url){

    	// リクエストを生成、セット
		HttpPost httpPost = new HttpPost(url);
		httpPost.setParams(params);
		String outputHtml = null;
		
		try {
			// A null list sends the POST with no body; otherwise the pairs are URL-encoded as
			// UTF-8.
			if(nameValuePairs != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}
            HttpResponse rtnResponse = httpClient.execute(httpPost);
            
            int status = rtnResponse.getStatusLine().getStatusCode();
            // Only 4xx and 5xx count as failure; any lower status, 3xx included, is treated as
            // success and its body returned.
            if (status >= 400) {
                UtilsLog.printeLog(TAG, "postRequestHeader Failure...(" + status + ")");
                outputHtml = "ERR001";
                
            } else {
                UtilsLog.printdLog(TAG, "postRequestHeader Success!!(" + status + ")");
                InputStream content = rtnResponse.getEntity().getContent();
                // InputStreamReader without a charset decodes with the platform default, not the
                // UTF-8 used for the request body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                try {
                	StringBuilder buf = new StringBuilder();
                	// readLine drops line endings, so lines are joined with no separator: a body
                	// of "a", newline, "b" comes back as "ab".
                	while (true) {
                	    String line = reader.readLine();
                	    if (line == null) {
                	        break;
                	    }
                	    else {
                	        buf.append(line);
                	    }
                	}
                    outputHtml = buf.toString();
                    
                }finally{
                    content.close();
                    reader.close();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            UtilsLog.printeLog(TAG, e.toString());
            // Protocol and I/O errors give the same ERR001 string as an error status, so callers
            // can only compare with that string and cannot tell the causes apart.
            outputHtml = "ERR001";
        } catch (IOException e) {
        	e.printStackTrace();
            UtilsLog.printeLog(TAG, e.toString());
            outputHtml = "ERR001";
        }

        // Runs after a success and after the caught failures alike.
        httpClient.getConnectionManager().shutdown();
		return outputHtml;
    }	
	
	/**
	 * Same flow as the overload above, except the given header array is applied to the request
	 * before it is sent.
	 */
	public static String httpPost(List<NameValuePair> nameValuePairs, HttpParams params, Header[] headerArray,DefaultHttpClient httpClient, String url){
    	// リクエストヘッダを生成、セット
		HttpPost httpPost = new HttpPost(url);
		httpPost.setParams(params);

		// setHeaders replaces every header already on the request with this array.
		httpPost.setHeaders(headerArray);

        UtilsLog.printdLog(TAG,"URL = " + url) ;
		String outputHtml = null;
		
		try {
			if(nameValuePairs != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}
            HttpResponse rtnResponse =  httpClient.execute(httpPost);
            
            int status = rtnResponse.getStatusLine().getStatusCode();
            
            if (status >= 400) {
                UtilsLog.printeLog(TAG, "postRequestHeader Failure...(" + status + ")");
                outputHtml = "ERR001";
                
            } else {
                UtilsLog.printdLog(TAG, "postRequestHeader Success!!(" + status + ")");
                InputStream content = rtnResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            	try {
            		UtilsLog.printdLog(TAG, "postRequestHeader Success!!(" + status + ")");
                	StringBuilder buf = new StringBuilder();
                	while (true) {
                	    String line = reader.readLine();
                	    if (line == null) {
                	        break;
                	    }
                	    else {
            	        buf.append(line);
            	    }
            	}
                	outputHtml = buf.toString();
                    
                }finally{
                    content.close();
                    reader.close();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            UtilsLog.printeLog(TAG, e.toString());
            outputHtml = "ERR001";
        } catch (IOException e) {
        	e.printStackTrace();
            UtilsLog.printeLog(TAG, e.toString());
            outputHtml = "ERR001";
        }

        httpClient.getConnectionManager().shutdown();
		return outputHtml;
    }
	

	/**
	 * ヘッダー情報を返すメソッド
	 */
	public static Header[] getHeader(Context context){
		// The last slot is reserved for the cookie and is filled or dropped below. The other eight
		// values are read from UInfoSingleton at call time, so any not yet set go out as empty
		// strings.
		Header[] retHeader = new Header[]{
			new BasicHeader("content-type","application/x-www-form-urlencoded"),	//ContentType
			new BasicHeader("User-Agent",UInfoSingleton.getInstance().getUseragent()),				//ユーザーエージェント
			new BasicHeader("Application-Version",UInfoSingleton.getInstance().getAppVersion()),	//バージョン
			new BasicHeader("bc",VenusrUtil.getBrowserCheckHeader()),					//BC値
			new BasicHeader("uii",UInfoSingleton.getInstance().getUiid()),									//UUID
			new BasicHeader("ugd",UInfoSingleton.getInstance().getUgdi()),									//UGDI
			new BasicHeader("da","fromandroid"),							//da
			new BasicHeader("X-PixelRatio",UInfoSingleton.getInstance().getDevicePixelRatio()),
			new BasicHeader("","")				//Cookie用の空き枠
		};
		
		// With session id "S", nine headers are returned and the last is Cookie: S; with a null or
		// empty session id, eight are returned.
		String setCookie = UInfoSingleton.getInstance().getSessionId();
		// With no session id, the last slot is left out, so no header with an empty name is sent.
		// Otherwise it becomes a Cookie header carrying the session id as it is.
		if (!Util.isEmpty(setCookie)) {
			retHeader[retHeader.length-1] = new BasicHeader("Cookie", setCookie);
		}
		else {
			retHeader = Arrays.copyOf(retHeader, retHeader.length-1);
		}
		
		return retHeader;
	}
	
	public static String getUrl(Context context, int urlPid) {
		return Util.getUrl(context.getResources(), urlPid);
	}

	/**
	 * The two strings are joined as they are, with no separator added: a host resource "H" and a
	 * path resource "/p" give "H/p".
	 */
	public static String getUrl(Resources res, int urlPid) {
		String host = res.getString(R.string.url_host);
		return host + res.getString(urlPid);
	}
	
	/**
	 * Only null and the zero-length string count as empty; a string of spaces does not.
	 */
	public static boolean isEmpty(String value) {
		if (value == null || value.length() == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Lists /proc/<pid>/fd for this process and counts the output lines, one per open descriptor.
	 * Error output is merged into the same stream, so any error lines are counted too. It logs
	 * through android.util.Log directly, so unlike UtilsLog it is not gated by a debug flag. Any
	 * exception is only printed.
	 */
	public static void logFDCount() {
		try{
			List<String> cmdList = new ArrayList<String>();
		    cmdList.add("/system/bin/ls");
		    cmdList.add("/proc/" + android.os.Process.myPid() + "/fd");
		    ProcessBuilder pb = new ProcessBuilder(cmdList);
		    pb.directory(new File("/"));
		    pb.redirectErrorStream(true);
		    Process p = pb
		            .start();

		    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    int count = 0;
		    while(br.readLine() != null) {
		        count++;
		    }

		    Log.v(TAG + "logFDCount", count + "");
		    
		    br.close();
		    p.destroy();
		    
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
