/* Stand-in for the platform's report page parameter; the module only declares lists of it. */
package kd.bos.report;

public class ReportShowParameter {
}
