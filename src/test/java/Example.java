/*
 * Writes the given text to the local file that a web URL maps to and reads it back. It then
 * uploads that file to the enter1 bucket and prints the OSS key it was stored under, followed by
 * the changeFileToOss result.
 */
import common.utils.FileUtils;

// The README's example: user, web url, a line of text.
public class Example {
    public static void main(String[] args) throws Exception {
        // Expects three arguments in this order: user ID, web URL and text.
        String userid = args[0], webUrl = args[1];
        String filePath = FileUtils.getBasePath("", webUrl);
        FileUtils.fileWriter(filePath, "UTF-8", args[2]);
        System.out.println("read back: " + FileUtils.fileRead(filePath, "UTF-8"));
        FileUtils.localUploadOss("", userid, webUrl, "", false, false, "enter1");
        System.out.println("uploaded as: " + FileUtils.getOssKey(webUrl, userid));
        System.out.println("changeFileToOss: " + new FileUtils().changeFileToOss("", userid, webUrl));
    }
}
