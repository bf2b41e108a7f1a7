// Stand-in for the push SDK's StringUtils, which no registry here serves: only isBlank, which FileUtils calls.
package com.gexin.rp.sdk.base.uitls;

public class StringUtils {
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
