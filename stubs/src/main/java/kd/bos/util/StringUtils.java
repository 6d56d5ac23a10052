/* Stand-in for the platform's string helper (kd.bos.util): the checks of kd.bos.dataentity.utils.StringUtils. */
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
