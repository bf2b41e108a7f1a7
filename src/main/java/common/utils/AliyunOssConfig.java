/*
 * Builds an OSS client from the endpoint and access key settings read through EntSys, and shuts a
 * client down once the caller is done with it.
 */
package common.utils;

import com.aliyun.oss.OSSClient;

import enterbean.EntSys;

public class AliyunOssConfig {
    public static OSSClient getOSSClient() {
        return new OSSClient(EntSys.getSetting("ossEndpoint"), EntSys.getSetting("ossAccessKeyId"), EntSys.getSetting("ossAccessKeySecret"));
    }

    /**
     * A null client is skipped, so callers can call this in a finally block even when building the
     * client failed.
     */
    public static void disOSSClient(OSSClient ossClient) {
        if (ossClient != null) {
            ossClient.shutdown();
        }
    }
}
