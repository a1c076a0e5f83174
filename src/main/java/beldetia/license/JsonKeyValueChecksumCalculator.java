package beldetia.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SHA-256, in hex, over the keys and values in sorted key order, nested objects and arrays
 * included, so the key order of the JSON text does not matter.
 */
class JsonKeyValueChecksumCalculator implements JsonChecksumCalculator {

    @Override
    public String calculate(JSONObject json) {
        StringBuilder text = new StringBuilder();
        append(text, json);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }

    private static void append(StringBuilder text, Object value) {
        if (value instanceof JSONObject object) {
            text.append('{');
            for (String key : new TreeSet<>(object.keySet())) {
                text.append(JSONObject.quote(key)).append(':');
                append(text, object.get(key));
                text.append(',');
            }
            text.append('}');
        } else if (value instanceof JSONArray array) {
            text.append('[');
            for (Object item : array) {
                append(text, item);
                text.append(',');
            }
            text.append(']');
        } else {
            text.append(JSONObject.valueToString(value));
        }
    }
}
