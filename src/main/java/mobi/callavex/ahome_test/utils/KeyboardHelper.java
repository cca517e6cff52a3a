/*
 * Holds one mutable static flag, sPortrait, which starts as true.
 */
package mobi.callavex.ahome_test.utils;

public class KeyboardHelper {
    public static boolean sPortrait = true;
}
