/* Stand-in for the platform's config-client string helper: the checks of kd.bos.dataentity.utils.StringUtils. */
package kd.bos.config.client.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
