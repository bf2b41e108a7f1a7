/*
 * Reads and writes whole files through memory-mapped channels, and copies files from a local web
 * folder into an OSS bucket. A web url is mapped to a local path under the tenant's base folder by
 * getBasePath. The same url is turned into an object key by getOssKey, built from the edmid,
 * today's date, the user id and the file name. localUploadOss puts the file under that key and,
 * when asked, a sibling thumbnail too. changeFileToOss runs three checks (extension, registered
 * date and size) and only when all give "Y" uploads the file and returns a viewer url; otherwise
 * it returns the first check that did not give "Y".
 */
package common.utils;

import com.aliyun.oss.OSSClient;
import com.gexin.rp.sdk.base.uitls.StringUtils;

import enterbean.EntAsp;
import enterbean.EntSys;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileUtils {
	/**
	 * Maps the whole file read-only and decodes it with the named charset.
	 */
	public static String fileRead(String fileName,String charset) throws IOException {
		RandomAccessFile randomAccessFile = new RandomAccessFile(new File(fileName),"r");
		FileChannel channel = randomAccessFile.getChannel();
		//将文件内容全部读到内存
		ByteBuffer byteBuffer =channel.map(FileChannel.MapMode.READ_ONLY,0,channel.size());
		 //从内存中取出数据  
        for(int i = 0; i<byteBuffer.capacity();i++){  
        	byteBuffer.get();//一个一个读取当前位置的字节  
        }  
        channel.close();
        // The loop above leaves the position at capacity, so flip sets the limit to the full size
        // and the position to zero. Without the loop, flip would set the limit to zero and decode
        // would give an empty string.
        byteBuffer.flip();  
		return Charset.forName(charset).decode(byteBuffer).toString(); 
	}
	/**
	 * Replaces the file's whole content with the string's bytes in the given charset. An empty
	 * string leaves an empty file.
	 */
	public static void fileWriter(String fileName,String charset,String strings) throws IOException {
		RandomAccessFile randomAccessFile = new RandomAccessFile(new File(fileName),"rw");
		FileChannel channel = randomAccessFile.getChannel();
		byte[] stringsBy = strings.getBytes(charset);
		// A longer file is cut to the string's length first; mapping READ_WRITE with this length
		// grows a shorter one to that size.
		channel.truncate(stringsBy.length);
		ByteBuffer byteBuffer =channel.map(FileChannel.MapMode.READ_WRITE,0,stringsBy.length);
		// Bytes go through the mapping in order from offset 0, so the file ends up holding exactly
		// stringsBy.
		for (byte by : stringsBy) {
			byteBuffer.put(by);
		}
		channel.close();
	}

    /**
     * A null or blank url does nothing. Any failure is printed, not thrown, and the client is
     * handed to disOSSClient in every case, which is null if getOSSClient itself failed.
     */
    public static void localUploadOss(String tenantid,String userid,String webUrl,String uploadDate,boolean isdel,boolean isExiststhumb,String bucketName) {
        if (webUrl == null || ("").equals(webUrl.trim())) {
        } else {
            OSSClient ossClient = null;
            try {
                ossClient = AliyunOssConfig.getOSSClient();
                localUploadOss(ossClient,tenantid,userid,webUrl,uploadDate,isdel,isExiststhumb,bucketName);
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                AliyunOssConfig.disOSSClient(ossClient);
            }
        }
    }

    private static void localUploadOss(OSSClient ossClient,String tenantid,String userid,String webUrl,String uploadDate,boolean isdel,boolean isExiststhumb,String bucketName) {
        // Drops any query string, so "/enterdoc/a.xls?v=1" becomes "/enterdoc/a.xls" before the
        // path and key are built.
        if (webUrl.indexOf("?")!=-1) {
        	webUrl=webUrl.substring(0, webUrl.indexOf("?"));
        }
        String filePath = getBasePath(tenantid,webUrl);
        String osskey = getOssKey(webUrl,userid);
        File file = new File(filePath);
        // A missing local file is skipped silently, with no upload and no error.
        if (file.exists()) {
            try {
                //oss存储
                ossClient.putObject(bucketName,osskey,file);
                // The metadata request fails if the object is not there, so the local file stays.
                ossClient.getObjectMetadata(bucketName,osskey);
                //删除本地文件
                if (isdel) {
                	// This line is reached only after the metadata call succeeded, because any
                	// exception jumps straight to the catch.
                	file.delete();
                }
                //上传已有的缩略图
                if (isExiststhumb) {
                    String srcParentPath = "",srcFileName = "",fileExtName = "",thumbnailFileName = "",thumbKey = "",osskeyfront = "";
                    // Splits the local path at its last "/" into a folder that keeps its trailing
                    // slash and a file name. A path ending in "/" leaves the name empty, so no
                    // thumbnail is looked for.
                    if ((filePath!=null) && (filePath.indexOf("/")!=-1) && ((filePath.lastIndexOf("/")+1)<filePath.length())) {
                        srcFileName = filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());
                        srcParentPath = filePath.substring(0, (filePath.lastIndexOf("/")+1));
                    }

                    // The key prefix keeps everything up to and including the last "/". If
                    // getOssKey returned "" the prefix stays empty and the thumbnail is skipped.
                    if ((osskey!=null) && (!("").equals(osskey))&& (osskey.indexOf("/")!=-1) && ((osskey.lastIndexOf("/")+1)<osskey.length())) {
                        osskeyfront = osskey.substring(0, (osskey.lastIndexOf("/")+1));
                    }
                    if (!("").equals(srcFileName)) {
                        String filefront = "";
                        if (srcFileName.indexOf(".")!=-1) {
                            // For "123.xls" this gives filefront "123" and ext "xls". A name
                            // ending in "." gives filefront alone, so "report." gives "report_thumb".
                            filefront = srcFileName.substring(0, srcFileName.lastIndexOf("."));
                            if ((srcFileName.lastIndexOf(".")+1)<srcFileName.length()) {
                                fileExtName = srcFileName.substring((srcFileName.lastIndexOf(".")+1), srcFileName.length());
                            }
                        } else filefront=srcFileName;

                        if (!("").equals(fileExtName)) {
                            thumbnailFileName = filefront+"_thumb"+"."+fileExtName;
                        } else {
                            thumbnailFileName = filefront+"_thumb";
                        }
                    }
                    if (!("").equals(thumbnailFileName)) {
                        File thumbfile = new File(srcParentPath+thumbnailFileName);
                        // The thumbnail must sit in the same folder as the file and reuses the
                        // file's key prefix, so ".../123.xls" is paired with ".../123_thumb.xls"
                        // in both places.
                        if (thumbfile.exists()&&(!("").equals(osskeyfront))) {
                            thumbKey = osskeyfront+thumbnailFileName;
                            //oss存储
                            ossClient.putObject(bucketName,thumbKey, thumbfile);
                            ossClient.getObjectMetadata(bucketName,thumbKey);
                            //删除本地文件
                            if (isdel) thumbfile.delete();
                        }
                    }
                }
            } catch (Exception ex) {
                // A thumbnail failure lands here too, after the main file has already been
                // uploaded and possibly deleted.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps a web url to a file path under the tenant's "entsoft" folder and creates the parent
     * folders as a side effect.
     */
    public static String getBasePath(String tenantID, String url){
        if(StringUtils.isBlank(tenantID)){
            tenantID = "";
        }
        String entsoftpath = EntAsp.getEntsoftPath(tenantID);
        // Only the leading web folder is mapped, for example "/enterdoc/a.xls" becomes
        // "/enterdoc.war/a.xls". Urls that already contain "enterdoc.war" are left unchanged.
        if(!url.contains("enterdoc.war")){
            url = url.replaceFirst("^/enterdoc/","/enterdoc.war/");
        }
        // With an entsoftpath of "/data/", "/enterdoc/a.xls" gives
        // "/data/entsoft/enterdoc.war/a.xls".
        String baseDir = entsoftpath + "entsoft";
        String dir = baseDir + url;
        Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
        Path targetPath = Paths.get(dir).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first. A url such as "/../x" normalizes to
        // "/data/x", which is outside "/data/entsoft", so it is refused.
        if (!targetPath.startsWith(basePath)) {
            throw new IllegalArgumentException("Invalid file path: " + url);
        }
        // The folders are created even when the caller only wants to read, so the size check in
        // isSizeOver can create empty folders.
        File tmpDir = new File(dir).getParentFile();
        if (!tmpDir.exists()) { //创建目录
            tmpDir.mkdirs();
        }
        return dir;
    }

    // 获取oss的上传key
    public static String getOssKey(String weburl,String usrid) {
        // Any failure, such as a null url, is printed and the key returned is "".
        String osskey = "";
        try{
            String fileName = "",edmid = EntSys.getEdmid(), fileDate = "";
            // The name is what follows the last "/", or the whole url if there is none; it gives a
            // key such as "e1/yyyyMMdd/u1/123.xls".
            fileName = weburl.substring(weburl.lastIndexOf("/")+1);
            // The date part is taken from the current day, so each call can give a different key
            // for the same url.
            fileDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            osskey = edmid + "/" +fileDate + "/" + usrid + "/"+ fileName;
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return osskey;
    }

    /**
     * Runs the same check, upload and url steps as changeFileToOss on a fixed sample url with an
     * empty tenant. The result goes only into a local list.
     */
    public void cc(){
        ArrayList<String> list = new ArrayList<>();
        try{
            String tenantid = "", userid = "demo_user";
            String fileAdds = "";
            fileAdds.split(";");
            String webUrl = "/enterdoc/EnterMail/20170207/user@mail.example/2018010411030974872236432/123.xls";
            String isOffice = this.isOffice(webUrl);
            String isOverTime = this.isOverTime(webUrl);
            String isSizeOver = this.isSizeOver(tenantid,webUrl);
            if(isOffice.equals("Y") && isOverTime.equals("Y") && isSizeOver.equals("Y")){
                String bucketName = "enter1";
                FileUtils.localUploadOss(tenantid,userid,webUrl,"",false,false,bucketName);
                String osskey = FileUtils.getOssKey(webUrl, userid);
                String fileurl = "http://" + EntSys.getdocserver() + "/op/view.aspx?src=https://"+ bucketName +".oss-cn-hangzhou.aliyuncs.com/" + osskey;
                list.add(fileurl);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //校验是否是加密可预览的文件
    public String isOffice(String webUrl){
        String isOffice = "N";
        try{
            String[] types = {"xlsx","docx","pptx","pdf","xls","doc","ppt"};
            for(int i=0;i<types.length;i++){
                // Only the file's extension is matched.
                if(webUrl.endsWith("."+types[i])){
                    isOffice = "Y";
                    break;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return isOffice;
    }

    //校验用户注册邮箱是否超期
    public String isOverTime(String webUrl){
        String isOverTime = "Y";
        try{
            String sysRegistertime = EntSys.getSysRegistertime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The date is parsed at midnight, so a registered date of today is already before now
            // and gives "E".
            Date date1 = sdf.parse(sysRegistertime);
            Date date2 = new Date();
            if(date1.compareTo(date2)<0) {
                isOverTime = "E";
            }
        }catch(ParseException ex){
            ex.printStackTrace();
        }
        return isOverTime;
    }

    //判断文件大小是否超过50M
    public String isSizeOver(String tenantid,String webUrl){
        String isSizeOver = "Y";
        try{
            String filePath = FileUtils.getBasePath(tenantid,webUrl);
            File file = new File(filePath);
            if(file.exists()){
                long fileSize = file.length();
                if(fileSize > 50L*1024*1024){
                    isSizeOver = "O";
                }
            }else{
                isSizeOver = "";
            }
        }catch(Exception ex){
            // A refused path gives the empty string too.
            isSizeOver = "";
            ex.printStackTrace();
        }
        return isSizeOver;
    }

    /**
    *
    * @param tenantid
    * @param userid
    * @param webUrl
    * @return 空字符串:路径转换异常或文件不存在,E:服务年费等级已超期,O:文件大小超50M,N:文件格式不支持在线预览
    */
    public String changeFileToOss(String tenantid,String userid,String webUrl){
        String ossUrl = "";
        try{
            String isOffice = this.isOffice(webUrl);
            String isOverTime = this.isOverTime(webUrl);
            String isSizeOver = this.isSizeOver(tenantid,webUrl);
            // The url is built whether or not the upload went through, because localUploadOss
            // prints its errors instead of throwing them.
            if(isOffice.equals("Y") && isOverTime.equals("Y") && isSizeOver.equals("Y")){
                String bucketName = "enter1";
                FileUtils.localUploadOss(tenantid,userid,webUrl,"",false,false,bucketName);
                String osskey = FileUtils.getOssKey(webUrl, userid);
                ossUrl = "http://" + EntSys.getdocserver() + "/op/view.aspx?src=https://"+ bucketName +".oss-cn-hangzhou.aliyuncs.com/" + osskey;
            }else{
                // The checks win in a fixed order: extension first, then date, then size. A ".txt"
                // file over 50M returns "N", not "O".
                if(!isOffice.equals("Y")){
                    ossUrl = isOffice;
                }else if(!isOverTime.equals("Y")){
                    ossUrl = isOverTime;
                }else if(!isSizeOver.equals("Y")){
                    ossUrl = isSizeOver;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return ossUrl;
    }

}
