package mobi.callavex.ahome_test.utils;

public class KeyboardHelper {
    /**
     * Public mutable static flag shared by all callers; starts true.
     */
    public static boolean sPortrait = true;
}
