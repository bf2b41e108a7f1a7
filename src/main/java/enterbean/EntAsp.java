/*
 * Resolves where a tenant's files live under the install path.
 */
package enterbean;

public class EntAsp {
    // 安装路径,以"/"结尾;租户的文件在安装路径下自己的目录中
    public static String getEntsoftPath(String tenantID) {
        String entsoftPath = EntSys.getSetting("entsoftPath");
        // An empty tenant ID gives the shared install path itself; any other ID gives a subfolder
        // such as "<path>t1/".
        if (("").equals(tenantID)) {
            return entsoftPath;
        }
        return entsoftPath + tenantID + "/";
    }
}
