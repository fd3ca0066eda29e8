/*
 * Stands in for enums with plain ints numbered from 1, and with switch methods that map each int
 * to a name, a string resource id or a short code. Four groups share this scheme: two channel
 * values, 41 content error codes, 36 exam error codes and four destinations. Each of the three
 * value lists is built once by a synchronized lazy getter into a public static cache, and its
 * public accessor returns a clone of that cache. 0 plays the part of null: the lookups throw
 * NullPointerException for it or for any value outside the group's range, and errorCodeOf returns
 * 0 when no name matches.
 */
package app.support;

import java.util.Objects;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class EnumSupport {
    /**
     * Backing array for values(), null until the first call. Callers should go through
     * appClassValues, which clones it, because writing into this array would change what every
     * later caller sees.
     */
    public static int[] cacheA;
    /**
     * Synchronized so that two threads that both find cacheA null can't each build and assign it.
     * After the first call it always returns the same array, [1, 2].
     */
    public static synchronized int[] values(){
        if(cacheA == null){
            cacheA = newIntArray(2);
        }
        return cacheA;
    }

    /**
     * Returns a fresh copy on each call, so a caller may change the result without touching the
     * cache.
     */
    public static int[] appClassValues(){
        return values().clone();
    }

    /**
     * Scans the channel values for the one whose channelName is google_play, which is 1, and then
     * passes 2 and that value to intEquals. If no value matched, channel would stay 0, but only
     * the first argument of intEquals is checked for 0, so no exception would follow.
     */
    public static boolean isGooglePlayChannel(){
        int channel = 0;
        for(int e: values().clone()){
            if(channelName(e).equals("google_play")){
                channel = e;
                break;
            }
        }
        return intEquals(2 /*CHU Device*/,channel);
    }

    /**
     * 0 stands for an absent value, so a 0 in the first argument throws NullPointerException. A 0
     * in the second argument is only compared and gives false.
     */
    public static boolean intEquals(int value, int intValue) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value == intValue;
    }

    /**
     * Turns a 1-based value into a 0-based index, so 1 gives 0 and 41 gives 40. A 0 throws
     * NullPointerException, and no upper bound is checked.
     */
    public static int ordinal(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }

    // values are numbered from 1 to size
    public static int[] newIntArray(int size) {
        // For example, size 3 gives [1, 2, 3]. Size 0 gives an empty array, and a negative size
        // throws NegativeArraySizeException.
        int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = i + 1;
        }
        return array;
    }

    /**
     * Maps channels 1 and 2 to their names. 0 or any other value falls through to
     * NullPointerException.
     */
    public static String channelName(int value){
        switch (value){
            case 1:
                return "google_play";
            case 2:
                return "chu_device";
        }
        throw new NullPointerException();
    }

    /**
     * Backing array for contentErrorValues, null until first use. Its length of 41 must equal the
     * highest case in the content error switches so that errorCodeOf searches exactly the known
     * codes; a longer array would make contentErrorName throw partway through the search.
     */
    public static int[] cacheE;
    public static synchronized int[] contentErrorValues(){
        if(cacheE == null) cacheE = newIntArray(41);
        return cacheE;
    }

    /**
     * Returns a fresh copy each time, so callers can't alter the shared cache.
     */
    public static int[] contentExceptionErrorValues(){
        return contentErrorValues().clone();
    }

    /**
     * Codes 4 and 5 share the same log string; only the message and the name tell them apart. When
     * adding a code, keep this switch, errorResourceIdOfMessage and contentErrorName in step, and
     * grow contentErrorValues to match.
     */
    public static int errorLogResId(int errorContent){
        switch (errorContent){
            case 1:
                return R.string.error_log_ERR0001;
            case 2:
                return R.string.error_log_ERR0002;
            case 3:
                return R.string.error_log_ERR0003;
            case 4:
                return R.string.error_log_ERR0004;
            case 5:
                return R.string.error_log_ERR0004;

            // From 6 to 28 the string number is one less than the code, because 4 and 5 share
            // ERR0004. For example, 6 gives ERR0005 and 28 gives ERR0027.
            case 6:
                return R.string.error_log_ERR0005;
            case 7:
                return R.string.error_log_ERR0006;
            case 8:
                return R.string.error_log_ERR0007;
            case 9:
                return R.string.error_log_ERR0008;
            case 10:
                return R.string.error_log_ERR0009;
            case 11:
                return R.string.error_log_ERR0010;
            case 12:
                return R.string.error_log_ERR0011;
            case 13:
                return R.string.error_log_ERR0012;

            case 14:
                return R.string.error_log_ERR0013;
            case 15:
                return R.string.error_log_ERR0014;
            case 16:
                return R.string.error_log_ERR0015;
            case 17:
                return R.string.error_log_ERR0016;
            case 18:
                return R.string.error_log_ERR0017;
            case 19:
                return R.string.error_log_ERR0018;
            case 20:
                return R.string.error_log_ERR0019;
            case 21:
                return R.string.error_log_ERR0020;

            case 22:
                return R.string.error_log_ERR0021;
            case 23:
                return R.string.error_log_ERR0022;
            case 24:
                return R.string.error_log_ERR0023;
            case 25:
                return R.string.error_log_ERR0024;
            case 26:
                return R.string.error_log_ERR0025;
            case 27:
                return R.string.error_log_ERR0026;
            case 28:
                return R.string.error_log_ERR0027;
            // 29 keeps its own number, ERR0029, and from 30 to 41 the string number is two more
            // than the code, so 30 gives ERR0032 and 41 gives ERR0043.
            case 29:
                return R.string.error_log_ERR0029;

            case 30:
                return R.string.error_log_ERR0032;
            case 31:
                return R.string.error_log_ERR0033;
            case 32:
                return R.string.error_log_ERR0034;
            case 33:
                return R.string.error_log_ERR0035;
            case 34:
                return R.string.error_log_ERR0036;
            case 35:
                return R.string.error_log_ERR0037;
            case 36:
                return R.string.error_log_ERR0038;
            case 37:
                return R.string.error_log_ERR0039;

            case 38:
                return R.string.error_log_ERR0040;
            case 39:
                return R.string.error_log_ERR0041;
            case 40:
                return R.string.error_log_ERR0042;
            case 41:
                return R.string.error_log_ERR0043;

        }
        // Reached by 0 and by any code outside 1 to 41.
        throw new NullPointerException();
    }
    /**
     * Follows the same code-to-number pattern as errorLogResId, except that code 5 gets a message
     * of its own instead of sharing ERR0004's.
     */
    public static int errorResourceIdOfMessage(int errorContent){
        switch (errorContent){
            case 1:
                return R.string.error_message_ERR0001;
            case 2:
                return R.string.error_message_ERR0002;
            case 3:
                return R.string.error_message_ERR0003;
            case 4:
                return R.string.error_message_ERR0004;
            case 5:
                return R.string.error_message_ERR0004_without_mark;

            case 6:
                return R.string.error_message_ERR0005;
            case 7:
                return R.string.error_message_ERR0006;
            case 8:
                return R.string.error_message_ERR0007;
            case 9:
                return R.string.error_message_ERR0008;
            case 10:
                return R.string.error_message_ERR0009;
            case 11:
                return R.string.error_message_ERR0010;
            case 12:
                return R.string.error_message_ERR0011;
            case 13:
                return R.string.error_message_ERR0012;

            case 14:
                return R.string.error_message_ERR0013;
            case 15:
                return R.string.error_message_ERR0014;
            case 16:
                return R.string.error_message_ERR0015;
            case 17:
                return R.string.error_message_ERR0016;
            case 18:
                return R.string.error_message_ERR0017;
            case 19:
                return R.string.error_message_ERR0018;
            case 20:
                return R.string.error_message_ERR0019;
            case 21:
                return R.string.error_message_ERR0020;

            case 22:
                return R.string.error_message_ERR0021;
            case 23:
                return R.string.error_message_ERR0022;
            case 24:
                return R.string.error_message_ERR0023;
            case 25:
                return R.string.error_message_ERR0024;
            case 26:
                return R.string.error_message_ERR0025;
            case 27:
                return R.string.error_message_ERR0026;
            case 28:
                return R.string.error_message_ERR0027;
            case 29:
                return R.string.error_message_ERR0029;

            case 30:
                return R.string.error_message_ERR0032;
            case 31:
                return R.string.error_message_ERR0033;
            case 32:
                return R.string.error_message_ERR0034;
            case 33:
                return R.string.error_message_ERR0035;
            case 34:
                return R.string.error_message_ERR0036;
            case 35:
                return R.string.error_message_ERR0037;
            case 36:
                return R.string.error_message_ERR0038;
            case 37:
                return R.string.error_message_ERR0039;

            case 38:
                return R.string.error_message_ERR0040;
            case 39:
                return R.string.error_message_ERR0041;
            case 40:
                return R.string.error_message_ERR0042;
            case 41:
                return R.string.error_message_ERR0043;

        }
        throw new NullPointerException();
    }
    /**
     * Reverses contentErrorName by a linear search over all 41 codes. The match is exact and
     * case-sensitive. An unknown or null name returns 0, which the other methods here reject with
     * NullPointerException, so check for 0 before using the result.
     */
    public static int errorCodeOf(String name){
        int result = 0;
        for(int i : contentErrorValues().clone()){
            // contentErrorName is on the left of equals and never returns null, so a null name
            // simply fails every comparison and the loop ends with 0.
            if(contentErrorName(i).equals(name)){
                result = i;
                break;
            }
        }
        return result;
    }
    /**
     * These strings are the keys errorCodeOf searches. They must stay distinct, because with a
     * duplicate errorCodeOf would only ever return the lower code. They follow the same numbering
     * gaps as errorLogResId, so 29 is ERR0029 and 30 is ERR0032.
     */
    public static String contentErrorName(int errorContent){
        switch (errorContent){
            case 1:
                return "ERR0001";
            case 2:
                return "ERR0002";
            case 3:
                return "ERR0003";
            case 4:
                return "ERR0004";
            case 5:
                return "ERR0004_WITHOUT_MARK";

            case 6:
                return "ERR0005";
            case 7:
                return "ERR0006";
            case 8:
                return "ERR0007";
            case 9:
                return "ERR0008";
            case 10:
                return "ERR0009";
            case 11:
                return "ERR0010";
            case 12:
                return "ERR0011";
            case 13:
                return "ERR0012";

            case 14:
                return "ERR0013";
            case 15:
                return "ERR0014";
            case 16:
                return "ERR0015";
            case 17:
                return "ERR0016";
            case 18:
                return "ERR0017";
            case 19:
                return "ERR0018";
            case 20:
                return "ERR0019";
            case 21:
                return "ERR0020";

            case 22:
                return "ERR0021";
            case 23:
                return "ERR0022";
            case 24:
                return "ERR0023";
            case 25:
                return "ERR0024";
            case 26:
                return "ERR0025";
            case 27:
                return "ERR0026";
            case 28:
                return "ERR0027";
            case 29:
                return "ERR0029";

            case 30:
                return "ERR0032";
            case 31:
                return "ERR0033";
            case 32:
                return "ERR0034";
            case 33:
                return "ERR0035";
            case 34:
                return "ERR0036";
            case 35:
                return "ERR0037";
            case 36:
                return "ERR0038";
            case 37:
                return "ERR0039";

            case 38:
                return "ERR0040";
            case 39:
                return "ERR0041";
            case 40:
                return "ERR0042";
            case 41:
                return "ERR0043";
        }
        throw new NullPointerException();
    }

    /**
     * Backing array for values4V, null until first use. Its 36 entries match the cases in
     * examErrorCode and examErrorContentResId.
     */
    public static int[] cacheV;
    /**
     * Synchronized for the same reason as values(): only one thread may build and assign the
     * cache.
     */
    public static synchronized int[] values4V(){
        if(cacheV ==null){
            cacheV = newIntArray(36);
        }
        return cacheV;
    }

    /**
     * Returns a fresh copy, so callers can't change the cached exam values.
     */
    public static int[] errorValues(){
        return values4V().clone();
    }

    /**
     * Maps exam values 1 to 36 to short codes that are not consecutive: 3 gives E04 and 23 gives
     * E70. 0 or any value past 36 throws NullPointerException.
     */
    public static String examErrorCode(int v){
        switch (v){
            case 1:
                return "E01";
            case 2:
                return "E02";
            case 3:
                return "E04";
            case 4:
                return "E08";

            case 5:
                return "E12";

            case 6:
                return "E20";
            case 7:
                return "E21";
            case 8:
                return "E22";
            case 9:
                return "E25";
            case 10:
                return "E26";

            case 11:
                return "E51";
            case 12:
                return "E52";
            case 13:
                return "E53";
            case 14:
                return "E54";
            case 15:
                return "E55";
            case 16:
                return "E56";
            case 17:
                return "E57";

            case 18:
                return "E60";
            case 19:
                return "E61";
            case 20:
                return "E62";
            case 21:
                return "E63";
            case 22:
                return "E64";
            case 23:
                return "E70";
            case 24:
                return "E72";
            case 25:
                return "E81";
            case 26:
                return "E82";
            case 27:
                return "E83";
            case 28:
                return "E84";
            case 29:
                return "E85";
            case 30:
                return "E86";
            case 31:
                return "E87";
            case 32:
                return "E88";
            case 33:
                return "E89";

            case 34:
                return "E95";
            case 35:
                return "E96";
            case 36:
                return "E97";
        }
        throw new NullPointerException();
    }
    /**
     * Must stay aligned value for value with examErrorCode; for example, 3 gives E04 in both.
     */
    public static int examErrorContentResId(int v){
        switch (v){
            case 1:
                return R.string.exam_error_content_E01;
            case 2:
                return R.string.exam_error_content_E02;
            case 3:
                return R.string.exam_error_content_E04;
            case 4:
                return R.string.exam_error_content_E08;

            case 5:
                return R.string.exam_error_content_E12;

            case 6:
                return R.string.exam_error_content_E20;
            case 7:
                return R.string.exam_error_content_E21;
            case 8:
                return R.string.exam_error_content_E22;
            case 9:
                return R.string.exam_error_content_E25;
            case 10:
                return R.string.exam_error_content_E26;

            case 11:
                return R.string.exam_error_content_E51;
            case 12:
                return R.string.exam_error_content_E52;
            case 13:
                return R.string.exam_error_content_E53;
            case 14:
                return R.string.exam_error_content_E54;
            case 15:
                return R.string.exam_error_content_E55;
            case 16:
                return R.string.exam_error_content_E56;
            case 17:
                return R.string.exam_error_content_E57;

            case 18:
                return R.string.exam_error_content_E60;
            case 19:
                return R.string.exam_error_content_E61;
            case 20:
                return R.string.exam_error_content_E62;
            case 21:
                return R.string.exam_error_content_E63;
            case 22:
                return R.string.exam_error_content_E64;
            case 23:
                return R.string.exam_error_content_E70;
            case 24:
                return R.string.exam_error_content_E72;
            case 25:
                return R.string.exam_error_content_E81;
            case 26:
                return R.string.exam_error_content_E82;
            case 27:
                return R.string.exam_error_content_E83;
            case 28:
                return R.string.exam_error_content_E84;
            case 29:
                return R.string.exam_error_content_E85;
            case 30:
                return R.string.exam_error_content_E86;
            case 31:
                return R.string.exam_error_content_E87;
            case 32:
                return R.string.exam_error_content_E88;
            case 33:
                return R.string.exam_error_content_E89;

            case 34:
                return R.string.exam_error_content_E95;
            case 35:
                return R.string.exam_error_content_E96;
            case 36:
                return R.string.exam_error_content_E97;
        }
        throw new NullPointerException();
    }

    /**
     * Returns the names that destinationValueOf reads back, so any name added here must also be
     * matched there.
     */
    public static String destinationName(int value){
        switch (value){
            case 1:
                return "HOME_LOADING";
            case 2:
                return "HOME_APP";
            case 3:
                return "BCBROWSER_QA";
            case 4:
                return "NONE";
        }
        throw new NullPointerException();
    }

    /**
     * Returns the value itself for 1 to 4, so destinationId(3) is 3. Any other value, 0 included,
     * throws NullPointerException instead of passing through.
     */
    public static int destinationId(int value){
        switch (value){
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
        }
        throw new NullPointerException();
    }

    /**
     * Delegates directly, so it has the same null and unknown-name failures as destinationValueOf.
     */
    public static int outerAppDestinationValueOf(String destinationName){
        return destinationValueOf(destinationName);
    }

    public static int destinationValueOf(String destinationName){
        // A null name fails here with NullPointerException carrying the message "Name is null",
        // before any equals call.
        Objects.requireNonNull(destinationName,"Name is null");
        if(destinationName.equals("HOME_LOADING"))return 1;
        if(destinationName.equals("HOME_APP"))return 2;
        if(destinationName.equals("BCBROWSER_QA"))return 3;
        // Matching is exact and case-sensitive, so home_app or a name with spaces ends in
        // IllegalArgumentException, whose message ends with the given name.
        if(!destinationName.equals("NONE")){
            throw new IllegalArgumentException("No enum constant jp.ne.norvivel.chui.dortalio.camera.BaseActivity.OuterAppDestination."
                    .concat(destinationName));
        }
        return 4;
    }
}
