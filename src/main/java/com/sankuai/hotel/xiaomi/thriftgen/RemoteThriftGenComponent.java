/*
 * Client for a remote thrift generation service, built on one shared static HTTP client and a base
 * host read from the thriftgen.host system property. Work is grouped under a key. createKey
 * obtains it, uploadThriftFile and executeCommand act on it, getFilesListByKey lists the outputs,
 * downloadFile fetches each one, and deleteKey clears it. Each JSON reply carries a status field
 * that is 0 on success. A non-zero status, an IOException or a JSONException becomes an unchecked
 * APIException. Besides the static client and URLs, no state is kept between calls.
 */
package com.sankuai.hotel.xiaomi.thriftgen;

import com.intellij.openapi.components.ApplicationComponent;
import com.sankuai.hotel.xiaomi.thriftgen.enums.ErrorEnums;
import com.sankuai.hotel.xiaomi.thriftgen.enums.ToolTypeEnums;
import com.sankuai.hotel.xiaomi.thriftgen.exception.APIException;
import com.sankuai.hotel.xiaomi.thriftgen.utils.HttpClientUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jetbrains.annotations.NotNull;

/**
 * component for remote thrift gen
 */
public class RemoteThriftGenComponent implements ApplicationComponent {

    /**
     * One client shared by every request in this class; it is never closed here.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClientUtils.getHttpClient();
    /**
     * The URL constants below are built once when the class loads, so the property must be set
     * before first use to take effect.
     */
    private static final String HOST_DOMAIN = System.getProperty("thriftgen.host", "http://203.0.113.10:8080");
    private static final String URL_DOWNLOAD_FILE = HOST_DOMAIN + "/tools/files/download";
    /**
     * Same path as the upload URL: a GET lists files, a POST adds one.
     */
    private static final String URL_FILE_LIST = HOST_DOMAIN + "/tools/keys/%s/files";
    private static final String URL_UPLOAD_FILE = HOST_DOMAIN + "/tools/keys/%s/files";
    private static final String URL_CREATE_KEY = HOST_DOMAIN + "/tools/keys";
    private static final String URL_DELETE_KEY = HOST_DOMAIN + "/tools/keys/%s";
    private static final String URL_EXECUTE_COMMAND = HOST_DOMAIN + "/tools/keys/%s/command";

    /**
     * Lifecycle hooks need no setup or teardown because all state is static.
     */
    public void initComponent() {
    }

    public void disposeComponent() {
    }

    @NotNull
    public String getComponentName() {
        return "RemoteThriftGenComponent";
    }

    /**
     * 清空远程缓存
     * @param key 密钥
     */
    public void deleteKey(String key){
        String url = String.format(URL_DELETE_KEY,key);
        HttpDelete delete = new HttpDelete(url);
        try {
            // BasicResponseHandler throws HttpResponseException, an IOException, for any HTTP
            // status of 300 or above. Such replies therefore reach the IOException catch instead
            // of the JSON status check.
            String resultStr = HTTP_CLIENT.execute(delete, new BasicResponseHandler());
            JSONObject resultJo = new JSONObject(resultStr);
            // Passes the server's own status and message through unchanged.
            if( resultJo.getInt("status") != 0) {
                int errCode = resultJo.getInt("status");
                String errMsg = resultJo.getString("message");
                throw new APIException(errCode, errMsg);
            }
        } catch (IOException e) {
            throw new APIException(e);
        } catch (JSONException e) {
            throw new APIException(e);
        }
    }

