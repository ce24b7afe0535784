// Stand-in for the maker's cat.lib utility library (not served by any registry): an error holder
// that the callers hand to each call and check afterwards.
package cat.lib.errors;

public class ErrorEx {
    private String error = null;
    private String[] details = new String[0];

    public void setError(String error, String... details) {
        this.error = error;
        this.details = details;
    }

    /** The code of the last error, or null while there is none. */
    public String getError() {
        return error;
    }

    public void clearErrors() {
        error = null;
        details = new String[0];
    }

    @Override
    public String toString() {
        return error + " " + String.join(", ", details);
    }
}
