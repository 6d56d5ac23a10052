/* Stand-in for the platform's resource manager: the text as given (one language). */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        // The key, app and args are ignored here, so the text comes back exactly as written in the
        // calling code; the platform instead looks the text up by its key for the current
        // language.
        return text;
    }

    /** The language of the texts, as a language id. */
    public static String getLanguage() {
        return "zh_CN";
    }
}
