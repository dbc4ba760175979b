/*
 * Stand-in for the platform's OplusSystemProperties: it reads the same SystemProperties, so one
 * property serves both.
 */
package android.os;

public class OplusSystemProperties {
    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
