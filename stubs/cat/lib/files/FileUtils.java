// Stand-in for the maker's cat.lib utility library (not served by any registry).
package cat.lib.files;

public class FileUtils {

    /** The extension of the last name of a path or URL, without the dot; "" when there is none. */
    public static String extractFileExt(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /** Joins a folder and a name with exactly one '/'. */
    public static String concatFolder(String folder, String name) {
        String start = folder == null ? "" : folder;
        String end = name == null ? "" : name;
        if (start.endsWith("/")) {
            start = start.substring(0, start.length() - 1);
        }
        if (end.startsWith("/")) {
            end = end.substring(1);
        }
        return start + "/" + end;
    }
}
