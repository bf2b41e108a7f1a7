/*
 * Reads settings from the ent properties bundle; the named getters are fixed-key shortcuts over
 * getSetting.
 */
package enterbean;

import java.util.ResourceBundle;

public class EntSys {
    // 读取ent.properties中的配置
    public static String getSetting(String key) {
        // ResourceBundle caches the loaded bundle, and a key that is absent throws
        // MissingResourceException instead of returning null.
        return ResourceBundle.getBundle("ent").getString(key);
    }

    public static String getEdmid() {
        return getSetting("edmid");
    }

    public static String getdocserver() {
        return getSetting("docserver");
    }

    public static String getSysRegistertime() {
        return getSetting("sysRegistertime");
    }
}
