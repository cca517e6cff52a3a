/*
 * Global debug settings: a fixed log tag and two mutable flags, both false by default.
 */
package mobi.callavex.ahome_test;

public class DevConfig {

    public static final String LOG_TAG = "aHome";

    public static boolean TRACE = false;

    public static boolean ANDROIDIN = false;
}
