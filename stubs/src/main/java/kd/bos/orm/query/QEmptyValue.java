/* Stand-in for the platform's "empty value" filter operand (null, blank text or zero). */
package kd.bos.orm.query;

/**
 * One shared instance; the class holds no state.
 */
public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
