package beldetia.common.util;

import java.io.File;

/**
 * The dot directory: the folder .beldetia in the user's home.
 */
public final class DotfileUtil {

    private DotfileUtil() {
    }

    /**
     * Created when missing, so that the log, the license cache and the audit log can be written.
     */
    public static File getDotDir() {
        File dotDir = new File(System.getProperty("user.home"), ".beldetia");
        dotDir.mkdirs();
        return dotDir;
    }

    public static File getDotFile(String name) {
        return new File(getDotDir(), name);
    }

    /**
     * Also creates the folders of a name with folders in it.
     */
    public static File getDotFileWithEnsuredPath(String name) {
        File file = getDotFile(name);
        file.getParentFile().mkdirs();
        return file;
    }
}
