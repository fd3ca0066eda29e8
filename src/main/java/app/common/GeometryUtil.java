package app.common;

/**
 * Small string and size helpers shared by the screens: path and message building, and the
 * proportional sizes of the camera guide frame.
 */
public final class GeometryUtil {

    private GeometryUtil() {
    }

    /**
     * A builder that starts with the given text, for example "market://details?id=".
     */
    public static StringBuilder builderOf(String start) {
        return new StringBuilder(start);
    }

    public static String concatText(String first, String second) {
        return first + second;
    }

    public static String joinParts(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Appends source with target replaced by replacement, then the extension, to builder: for
     * example "a/1.zip", ".zip", "_binary", ".jpg" gives "a/1_binary.jpg".
     */
    public static String replaceExtension(String source, String target, String replacement,
                                          StringBuilder builder, String extension) {
        return builder.append(source.replace(target, replacement)).append(extension).toString();
    }

    /**
     * The span from start to end scaled by numerator / denominator, multiplied first so that
     * integer precision is kept.
     */
    public static int scaleSpan(int end, int start, int numerator, int denominator) {
        return (end - start) * numerator / denominator;
    }
}
