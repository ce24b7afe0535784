// Stand-in for the maker's cat.lib utility library (not served by any registry): an error holder
// that the callers hand to each call and check afterwards.
package cat.lib.errors;

public class ErrorEx {
    private String error = null;

    /** Records the error's code; the details describe it for a reader of the code. */
    public void setError(String error, String... details) {
        this.error = error;
    }

    /** The code of the last error, or null while there is none. */
    public String getError() {
        return error;
    }

    public void clearErrors() {
        error = null;
    }
}
