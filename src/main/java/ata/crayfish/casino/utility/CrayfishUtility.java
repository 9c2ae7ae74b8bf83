/*
 * Packs models into a text form and back, and builds URL-style slugs. encode turns a model's JSON
 * into UTF-8 bytes, shifts each byte with rot128 and Base64-encodes the result; decode runs the
 * same steps in reverse and builds a model of the requested type.
 */
package ata.crayfish.casino.utility;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.Base64;
import ata.core.util.Base64DecoderException;
import ata.core.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various utility related code
 */
public class CrayfishUtility {

    private static final String TAG = CrayfishUtility.class.getCanonicalName();

    /**
     * Encodes a Model into packaged json
     * @return packaged json
     * @throws ModelException
     */
    public static String encode(Model model) throws ModelException {
        try {
            return Base64.encode(rot128(model.convertToJSON().toString().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            //we can not reach this part
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes packaged JSON into a usable model
     * @return the model, null if there were any errors
     */
    public static <T extends Model> T decode(String dataToDecode, Class<T> type) {
        // Any Base64, encoding, JSON or model error is logged and turned into a null return, so
        // callers must check for null.
        try {
            byte[] decodedData = Base64.decode(dataToDecode);

            String dataToDecodeJSON = new String(rot128(decodedData), "UTF-8");

            return ata.core.meta.Model.create(type, new JSONObject(dataToDecodeJSON));

        } catch (Base64DecoderException e) {
            DebugLog.e(TAG, "Could not decode bonus game: " + e.toString());
            return null;
        } catch (UnsupportedEncodingException e) {
            DebugLog.e(TAG, "Could not encode string: " + e.toString());
            return null;
        } catch (JSONException e) {
            DebugLog.e(TAG, "Could not get json from string: " + e.toString());
            return null;
        } catch (ModelException e) {
            DebugLog.e(TAG, "Could not create BonusGame: " + e.friendlyMessage);
            return null;
        }
    }

    /**
     * Adding 128 wraps within a byte, so applying it twice restores the input: 65 becomes -63 and
     * -63 becomes 65 again, which lets encode and decode share this one function.
     */
    private static byte[] rot128(byte[] dataToEncode) {
        byte[] result = new byte[dataToEncode.length];

        for(int i = 0; i < dataToEncode.length; i++) {
            result[i] = (byte)(dataToEncode[i] + 128);
        }
        return result;
    }

    public static String slugify(String input) {
        if (input == null) {
            return "";
        }
        Pattern WHITESPACE = Pattern.compile("[\\s]+");
        Pattern ALPHANUM_DASH = Pattern.compile("[^\\w-]");
        // NFKD splits an accented letter into its base letter and a combining mark, and the next
        // pattern drops that mark since it is not a word character: "Café Royale" becomes
        // "cafe-royale".
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKD);
        String nowhitespace = WHITESPACE.matcher(normalized).replaceAll("-");
        String slug = ALPHANUM_DASH.matcher(nowhitespace).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }
}
