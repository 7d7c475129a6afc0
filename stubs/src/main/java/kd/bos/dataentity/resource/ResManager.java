// Stand-in for the platform's resource manager: returns the given text with {0}.. filled from the args (no translations).
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Ignores resId and project; the platform translates by them.
     */
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
