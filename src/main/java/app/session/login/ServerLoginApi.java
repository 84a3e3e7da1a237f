/*
 * Sends the HTTP login requests and the OSS file uploads, and holds the static login state they
 * share. setLoginParams fills serverUrl, accessKey, token and uid, and
 * SessionManager.applyLoginInfo calls it again after each successful login. Each post*Login method
 * starts a thread that POSTs the form body msgdata=<JSON> (head, encrypted data, msgsign.encode)
 * to serverUrl and reads the reply. On errcode 0 with the expected head, it hands the decrypted
 * data to SessionManager.applyLoginInfo, which opens the websocket. Each upload method starts a
 * thread that builds an OSS client from ossEndpoint and accessKey, puts one local file under the
 * bucket "knowlegeimage", and reports the outcome to VoiceRecorder or PictureUploader.
 */
package app.session.login;

import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import app.base.ActivityHolder;
import app.base.PictureUploader;
import app.session.SessionManager;
import app.storage.ToastUtil;
import app.util.file.VoiceRecorder;

import com.callevex.driftbottle.LoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerLoginApi {
    /**
     * Sent as "channel" in the data of every login post.
     */
    public static String channel = "yybao";
    /**
     * Each of these is written as the request head, and the reply is applied only if it echoes the
     * same head back.
     */
    public static String telLoginHead = "logintel";
    public static String wechatLoginHead = "loginWechat";
    public static String qqLoginHead = "loginQQ";

    public static int unusedCounter = 0;

    /**
     * These start empty. tryTokenLogin refuses to run while serverUrl or accessKey is empty. The
     * login posts use serverUrl as the whole POST address, and the uploads use accessKey.
     */
    public static String serverUrl = "";
    public static String accessKey = "";
    public static String token = "";
    public static long uid = 0;
    // The OSS endpoint, the base of the media and uploaded files, and WeChat's sign-in service
    // (WXEntryActivity); LoginActivity sets them from the settings with the login params.
    public static String ossEndpoint = "";
    public static String mediaBase = "";
    public static String wechatTokenUrl = "";
    /**
     * Overwrites all four fields at once. After a login, SessionManager passes the current
     * serverUrl and accessKey back in, so only token and uid actually change.
     */
    public static void setLoginParams(String serverUrl, String accessKey, String token, long uid){
        ServerLoginApi.serverUrl = serverUrl;
        ServerLoginApi.accessKey = accessKey;
        ServerLoginApi.token = token;
        ServerLoginApi.uid = uid;
    }

    /**
     * putObject blocks, so the upload runs on a new thread. The VoiceRecorder callbacks are called
     * on that worker thread, not on the UI thread.
     */
    public static void uploadImage(final String picname, final String filename, final int type, final long targetuid){
        new Thread(() -> {
            String endpoint = ossEndpoint;

            // accessKey is handed to the SDK's OSSAuthCredentialsProvider, which fetches temporary
            // credentials from the address it is given.
            OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(accessKey);


            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            conf.setSocketTimeout(15 * 1000); // socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
            conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
            conf.setIpWithHeader(Uri.parse(endpoint).getAuthority()); // an IP endpoint sends this as Host

            // A new client is built on every call, so a change to ossEndpoint or accessKey takes
            // effect on the next upload.
            OSS oss = new OSSClient(ActivityHolder.getInstance().getActivity(), endpoint, credentialProvider, conf);

// 构造上传请求。
            PutObjectRequest putObjectRequest = new PutObjectRequest("knowlegeimage", picname, filename);

            // ClientException covers local and network failures, and ServiceException covers an
            // error reply from OSS. Both end in onUploadFailed with the same picname and filename,
            // so the recorder can match the failure to its request.
            try {
                PutObjectResult putResult = oss.putObject(putObjectRequest);

                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", putResult.getETag());
                Log.d("RequestId", putResult.getRequestId());
                // type and targetuid are passed through unchanged from the caller.
                VoiceRecorder.getInstance().onUploaded(picname, filename, type, targetuid);
            } catch (com.alibaba.sdk.android.oss.ClientException e) {
                // 本地异常如网络异常等
                e.printStackTrace();
                VoiceRecorder.getInstance().onUploadFailed(picname, filename);
            } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                // 服务异常
                Log.e("RequestId", e.getRequestId());
                Log.e("ErrorCode", e.getErrorCode());
                Log.e("HostId", e.getHostId());
                Log.e("RawMessage", e.getRawMessage());
                VoiceRecorder.getInstance().onUploadFailed(picname, filename);
            }
        }).start();
    }


    /**
     * Works like uploadImage, except that the file path comes from the task and the outcome goes
     * to PictureUploader together with that same task object.
     */
    public static void uploadImageWithCallback(final String picname, final PictureUploader.UploadTask task, final int type){
        new Thread(() -> {
            String endpoint = ossEndpoint;

            OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(accessKey);


            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            conf.setSocketTimeout(15 * 1000); // socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
            conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
            conf.setIpWithHeader(Uri.parse(endpoint).getAuthority()); // an IP endpoint sends this as Host

            OSS oss = new OSSClient(ActivityHolder.getInstance().getActivity(), endpoint, credentialProvider, conf);

// 构造上传请求。
            PutObjectRequest putObjectRequest = new PutObjectRequest("knowlegeimage", picname, task.getPath());

            try {
                PutObjectResult putResult = oss.putObject(putObjectRequest);

                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", putResult.getETag());
                Log.d("RequestId", putResult.getRequestId());
                // type is passed back so the uploader can tell which kind of picture finished. The
                // failure callbacks get only the name and the task.
                PictureUploader.getInstance().onUploadSuccess(picname, task, type);
            } catch (com.alibaba.sdk.android.oss.ClientException e) {
                // 本地异常如网络异常等
                e.printStackTrace();
                PictureUploader.getInstance().onUploadFailure(picname, task);
            } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                // 服务异常
                Log.e("RequestId", e.getRequestId());
                Log.e("ErrorCode", e.getErrorCode());
                Log.e("HostId", e.getHostId());
                Log.e("RawMessage", e.getRawMessage());
                PictureUploader.getInstance().onUploadFailure(picname, task);
            }
        }).start();
    }

    /**
     * Returns true as soon as a token login has been started, not when it succeeds; the result
     * arrives later through applyLoginInfo. It returns false without any toast when there is no
     * saved token or when uid is 0.
     */
    public static boolean tryTokenLogin() {
        if(serverUrl.length()==0 || accessKey.length()==0) {
            ToastUtil.showToast("地址无效,请重试", false);
            return false;
        }

        // token and uid are the static pair last set by setLoginParams.
        if(token.length()>0 && uid>0) {
            postTokenLogin(token, uid);
            return true;
        }
        return false;
    }

    /**
     * A login that could not reach the server tells the login screen, when it is in front, which
     * shows the failure and the retry button.
     */
    private static void showLoginFailed() {
        if (ActivityHolder.getInstance().getActivity() instanceof LoginActivity) {
            ((LoginActivity) ActivityHolder.getInstance().getActivity()).showLoginFailed();
        }
    }

    /**
     * The openid is sent under qqLoginHead, and the reply must echo that head before it is
     * applied.
     */
    public static void postOpenIdLogin(final String openid){
        new Thread(() -> {
            // serverUrl is read when the thread starts, so a later setLoginParams does not affect
            // a post that is already running.
            String urlPath = serverUrl;
            try {
                // 新建一个URL对象
                URL url = new URL(urlPath);

                // 打开一个HttpURLConnection连接
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                // 设置连接超时时间
                urlConn.setConnectTimeout(5 * 1000);

                urlConn.setRequestMethod("POST");

                JSONObject sendobj = new JSONObject();
                sendobj.put("head", qqLoginHead);
                JSONObject data = new JSONObject();
                data.put("openid", openid);
                data.put("channel", channel);
                data.put("version_code", ToastUtil.versionCode);
                data.put("version_name", ToastUtil.versionName);
                // Only the data object is encrypted. The head and msgsign travel as plain JSON.
                sendobj.put("data", ToastUtil.encrypt(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode", SessionManager.getInstance().getEncode());
                sendobj.put("msgsign", msgsign);


                // The JSON is appended to msgdata= as is, without URL encoding.
                String msgdata = "msgdata="+sendobj.toString();

                // 设置请求体的类型是文本类型
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // 设置请求体的长度
                urlConn.setRequestProperty("Content-Length", msgdata.length()+"");

                // 获得输出流，向服务器写入数据
                urlConn.setDoOutput(true);
                OutputStream outputStream = urlConn.getOutputStream();

                outputStream.write(msgdata.getBytes());

                // getResponseCode completes the request. A reply other than 200 falls through
                // silently, with no toast and no failure screen.
                int response = urlConn.getResponseCode();            //获得服务器的响应码
                if(response == HttpURLConnection.HTTP_OK){
                    InputStream inptStream = urlConn.getInputStream();

                    // Each read continues at offset i where the previous read stopped. For
                    // example, reads of 1000 and then 500 bytes leave i at 1500 and ask for up to
                    // 2596 more. The loop ends at end of stream or when 4096 bytes are filled.
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    for (int i = 0; i < 4096; i += len) {
                        len = inptStream.read(buffer, i, 4096 - i);
                        if (len == -1)
                            break;
                    }
                    String dataStr = new String(buffer);
                    JSONObject dataobj = new JSONObject(dataStr);
                    // errcode 0 applies the reply only if its head matches. 107 shows the
                    // decrypted data as a toast. Any other code just logs the raw data.
                    int errcode = dataobj.getInt("errcode");

                    if(errcode==0) { //成功
                        if(dataobj.getString("head").equals(qqLoginHead)) {
                            String resp_strdata = dataobj.getString("data");
                            Log.d("PostTokenLogin return", resp_strdata);
                            // This runs on the worker thread, so applyLoginInfo's preference
                            // writes, cache resets and socket connect all happen off the UI
                            // thread.
                            SessionManager.getInstance().applyLoginInfo(ToastUtil.decrypt(resp_strdata));
                        }
                    } else if(errcode==107){ //警告消息
                        ToastUtil.showToast(ToastUtil.decrypt(dataobj.getString("data")), false);
                    } else { //默认错误
                        Log.d("PostTokenLogin", dataobj.getString("data"));
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // MalformedURLException and ProtocolException are IOExceptions too, but the
                // earlier catches take them. So only other I/O failures, such as a connect timeout
                // or a failed write or read, reach showLoginFailed.
                e.printStackTrace();
                showLoginFailed();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Same flow as postOpenIdLogin, but the data carries the phone number under "tel" and the head
     * is telLoginHead.
     */
    public static void postTelLogin(final String tel){
        new Thread(() -> {
            String urlPath = serverUrl;
            try {
                // 新建一个URL对象
                URL url = new URL(urlPath);

                // 打开一个HttpURLConnection连接
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                // 设置连接超时时间
                urlConn.setConnectTimeout(5 * 1000);

                urlConn.setRequestMethod("POST");

                JSONObject sendobj = new JSONObject();
                sendobj.put("head", telLoginHead);
                JSONObject data = new JSONObject();
                data.put("tel", tel);
                data.put("channel", channel);
                data.put("version_code", ToastUtil.versionCode);
                data.put("version_name", ToastUtil.versionName);
                sendobj.put("data", ToastUtil.encrypt(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode", SessionManager.getInstance().getEncode());
                sendobj.put("msgsign", msgsign);


                String msgdata = "msgdata="+sendobj.toString();

                // 设置请求体的类型是文本类型
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // 设置请求体的长度
                urlConn.setRequestProperty("Content-Length", msgdata.length()+"");

                // 获得输出流，向服务器写入数据
                urlConn.setDoOutput(true);
                OutputStream outputStream = urlConn.getOutputStream();

                outputStream.write(msgdata.getBytes());

                int response = urlConn.getResponseCode();            //获得服务器的响应码
                if(response == HttpURLConnection.HTTP_OK){
                    InputStream inptStream = urlConn.getInputStream();

                    byte[] buffer = new byte[4096];
                    int len = 0;
                    for (int i = 0; i < 4096; i += len) {
                        len = inptStream.read(buffer, i, 4096 - i);
                        if (len == -1)
                            break;
                    }
                    String dataStr = new String(buffer);
                    JSONObject dataobj = new JSONObject(dataStr);
                    int errcode = dataobj.getInt("errcode");

                    if(errcode==0) { //成功
                        if(dataobj.getString("head").equals(telLoginHead)) {
                            String resp_strdata = dataobj.getString("data");
                            Log.d("PostTokenLogin return", resp_strdata);
                            // The decrypted reply goes through the same applyLoginInfo path as
                            // every other login kind.
                            SessionManager.getInstance().applyLoginInfo(ToastUtil.decrypt(resp_strdata));
                        }
                    } else if(errcode==107){ //警告消息
                        ToastUtil.showToast(ToastUtil.decrypt(dataobj.getString("data")), false);
                    } else { //默认错误
                        Log.d("PostTokenLogin", dataobj.getString("data"));
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                showLoginFailed();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The data carries uid and token. Unlike the other posts, this one closes the output and input
     * streams and disconnects when the request completes without an exception.
     */
    public static void postTokenLogin(final String token, final long uid){
        new Thread(() -> {
            String urlPath = serverUrl;
            try {
                // 新建一个URL对象
                URL url = new URL(urlPath);

                // 打开一个HttpURLConnection连接
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                // 设置连接超时时间
                urlConn.setConnectTimeout(5 * 1000);

                urlConn.setRequestMethod("POST");

                JSONObject sendobj = new JSONObject();
                sendobj.put("head", "loginToken");
                JSONObject data = new JSONObject();
                data.put("uid", uid);
                data.put("token", token);
                data.put("channel", channel);
                data.put("version_code", ToastUtil.versionCode);
                data.put("version_name", ToastUtil.versionName);
                sendobj.put("data", ToastUtil.encrypt(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode", SessionManager.getInstance().getEncode());
                sendobj.put("msgsign", msgsign);

                
                String msgdata = "msgdata="+sendobj.toString();

                // 设置请求体的类型是文本类型
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // 设置请求体的长度
                urlConn.setRequestProperty("Content-Length", msgdata.length()+"");

                // 获得输出流，向服务器写入数据
                urlConn.setDoOutput(true);
                OutputStream outputStream = urlConn.getOutputStream();

                outputStream.write(msgdata.getBytes());
                // Closing the output ends the body before getResponseCode asks for the reply.
                outputStream.close();

                int response = urlConn.getResponseCode();            //获得服务器的响应码
                if(response == HttpURLConnection.HTTP_OK){
                    InputStream inptStream = urlConn.getInputStream();

                    byte[] buffer = new byte[4096];
                    int len = 0;
                    for (int i = 0; i < 4096; i += len) {
                        len = inptStream.read(buffer, i, 4096 - i);
                        if (len == -1)
                            break;
                    }
                    inptStream.close();
                    String dataStr = new String(buffer);
                    JSONObject dataobj = new JSONObject(dataStr);
                    int errcode = dataobj.getInt("errcode");

                    if(errcode==0) { //成功
                        if(dataobj.getString("head").equals("loginToken")) {
                            String resp_strdata = dataobj.getString("data");
                            Log.d("PostTokenLogin return", resp_strdata);
                            // A matching "loginToken" reply starts the same session setup, which
                            // saves the token and uid returned by the server.
                            SessionManager.getInstance().applyLoginInfo(ToastUtil.decrypt(resp_strdata));
                        }
                    } else if(errcode==107){ //警告消息
                        ToastUtil.showToast(ToastUtil.decrypt(dataobj.getString("data")), false);
                    } else { //默认错误
                        Log.d("PostTokenLogin", dataobj.getString("data"));
                    }
                }
                // This is reached only when no exception was thrown, whether or not the reply was
                // 200.
                urlConn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // 连不上服务器: 登录页提示登录失败并显示重试, 同游客登录
                showLoginFailed();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Like uploadImage, but target_name and target_type are also passed to onUploadedWithInfo. A
     * failure reports only picname and filename, through the same onUploadFailed.
     */
    public static void uploadImageAndSave(final String picname, final String filename, final int type, final long targetuid, final String target_name, final int target_type){
        new Thread(() -> {
            String endpoint = ossEndpoint;

            OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(accessKey);


            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            conf.setSocketTimeout(15 * 1000); // socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
            conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
            conf.setIpWithHeader(Uri.parse(endpoint).getAuthority()); // an IP endpoint sends this as Host

            OSS oss = new OSSClient(ActivityHolder.getInstance().getActivity(), endpoint, credentialProvider, conf);

            // 构造上传请求。
            PutObjectRequest putObjectRequest = new PutObjectRequest("knowlegeimage", picname, filename);

            try {
                PutObjectResult putResult = oss.putObject(putObjectRequest);

                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", putResult.getETag());
                Log.d("RequestId", putResult.getRequestId());
                // All six values reach the recorder unchanged, so it can save the upload together
                // with its target.
                VoiceRecorder.getInstance().onUploadedWithInfo(picname, filename, type, targetuid, target_name, target_type);
            } catch (com.alibaba.sdk.android.oss.ClientException e) {
                // 本地异常如网络异常等
                e.printStackTrace();
                VoiceRecorder.getInstance().onUploadFailed(picname, filename);
            } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                // 服务异常
                Log.e("RequestId", e.getRequestId());
                Log.e("ErrorCode", e.getErrorCode());
                Log.e("HostId", e.getHostId());
                Log.e("RawMessage", e.getRawMessage());
                VoiceRecorder.getInstance().onUploadFailed(picname, filename);
            }
        }).start();
    }

    /**
     * Like uploadImage without a target. Success and both failure kinds go to the *WithType
     * callbacks instead.
     */
    public static void uploadImageSimple(final String picname, final String filename, final int type){
        new Thread(() -> {
            String endpoint = ossEndpoint;

            OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(accessKey);


            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            conf.setSocketTimeout(15 * 1000); // socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
            conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
            conf.setIpWithHeader(Uri.parse(endpoint).getAuthority()); // an IP endpoint sends this as Host

            OSS oss = new OSSClient(ActivityHolder.getInstance().getActivity(), endpoint, credentialProvider, conf);

            // 构造上传请求。
            PutObjectRequest putObjectRequest = new PutObjectRequest("knowlegeimage", picname, filename);

            try {
                PutObjectResult putResult = oss.putObject(putObjectRequest);

                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", putResult.getETag());
                Log.d("RequestId", putResult.getRequestId());
                VoiceRecorder.getInstance().onUploadedWithType(picname, filename, type);
            } catch (com.alibaba.sdk.android.oss.ClientException e) {
                // 本地异常如网络异常等
                e.printStackTrace();
                VoiceRecorder.getInstance().onUploadWithTypeFailed(picname, filename);
            } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                // 服务异常
                Log.e("RequestId", e.getRequestId());
                Log.e("ErrorCode", e.getErrorCode());
                Log.e("HostId", e.getHostId());
                Log.e("RawMessage", e.getRawMessage());
                VoiceRecorder.getInstance().onUploadWithTypeFailed(picname, filename);
            }
        }).start();
    }
    /**
     * The data carries both openid and unionid, and the reply must echo wechatLoginHead.
     */
    public static void postWechatLogin(final String openid, final String unionid){
        new Thread(() -> {
            String urlPath = serverUrl;
            try {
                // 新建一个URL对象
                URL url = new URL(urlPath);

                // 打开一个HttpURLConnection连接
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                // 设置连接超时时间
                urlConn.setConnectTimeout(5 * 1000);

                urlConn.setRequestMethod("POST");

                JSONObject sendobj = new JSONObject();
                sendobj.put("head", wechatLoginHead);
                JSONObject data = new JSONObject();
                data.put("openid", openid);
                data.put("unionid", unionid);
                data.put("channel", channel);
                data.put("version_code", ToastUtil.versionCode);
                data.put("version_name", ToastUtil.versionName);
                sendobj.put("data", ToastUtil.encrypt(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode", SessionManager.getInstance().getEncode());
                sendobj.put("msgsign", msgsign);


                String msgdata = "msgdata="+sendobj.toString();

                // 设置请求体的类型是文本类型
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // 设置请求体的长度
                urlConn.setRequestProperty("Content-Length", msgdata.length()+"");

                // 获得输出流，向服务器写入数据
                urlConn.setDoOutput(true);
                OutputStream outputStream = urlConn.getOutputStream();

                outputStream.write(msgdata.getBytes());

                int response = urlConn.getResponseCode();            //获得服务器的响应码
                if(response == HttpURLConnection.HTTP_OK){
                    InputStream inptStream = urlConn.getInputStream();

                    byte[] buffer = new byte[4096];
                    int len = 0;
                    for (int i = 0; i < 4096; i += len) {
                        len = inptStream.read(buffer, i, 4096 - i);
                        if (len == -1)
                            break;
                    }
                    String dataStr = new String(buffer);
                    JSONObject dataobj = new JSONObject(dataStr);
                    int errcode = dataobj.getInt("errcode");

                    if(errcode==0) { //成功
                        if(dataobj.getString("head").equals(wechatLoginHead)) {
                            String resp_strdata = dataobj.getString("data");
                            Log.d("PostTokenLogin return", resp_strdata);
                            SessionManager.getInstance().applyLoginInfo(ToastUtil.decrypt(resp_strdata));
                        }
                    } else if(errcode==107){ //警告消息
                        ToastUtil.showToast(ToastUtil.decrypt(dataobj.getString("data")), false);
                    } else { //默认错误
                        Log.d("PostTokenLogin", dataobj.getString("data"));
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                showLoginFailed();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * activity is the caller's login screen. Unlike the other logins, this one reports failure on
     * that object directly rather than looking up the front activity.
     */
    public static void postUuidLogin(LoginActivity activity){
        new Thread(() -> {
            String urlPath = serverUrl;
            try {
                // 新建一个URL对象
                URL url = new URL(urlPath);

                // 打开一个HttpURLConnection连接
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                // 设置连接超时时间
                urlConn.setConnectTimeout(5 * 1000);

                urlConn.setRequestMethod("POST");
                // A new random id is made on every call: a UUID string with its dashes removed, 32
                // hex characters.
                String uuid = UUID.randomUUID().toString().replace("-","");

                JSONObject sendobj = new JSONObject();
                sendobj.put("head", "uuidlogin");
                JSONObject data = new JSONObject();
                data.put("uuid", uuid);
                data.put("channel", channel);
                data.put("version_code", ToastUtil.versionCode);
                data.put("version_name", ToastUtil.versionName);
                sendobj.put("data", ToastUtil.encrypt(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode", SessionManager.getInstance().getEncode());
                sendobj.put("msgsign", msgsign);

                
                String msgdata = "msgdata="+sendobj.toString();

                // 设置请求体的类型是文本类型
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // 设置请求体的长度
                urlConn.setRequestProperty("Content-Length", msgdata.length()+"");

                // 获得输出流，向服务器写入数据
                urlConn.setDoOutput(true);
                OutputStream outputStream = urlConn.getOutputStream();

                outputStream.write(msgdata.getBytes());

                int response = urlConn.getResponseCode();            //获得服务器的响应码
                if(response == HttpURLConnection.HTTP_OK){
                    InputStream inptStream = urlConn.getInputStream();

                    byte[] buffer = new byte[4096];
                    int len = 0;
                    for (int i = 0; i < 4096; i += len) {
                        len = inptStream.read(buffer, i, 4096 - i);
                        if (len == -1)
                            break;
                    }
                    String dataStr = new String(buffer);
                    JSONObject dataobj = new JSONObject(dataStr);
                    int errcode = dataobj.getInt("errcode");

                    if(errcode==0) { //成功
                        // The request is sent as "uuidlogin", but only a reply whose head is
                        // "loginYK" is applied.
                        if(dataobj.getString("head").equals("loginYK")) {
                            String resp_strdata = dataobj.getString("data");
                            Log.d("PostYkLogin return", resp_strdata);
                            SessionManager.getInstance().applyLoginInfo(ToastUtil.decrypt(resp_strdata));
                        }
                    } else if(errcode==107){ //警告消息
                        ToastUtil.showToast(ToastUtil.decrypt(dataobj.getString("data")), false);
                    } else { //默认错误
                        Log.d("PostTokenLogin", dataobj.getString("data"));
                    }
                    return ;
                }
                // Both HTTP outcomes return here, so the failure call on the activity below runs
                // only after one of the catches. Unlike the other logins, URL, protocol and JSON
                // errors lead to it as well.
                return ;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 仅在出现异常时提示登录失败
            activity.showLoginFailed();
        }).start();
    }

}
