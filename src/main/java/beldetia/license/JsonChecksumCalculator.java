package beldetia.license;

import org.json.JSONObject;

/**
 * Checksum of an audit log entry, to skip entries edited outside the library.
 */
interface JsonChecksumCalculator {

    String calculate(JSONObject json);
}
