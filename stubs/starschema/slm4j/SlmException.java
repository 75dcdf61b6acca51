/*
 * Stand-in for the licence library's exception: a licence file that cannot be read or checked.
 */
package starschema.slm4j;

public class SlmException extends Exception {
    private static final long serialVersionUID = 1L;

    public SlmException(String message, Throwable cause) {
        super(message, cause);
    }
}
