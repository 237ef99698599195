package kd.bos.dataentity.resource;

/**
 * Stands in for the platform: the resource manager; it gives the text back.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
