/*
 * Marker object for a JSON null; its text form is the literal null.
 */
package app.proof;

/** JSON null placeholder */
public final class NullValue {
    @Override
    public String toString() {
        return "null";
    }
}
