/*
 * Checks a signed purchase string against its Base64 signature using an RSA public key taken from
 * BuildConfig. verifyPurchase rejects empty input, builds the key through generatePublicKey, and
 * passes both strings to verify. Empty input, an unparsable key spec, bad signature Base64, a key
 * or signature error and a non-matching signature are each logged and end as false, while a
 * missing algorithm is rethrown as an unchecked RuntimeException that verifyPurchase does not
 * catch. No state is shared beyond constants, so calls need no particular order.
 */
package jp.ne.d2c.venusr.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import jp.ne.d2c.venusr.BuildConfig;

/**
 * Security-related methods for verifying in-app purchase signatures on the device.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Read once when the class loads; if the build leaves it empty, verifyPurchase returns false
     * for every purchase.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = BuildConfig.BASE64_ENCODED_PUBLIC_KEY;

    public static boolean verifyPurchase(String signedData, String signature) {
        // TextUtils.isEmpty treats null and an empty string alike, so a null argument takes the
        // same false path as an empty one.
        if (!TextUtils.isEmpty(signedData)
                && !TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY)
                && !TextUtils.isEmpty(signature)) {
            try {
                return verify(generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY), signedData, signature);
            } catch (IOException e) {
                Log.e(TAG, "Error generating PublicKey from encoded key: " + e.getMessage());
                return false;
            }
        }
        Log.w(TAG, "Purchase verification failed: missing data.");
        return false;
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // The Base64 text is decoded and parsed as an X.509 encoded key; a spec error is
            // turned into IOException so verifyPurchase can log it and return false.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }

    private static Boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Bad Base64 in the signature is reported as false here instead of propagating.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so these bytes must match the ones
            // that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        // Reached only after InvalidKeyException or SignatureException, which are logged rather
        // than thrown.
        return false;
    }
}
