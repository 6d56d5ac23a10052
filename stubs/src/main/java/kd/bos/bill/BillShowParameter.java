/* Stand-in for the platform's bill page parameter; the module only declares lists of it. */
package kd.bos.bill;

public class BillShowParameter {
}