    /**
     * 执行远程命令
     * @param key 密钥
     * @param toolTypeEnums 需要指定执行的ToolTypeEnums
     */
    public void executeCommand(String key, ToolTypeEnums toolTypeEnums) {
        String url = String.format(URL_EXECUTE_COMMAND, key);
        HttpPost post = new HttpPost(url);
        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // Sends the tool type as the form field toolsType, UTF-8 encoded.
            pairs.add(new BasicNameValuePair("toolsType", toolTypeEnums.getType()));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
            post.setEntity(entity);

            String resultStr = HTTP_CLIENT.execute(post, new BasicResponseHandler());
            JSONObject resultJo = new JSONObject(resultStr);
            if( resultJo.getInt("status") != 0) {
                String errMsg = resultJo.getString("message");
                // Replaces the server status with the fixed REMOTE_COMMAND_EXECUTE_ERROR code;
                // only the server message is kept.
                throw new APIException(ErrorEnums.REMOTE_COMMAND_EXECUTE_ERROR.getCode(), errMsg);
            }
        } catch (IOException e) {
            throw new APIException(e);
        } catch (JSONException e) {
            throw new APIException(e);
        }
    }

    /**
     * 下载服务器文件
     * @param fileServerPath String 文件在服务器的位置
     * @param fileLocation String 保存到本地的路径
     * @param fileName String 保存到本地的名字
     */
    public void downloadFile(String fileServerPath, String fileLocation, String fileName) {
        String url = URL_DOWNLOAD_FILE + "?filePath=" + fileServerPath;
        HttpGet get = new HttpGet(url);
        try {
            // Runs without a response handler, so the entity must be read or consumed to free the
            // connection; the non-200 branch consumes it.
            HttpResponse response = HTTP_CLIENT.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = response.getEntity();

                File location = new File(fileLocation);
                // 创建目录
                location.mkdirs();
                File localFile = new File(fileLocation, fileName);
                // Creates an empty file if absent; FileOutputStream then truncates any existing
                // content, so a download always overwrites. A 200 reply with no entity leaves the
                // file empty.
                localFile.createNewFile();

                if (httpEntity != null) {
                    BufferedInputStream bis = new BufferedInputStream(httpEntity.getContent());
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile));
                    try {
                        int inByte;
                        // Copies one byte at a time through buffered streams; the finally block
                        // closes both streams even if a read or write fails.
                        while ((inByte = bis.read()) != -1)
                            bos.write(inByte);
                    } finally {
                        bis.close();
                        bos.close();
                    }
                }
            } else {
                // Frees the connection before throwing, and includes the server path and status
                // line in the message.
                EntityUtils.consume(response.getEntity());
                throw new APIException(ErrorEnums.EXTERNAL_ERROR.getCode(), "下载文件失败: " + fileServerPath + " " + response.getStatusLine());
            }
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

    /**
     * 下载文件，文件名和服务器相同
     * @param fileServerPath String 文件在服务器的位置
     * @param fileLocation String 保存到本地的路径
     */
    public void downloadFile(String fileServerPath, String fileLocation) {
        // For "/tmp/hbthriftout/k1/com/a/B.java" the local name is "B.java"; a path without a
        // slash is used whole.
        int start = fileServerPath.lastIndexOf("/");
        String fileName = fileServerPath.substring(start+1);
        downloadFile(fileServerPath, fileLocation, fileName);
    }

    /**
     * 获取服务器缓存文件列表，下载前使用
     * @param key String 密钥
     * @return List<String> fileList 文件列表
     */
    public List<String> getFilesListByKey(String key) {
        String url = String.format(URL_FILE_LIST, key);
        HttpGet get = new HttpGet(url);
        try {
            String resultStr = HTTP_CLIENT.execute(get, new BasicResponseHandler());
            JSONObject resultJo = new JSONObject(resultStr);
            // A successful reply is expected to hold a data array of objects, each with a filePath
            // string.
            int status = resultJo.getInt("status");
            // 检测状态码
            if (status != 0) {
                String errMsg = resultJo.getString("message");
                // Joins the status number to the message with no separator, so status 3 and
                // message "x" give "3x".
                throw new APIException(ErrorEnums.EXTERNAL_ERROR.getCode(), status + errMsg);
            }

            JSONArray dataJa = resultJo.getJSONArray("data");
            List<String> files = new ArrayList<String>();

            for (int i = 0; i < dataJa.length(); i++) {
                JSONObject itemJo = dataJa.getJSONObject(i);
                files.add(itemJo.getString("filePath"));
            }

            return files;
        } catch (IOException e) {
            throw new APIException(e);
        } catch (JSONException e) {
            throw new APIException(e);
        }
    }

    /**
     * 将本地的Thrift文件上传到服务器
     * @param fileCanonicalPath 文件的绝对路径，例如 project_root/example.thrift
     * @param key 密钥
     */
    public void uploadThriftFile(String fileCanonicalPath, String key) {
        File file = new File(fileCanonicalPath);
        // Rejects, before any network call, a missing path, a folder or a name whose extension is
        // not exactly thrift.
        if (file.isDirectory() || !file.exists() || !isThriftFileName(fileCanonicalPath)) {
            throw new APIException(ErrorEnums.FILE_TYPE_ERROR);
        }

        FileBody fileBody = new FileBody(file);
        try {
            // Sends the full local path as a filePath part next to the file content.
            StringBody filePathBody = new StringBody(fileCanonicalPath, ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addPart("file", fileBody);
            builder.addPart("filePath", filePathBody);
            HttpEntity entity = builder.build();
            String url = String.format(URL_UPLOAD_FILE, key);
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);

            String resultStr = HTTP_CLIENT.execute(post, new BasicResponseHandler());
            JSONObject resultJo = new JSONObject(resultStr);
            if( resultJo.getInt("status") != 0) {
                int errCode = resultJo.getInt("status");
                String errMsg = resultJo.getString("message");
                // As in getFilesListByKey, the server status is joined to the message under the
                // EXTERNAL_ERROR code.
                throw new APIException(ErrorEnums.EXTERNAL_ERROR.getCode(), errCode + errMsg);
            }
        } catch (IOException e) {
            throw new APIException(e);
        } catch (JSONException e) {
            throw new APIException(e);
        }
    }

    /**
     * Case-sensitive match on the text after the last dot: "a.thrift" passes, while "a.THRIFT",
     * "a" and "dir.x/a" (extension "x/a") fail.
     */
    boolean isThriftFileName(String fileName) {
        int dotIx = fileName.lastIndexOf(".");
        if (dotIx != -1) {
            String extensionName = fileName.substring(dotIx+1);
            if (extensionName.equals("thrift")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 用当前用户名向服务器申请密钥
     * @return String key
     */
    public String createKey() {
        // Takes the last "/"-separated segment of user.home as the username, so "/home/dev" gives
        // "dev". A path with no "/" is sent whole, and "unknown" is used when the property is
        // unset.
        String userHome = System.getProperty("user.home", "unknown");
        String username = userHome;
        int ix = userHome.lastIndexOf("/");
        if (ix != -1) {
            username = userHome.substring(ix+1);
        }

        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        try {
            postParameters.add(new BasicNameValuePair("username", username));
            HttpPost post = new HttpPost(URL_CREATE_KEY);
            post.setEntity(new UrlEncodedFormEntity(postParameters));

            String resultStr = HTTP_CLIENT.execute(post, new BasicResponseHandler());
            JSONObject resultJo = new JSONObject(resultStr);
            if( resultJo.getInt("status") != 0) {
                // Any non-zero status gives the fixed GET_KEY_ERROR, discarding the server
                // message.
                throw new APIException(ErrorEnums.GET_KEY_ERROR);
            }
            JSONObject dataJo = resultJo.getJSONObject("data");
            // The key is read from data.key; a missing field raises JSONException, wrapped below.
            return dataJo.getString("key");
        } catch (IOException e) {
            throw new APIException(e);
        } catch (JSONException e) {
            throw new APIException(e);
        }
    }
}
