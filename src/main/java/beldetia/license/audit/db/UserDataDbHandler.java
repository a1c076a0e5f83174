/*
 * Stores user data entries in the userData table, writing the entry's JSON object as text and
 * parsing it back into a new JSONObject when read.
 */
package beldetia.license.audit.db;

import beldetia.license.audit.UserDataEntry;

import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.json.JSONObject;

/**
 * The data column holds the user data JSON object.
 */
class UserDataDbHandler extends AbstractDbHandler<UserDataEntry> {

    UserDataDbHandler(DataSource dataSource) {
        super(dataSource, "userData");
    }

    @Override
    String toJson(UserDataEntry entry) {
        return entry.userData().toString();
    }

    /**
     * Reading throws a JSONException if the stored text is not a JSON object.
     */
    @Override
    UserDataEntry toEntry(String sessionId, String licenseKey, LocalDateTime createdDate, String json) {
        return new UserDataEntry(sessionId, licenseKey, new JSONObject(json), createdDate);
    }
}
