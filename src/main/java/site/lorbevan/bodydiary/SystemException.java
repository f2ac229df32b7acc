/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package site.lorbevan.bodydiary;

public class SystemException extends Exception {
    public SystemException(String message) {
        super(message);
    }
}
