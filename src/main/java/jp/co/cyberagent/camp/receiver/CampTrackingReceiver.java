/*
 * Captures an install referrer from a broadcast and keeps it for later conversion sends. The
 * "referrer" extra is URL-decoded as UTF-8 and trimmed. If it starts with "camp", it is parsed
 * into a parameter map and encoded as JSON. The JSON is saved under "KEY_CV_PARAMETER" only when
 * nothing is stored there yet. Every failure ends the broadcast without output.
 */
package jp.co.cyberagent.camp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import jp.co.cyberagent.camp.util.IntentReferrerParser;
import jp.co.cyberagent.camp.util.exception.IntentReferrerParseException;
import jp.co.cyberagent.camp.util.format.json.JSONConverter;
import jp.co.cyberagent.camp.util.format.json.exception.JSONEncodeException;
import jp.co.cyberagent.camp.util.io.ApplicationFileManager;
import jp.co.cyberagent.camp.util.io.exception.ApplicationFileWriteException;

/**
 * SDKに関連するインスタントブレードキャストレシーバークラスです。
 *
 */
public class CampTrackingReceiver extends BroadcastReceiver {

	/**
	 * {@inheritDoc}
	 * @param context Context
	 * @param intent Intent
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {

		String referrer = intent.getStringExtra("referrer");

		if (referrer == null || referrer.length() == 0) {
			return;
		}

		try {

			// Decoding comes before the prefix test, so a prefix that arrives percent-encoded
			// still matches.
			referrer = URLDecoder.decode(referrer, "UTF-8").trim();

			// The length test guards substring(0, 4); for example, "cam" is rejected before
			// substring could throw.
			if (referrer.length() > 3 && referrer.substring(0, 4).equals("camp")) {

				Map<String, String> parameterMap = IntentReferrerParser.parse(referrer);
				String jsonParameter = JSONConverter.encode(parameterMap);

				try {
					// The first stored referrer wins, and later broadcasts never overwrite it.
					if (!ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_CV_PARAMETER")) {
						ApplicationFileManager.saveApplicationContext(
							context, "KEY_CV_PARAMETER", jsonParameter
						);
					}

				} catch (ApplicationFileWriteException e) {
					// do nothing
				}

			}

		} catch (UnsupportedEncodingException e) {
			// do nothing
		} catch (IllegalArgumentException e) {
			// A malformed % escape cannot be decoded, so the broadcast is ignored.
		} catch (IntentReferrerParseException e) {
			// do nothing
		} catch (JSONEncodeException e) {
			// do nothing
		}

	}


}
