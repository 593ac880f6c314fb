/*
 * Bridges a WebView page's JavaScript to native Android features: proxied HTTP requests, network
 * checks, calls, SMS, email, uploads and downloads, maps, contact picking, dialogs and broadcasts.
 * Most entry points parse a JSON string with optString, so missing keys read as empty strings.
 * Each then does the native work and answers by naming a JavaScript function that callBackHtml
 * runs through mHandler and mWebView. Only the four-argument constructor sets those two, so
 * methods that answer the page need such an instance. mIMFileDao remembers finished uploads and
 * downloads so repeats reuse local files, and close() cancels IMFileManager transfers and the
 * latest proxy request.
 */
package com.selvono.access.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.access.gaodemap.GaodeMapInstance;
import com.selvono.access.gaodemap.entity.BLocation;
import com.selvono.access.util.BitmapUtil;
import com.selvono.activity.CustomerServiceActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.activity.fragment.ServiceFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.IMFileDao;
import com.selvono.entity.DownFileEntity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.Http;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.DownLoadMa;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.network.manager.UploadUtil;
import com.selvono.receiver.PushMsgReceiver;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.IMFileManager;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.KndDownLoadManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KND原生接口实现类
 * <p>
 * 该类实现JS调用Java的方法。
 * </p>
 */
public class KndFunc {
    /**
     * Context behind every call here; goNative and goBack cast it to Activity, and the dialog
     * builders in openApp and showAlert need a window, so in practice it is the hosting activity.
     */
    private Context mContext;
    /**
     * Holds only the most recent proxy request; each reqInterfaceProxy call replaces it, so
     * close() can cancel that one but not earlier requests still in flight.
     */
    private RequestTask mRequestTask;
    private static final String TAG = "KND";
    /**
     * Created empty on the first goDownload call and reused as the success payload for every later
     * download; getLoginInfo declares a local object of the same name, which leaves this field
     * untouched.
     */
    private  JSONObject jsonc;
    /**
     * Shared record of finished transfers: uploads are looked up by file path plus byte size,
     * downloads by url (goDownload) or sha (browseImages) plus the logged-in user id, so repeat
     * requests can skip the network.
     */
    private IMFileDao mIMFileDao;
    /**
     * Written by isWifi(Context) and read directly by the download gate in goDownload, so the gate
     * sees whatever the most recent isWifi call stored.
     */
    private boolean isWifi = false;
    /**
     * 压缩成base64格式时设置的宽和高
     */
    private static final int mWidth = 150;
    /**
     * Together with mQuality these bound the base64 thumbnail fileDispose produces for endBack
     * values 1 and 3.
     */
    private static final int mHeight = 150;

    /**
     * 压缩成base64格式时设置的压缩质量
     */
    private static final int mQuality = 80;

    /**
     * Callbacks are posted here rather than run inline because JavascriptInterface methods are
     * invoked on a WebView bridge thread, while loadUrl belongs on the WebView's own thread; this
     * relies on the handler being bound to that thread.
     */
    private Handler mHandler = null;
    // WebView
    private WebViewActivity.IfWebLoad mWebView = null;
    /**
     * Receives the page's goBack script from getLoginInfo; null when the single-argument
     * constructor was used, in which case the script is dropped.
     */
    private WebViewActivity.IfGoBack ifGoBack = null;
    /**
     * 用于c调用js的构造函数
     *
     * @param context
     */
    public KndFunc(Context context, Handler handler,
                   WebViewActivity.IfWebLoad webView,
                   WebViewActivity.IfGoBack ifWebLoad) {
        // Used for pages that expect answers: the handler and web view stored here are what
        // callBackHtml needs, and the DAO is opened once per instance.
        mWebView = webView;
        mHandler = handler;
        mContext = context;
        mIMFileDao = new IMFileDao(mContext);
        ifGoBack = ifWebLoad;
    }

    /**
     * 用于js调用c的构造函数
     *
     * @param context
     */
    public KndFunc(Context context) {
        // mHandler, mWebView and ifGoBack stay null with this constructor, so only methods that
        // never reach callBackHtml suit an instance built this way.
        mContext = context;
        mIMFileDao = new IMFileDao(mContext);
    }

    // /////////////////////////////////////////////////////////// JS调用JAVA方法具体实现//////////////////////////////////////////////////////////////////////////

    /**
     * 获取当前用户登录信息
     *
     * @param json 入参：{ "sCallback" : "KND2.NativeCb.setUserInfo","goBack":"isOpne"}
     *             返回值：{
     *             "host":"https://203.0.113.10:8443",　　//当前系统IP
     *             "token": "<token>",
     *             // Token唯一标识
     *             "sid": "<sid>",
     *             // 当前使用的uuid。使用iOS、Android、web 移动终端、web PC端时，其值不同
     *             "hid": "<hid>",
     *             //　用户所在企业的hid
     *             "favoriteFuncs":
     *             { //用户定制的快捷功能数组，根据不同的接口标记
     *             "workspace":"[]",
     *             "首页定制功能标识":[]
     *             "serverApplication":"[]",
     *             //服务定制功能标识
     *             },
     *             "language": "12"
     *             //登录用户设置的系统语言
     *             }
     */
    @JavascriptInterface
    public void getLoginInfo(String json) {
        LogUtil.d("HTML5", "kndfunc.getLoginInfo(" + json + ")");
        // If the JSON has no sCallback key the default function name below is used, so the page
        // always receives an answer when parsing succeeds.
        String sCallback ="";
        try {
            JSONObject jsonObject = new JSONObject(json);
            sCallback = jsonObject.optString("sCallback",
                    "KND.NativeCb.setLoginInfo");

            // Cached user info is a JSON string; a missing or empty value becomes "{}" so the
            // parse below succeeds and the extra fields are added to an empty object.
            String infoStr = (String) DataCache.getInstance().get("user_info");
            if (TextUtils.isEmpty(infoStr)) {
                infoStr = "{}";
            }

            // The goBack script is passed on before the reply is built, so even a failure later in
            // this method leaves the activity holding the new script.
            String goBackJs = jsonObject.optString("goBack", "");
            if (ifGoBack != null) {
                ifGoBack.setGoBackJs(goBackJs);
            }

            // Starts from the cached user info and overwrites or adds host, token, sid and hid;
            // the token field carries Util.getDevId's value, and a null sid or hid removes that
            // key because JSONObject.put with a null value removes the mapping.
            JSONObject jsonc = new JSONObject(infoStr);
            jsonc.put("host", AppContext.getInstance().getAppHost());
            jsonc.put("token", Util.getDevId(mContext));
            jsonc.put("sid", DataCache.getInstance().get("sid"));
            jsonc.put("hid", DataCache.getInstance().get("hid"));

            JSONObject favoriteFuncs = new JSONObject();
            // The favourites come from static lists kept by the two fragments, so the reply
            // reflects whatever those fragments hold at call time, possibly empty arrays.
            JSONArray workspaceArray = ListToJSONArray(HomeFragment.workFavoriteFuncs);
            JSONArray serverApplicationArray = ListToJSONArray(ServiceFragment.serviceFavoriteFuncs);
            favoriteFuncs.put("workspace",workspaceArray);
            favoriteFuncs.put("serverApplication",serverApplicationArray);

            jsonc.put("favoriteFuncs",favoriteFuncs);

            // Same null rule as above: if no language is cached, the key is simply absent from the
            // reply.
            jsonc.put("language",DataCache.getInstance().get("language"));
            callBackHtml(sCallback, jsonc.toString());

        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }
    /**
     * Joins the list's strings with commas inside brackets and parses the result, so each element
     * must already be JSON value text; for example the elements {"id":1} and 2 become the text
     * [{"id":1},2] and parse to an object and a number. A null or empty list yields an empty
     * array, and the one-element branch produces the same text the loop would.
     */
    private JSONArray ListToJSONArray(List<String> list) throws JSONException {
        JSONArray array = new JSONArray();


        if(list!=null && list.size()!=0){
            String favoriteFuncs = "[" ;
            if(list.size()==1) {
                favoriteFuncs += list.get(0) + "]";
                 array = new JSONArray(favoriteFuncs);
            }else{
                for(int i=0;i<list.size();i++){
                    if(i == list.size()-1){
                        favoriteFuncs += list.get(i);
                    }else {
                        favoriteFuncs += list.get(i)+",";
                    }
                }
                favoriteFuncs += "]";
                array = new JSONArray(favoriteFuncs);
            }

        }
        return array;
    }

    /**
     * 原生代理请求接口方法
     *
     * @param json 入参：{
     *             "reqURL":
     *             "http://192.168.160.19:7001/hera/workCenter/getWorkDoList",
     *             //请求网络地址
     *             "reqType":"post",
     *             //请求类型
     *             "header":{"jqpsid": "<jqpsid>",
     *             //jqpsid
     *             这是一个通用接口。之前在request请求中我们需要先传递了sid，
     *             在登录成功后，我们需要把sid存放在request header头中才能获取相应的数据。
     *             现在的项目中会在每次请求时生成不同的jqpsid
     *             }，
     *             "sCallback":"callBack",
     *             "fCallback":"error",
     *             "datas": {
     *             //请求参数
     *             "PagingVO.size": "10000",
     *             //　
     *             "PagingVO.page": "1",
     *             "img":"totalName":"11111.jpg"‘
     *             }
     *             }
     *             网络请求回调函数：{’msg：'}
     *             返回值：　
     *             sCallback　回调函数中带返回参数
     *             fCallback回调函数中的返回值为：{
     *             “status”:"error",
     *             "msg":"提示内容"
     *             }
     */
    @JavascriptInterface
    public void reqInterfaceProxy(String json) {
        LogUtil.d("HTML5", "kndfunc.reqInterfaceProxy(" + json + ")");
        UserCollection
                .nativeEnable(mContext, "reqInterfaceProxy", "代理请求数据");

        // With no connection only a toast is shown; neither sCallback nor fCallback is called, so
        // the page gets no answer.
        if (!Util.isNetConnect(mContext)) {
            ToastUtil.showToast(mContext, "亲！网络中断，请检查网络连接。");
        } else {

            try {
                JSONObject jsonObject = new JSONObject(json);
                String reqURL = jsonObject.optString("reqURL");
                // An empty reqURL also stops here with a toast and no callback.
                if(Util.isNull(reqURL)) {
                    ToastUtil.showToast(mContext, "请求地址为空,请求中断!");
                } else {
                    String reqType = jsonObject.optString("reqType");
                    final String sCallback = jsonObject.optString("sCallback");
                    final String fCallback = jsonObject.optString("fCallback");

                    // POST is the default; "get", "put" and "delete" (or "delet") pick the other
                    // methods, ignoring case, and any other value, including an empty one, stays
                    // POST.
                    Http.HTTP_TYPE type = Http.HTTP_TYPE.post;
                    if ("get".equalsIgnoreCase(reqType)) {
                        type = Http.HTTP_TYPE.get;
                    } else if ("put".equalsIgnoreCase(reqType)) {
                        type = Http.HTTP_TYPE.put;
                    } else if ("delete".equalsIgnoreCase(reqType) || "delet".equalsIgnoreCase(reqType)) {
                        type = Http.HTTP_TYPE.delete;
                    }
                    //Header参数
                    JSONObject headerJsonObject = jsonObject.optJSONObject("header");
                    Map<String, String> headerData = new HashMap<String, String>();
                    if (headerJsonObject != null) {
                        try {
                            Iterator<?> it = headerJsonObject.keys();
                            while (it.hasNext()) {
                                String key = it.next().toString();
                                String value = headerJsonObject.optString(key);
                                headerData.put(key,value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The raw body text is passed alongside the form data; a missing key gives an
                    // empty string.
                    String bodyData = jsonObject.optString("body");
                    //请求参数
                    JSONObject datasJsonObj = jsonObject.optJSONObject("datas");
                    Map<String, String> postData = new HashMap<String, String>();
                    if (datasJsonObj != null) {
                        try {
                            Iterator<?> it = datasJsonObj.keys();
                            while (it.hasNext()) {
                                String key = it.next().toString();
                                String value = datasJsonObj.optString(key);
                                postData.put(key,value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Success hands the server's JSON straight to sCallback; failure wraps the
                    // message as {"status":"error","msg":...} for fCallback.
                    mRequestTask = new RequestTask(mContext,
                            new RequestTask.RequestListener() {

                                @Override
                                public void responseResult(
                                        JSONObject jsonObject) {
                                    callBackHtml(sCallback, jsonObject.toString());
                                }

                                @Override
                                public void responseException(String errorMessage) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("status", "error");
                                        jsonObject.put("msg", errorMessage);
                                    } catch (JSONException e) {
                                    }
                                    callBackHtml(fCallback, jsonObject.toString());
                                }
                            }, false, "", TAG);
                    // The method, headers, body and form map travel together in PubURL, which the
                    // task executes.
                    PubURL pubUrl = new PubURL(reqURL, type, headerData, bodyData,postData);
                    LogUtil.d("请求地址：", pubUrl.toString());
                    mRequestTask.execute(pubUrl);
                }
            } catch (JSONException e) {
                LogUtil.exception(e);
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        }
    }

    /**
     * 关闭当前页面的方法
     */
    @JavascriptInterface
    public void goNative() {
        // Hides the soft keyboard tied to the focused view before finishing, so it does not linger
        // over the screen that resumes.
        LogUtil.d("HTML5", "kndfunc.goNative()");
        UserCollection.nativeEnable(mContext, "goNative", "关闭页面");
        if (mContext != null) {
            KeyBoardUtils.closeKeybord(((Activity)mContext).getCurrentFocus(), mContext);
            ((Activity)mContext).finish();
        }
    }
    /**
     * 返回当前页面的方法
     */
    @JavascriptInterface
    public void goBack() {
        // Behaves exactly like goNative: keyboard closed, then the activity finished; the page's
        // goBack script is not consulted here.
        LogUtil.d("HTML5", "kndfunc.goBack()");
        UserCollection.nativeEnable(mContext, "goBack", "关闭页面");
        if (mContext != null) {
            KeyBoardUtils.closeKeybord(((Activity)mContext).getCurrentFocus(), mContext);
            ((Activity)mContext).finish();
        }
    }

    /**
     * 检测网络状态
     *
     * @param json 入参：{
     *             "sCallback" : "KND.NativeCb.getNetWork",
     *             "fCallback" : "KND.NativeCb.noNetWork",
     *             "type":"nettype"
     *             //netstate(是否有网络)/nettype(网络类型：wifi/3G/2G/none)/all(网络信息)
     *             }
     * @return nettype类型：{
     *         "type":"nettype",
     *         "value":"wifi"
     *         //wifi/3G/2G/none
     *         }
     *
     *         netstate类型:{"type":"nettype","state":true//（true：有网络/false：无网络）}
     *
     *         all类型:{"type":"nettype","value":"wifi","state":true//（true：有网络/false：无网络）}
     */
    @JavascriptInterface
    public void checkNetwork(String json) {
        LogUtil.d("HTML5", "kndfunc.checkNetwork(" + json + ")");
        UserCollection.nativeEnable(mContext, "checkNetwork", "检测网络状态");
        try {
            // isNet stays false unless an active network exists and reports itself available.
            boolean isNet = false;
            JSONObject jsonObject = new JSONObject(json);
            String sCallback = jsonObject.optString("sCallback");
            String type = jsonObject.optString("type");
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null)
                isNet = mNetworkInfo.isAvailable();
            // This object is only sent for the "netstate" type; the other branches build their own
            // replies.
            JSONObject NetObj = new JSONObject();
            NetObj.put("type", type);
            NetObj.put("state", isNet);
            // Reply shapes: "netstate" gives type and state; with a network, "nettype" gives type
            // and value, where value is getTypeName such as "WIFI" or "MOBILE"; any other type,
            // including "all" or empty, adds both; with no network every non-netstate type gets
            // type and state false. Only sCallback is ever used.
            if ("netstate".equals(type)) {
                callBackHtml(sCallback, NetObj.toString());
            } else {
                if (mNetworkInfo != null) {
                    String state = mNetworkInfo.getTypeName();
                    JSONObject TypeObj = new JSONObject();
                    TypeObj.put("type", type);
                    TypeObj.put("value", state);
                    if ("nettype".equals(type)) {
                        callBackHtml(sCallback, TypeObj.toString());
                    } else {
                        JSONObject AllObj = new JSONObject();
                        AllObj.put("type", type);
                        AllObj.put("value", state);
                        AllObj.put("state", isNet);
                        callBackHtml(sCallback, AllObj.toString());
                    }
                } else {
                    JSONObject OthObj = new JSONObject();
                    OthObj.put("type", type);
                    OthObj.put("state", isNet);
                    callBackHtml(sCallback, OthObj.toString());
                }
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }

    /**
     * java回调javascript
     *
     * @param name
     * @param value
     */
    private void callBackHtml(final String name, final String value) {
        // Runs on mHandler; if mWebView is null the posted task does nothing and the answer is
        // dropped without notice.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    // The value is spliced into the script as source text, so it only works as an
                    // argument when it is itself a JavaScript expression, as JSON text is; an
                    // empty value calls the function with no arguments.
                    String url = "";
                    if (TextUtils.isEmpty(value)) {
                        url = "javascript:" + name + "();";
                    } else {
                        // JSONObject.toString escapes "/" as "\/", and this replace turns each
                        // such pair back into "/"; for example {"u":"a\/b"} is sent as
                        // {"u":"a/b"}.
                        url = "javascript:" + name + "("
                                + value.replaceAll("\\\\/", "/") + ");";
                    }
                    mWebView.loadUrl(url);
                    // 只记录回调名，回调数据可能含有登录凭证
                    LogUtil.d("HTML5", "javascript:" + name);
                }
            }
        });

    }

    /**
     * 拨打电话的方法
     *
     * @param json 入参：{"phoneNum":"13000000000"}
     *             号码，多个使用‘,’分隔
     */
    @JavascriptInterface
    public void openPhone(String json) {
        LogUtil.d("HTML5", "kndfunc.openPhone(" + json + ")");
        UserCollection.nativeEnable(mContext, "openPhone", "打电话");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String phoneNum = jsonObject.optString("phoneNum");
            // An empty number shows a toast; a single number dials directly; a comma list is split
            // for a picker, e.g. "130,131" becomes two entries, and "130," yields just one because
            // split drops trailing empty strings.
            if (Util.isNull(phoneNum)) {
                ToastUtil.showToast(mContext, "电话号码为空");
            } else if (!phoneNum.contains(",")) {
                Util.goCallPhone(mContext, phoneNum);
            } else {
                String[] phones = phoneNum.split(",");
                Util.selectCallPhone(mContext, phones);
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 发短信的方法
     *
     * @param json 入参：{
     *             "to":"13000000000,13000000001", //收信人
     *             "message":"完成工作" // 短信内容
     *             }
     *             号码，多个使用‘,’分隔
     */
    @JavascriptInterface
    public void openMsg(String json) {
        LogUtil.d("HTML5", "kndfunc.openMsg(" + json + ")");
        UserCollection.nativeEnable(mContext, "openMsg", "发短信");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String to = jsonObject.optString("to");
            String message = jsonObject.optString("message");
            // The regex replaces each comma with a semicolon, the separator an smsto: URI uses for
            // several recipients; "130,131" becomes smsto:130;131.
            to = to.replaceAll("\\,","\\;");
            Uri uri = Uri.parse("smsto:" + to);
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            it.putExtra("sms_body", message);
            // No JavaScript callback is made; the message app receives the body as the sms_body
            // extra.
            mContext.startActivity(it);
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 发邮件的方法
     *
     * @param json 入参：{
     *             "recemail":"user@mail.example",　　 //收信人
     *             "emailtitle":"标题信息", // 邮件标题
     *             "emailcontent":"今天天气不错啊", // 邮件内容
     *             "attachmentName":"附件名称" // 附件名称
     *             "attachmentBase64":"" //base64 附件文件
     *             }
     */
    @JavascriptInterface
    public void openEmail(String json) {
        LogUtil.d("HTML5", "kndfunc.openEmail(" + json + ")");
        UserCollection.nativeEnable(mContext, "openEmail", "发邮件");
        try {
            JSONObject jsonObject = new JSONObject(json);
            final String recemail = jsonObject.optString("recemail");
            final String emailTitle = jsonObject.optString("emailtitle");
            final String emailContent = jsonObject.optString("emailcontent");

            final String attachmentName = jsonObject.optString("attachmentName");
            final String attachmentBase64 = jsonObject.optString("attachmentBase64");

            // An attachment is written only when both the name and the base64 content are present;
            // otherwise the chooser opens at once without one.
            if(!Util.isNull(attachmentName) && !Util.isNull(attachmentBase64)) {
                new AsyncTask<Void, Void, File>() {
                    @Override
                    protected File doInBackground(Void... params) {
                        File file = null;
                        try {
                            // The attachment name is resolved under the default file directory and
                            // must stay inside it after canonicalisation, so names such as "../x"
                            // are refused.
                            file = new File(FilePathUtils.getDefaultFilePath(), attachmentName);
                            if (!isInsideDir(new File(String.valueOf(FilePathUtils.getDefaultFilePath())), file)) {
                                throw new IOException("Invalid attachment name: " + attachmentName);
                            }
                            BitmapUtil.addRecodeToSDCardCache(attachmentBase64, file);
                        } catch (Exception e) {
                            LogUtil.exception(e);
                            file = null;
                        }
                        return file;
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        // sendEmail runs from onPostExecute, after doInBackground has finished
                        // writing the file.
                        sendEmail(recemail, emailTitle, emailContent, file);
                    }
                }.execute();
            } else {
                sendEmail(recemail, emailTitle, emailContent, null);
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDir(File dir, File file) {
        // Canonical paths resolve ".", ".." and symbolic links before comparing; the trailing
        // separator stops a sibling like /data/files2/a from matching /data/files, and the
        // directory itself does not count as inside. Any IOException answers false.
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds an ACTION_SEND intent with a single recipient, subject and text; the attachment, when
     * present, goes in EXTRA_STREAM as a file Uri, and a chooser lets the user pick the mail app.
     */
    private void sendEmail(String recemail, String emailTitle, String emailContent, File file) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("application/octet-stream");
        String[] emailReciver = { recemail };
        email.putExtra(Intent.EXTRA_EMAIL, emailReciver);
        email.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
        email.putExtra(Intent.EXTRA_TEXT, emailContent);
        if(file != null) {
            Uri uri = Uri.fromFile(file);
            email.putExtra(Intent.EXTRA_STREAM, uri);
        }
        mContext.startActivity(Intent.createChooser(email,mContext.getString(R.string.select_mail_app)));
    }

    /**
     * 用于处理个业务消息个数更新
     *
     * @param json 入参：  {
     *             "type":"10001",//功能标识
     *             "shortCode":"01110002",//服务简码
     *             "news":666//新消息个数
     *             }
     */
    @JavascriptInterface
    public void countNews(String json) {
        LogUtil.d("HTML5", "kndfunc.countNews(" + json + ")");
        UserCollection.nativeEnable(mContext, "countNews",
                "提供给JS调用的处理消息个数更新方法");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.optString("type");
            String shortCode = jsonObject.optString("shortCode");

            // The count is read as text, so a JSON number 666 arrives as "666".
            String news = jsonObject.optString("news");
            // The cache is updated and REFRESH_QIPAO broadcast before the database write; a
            // non-numeric count then makes Integer.parseInt throw NumberFormatException, which the
            // JSONException catch does not handle, after the cache already holds the new text.
            DataCache.getInstance().put(shortCode, news);
            mContext.sendBroadcast(new Intent(PubConstant.REFRESH_QIPAO));
            new AccountDao(mContext).updateFunctionMsg(shortCode, Integer.parseInt(news));
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 执行名片的方法
     *
     * @param json 入参：{
     *             "bcardType":"capture",
     *             //capture:拍照和选择图片识别 select:图片选择识别
     *             "sCallback":"KND.NativeCb.bcardScan",
     *             "fCallback":"KND. NativeCb.bcardScan ",
     *             }
     */
    @JavascriptInterface
    public void bcardScan(String json) {
        LogUtil.d("HTML5", "kndfunc.bcardScan(" + json + ")");
        UserCollection.nativeEnable(mContext, "bcardScan", "名片全能王");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String bcardType = jsonObject.optString("bcardType");

            final String sCallback = jsonObject.optString("sCallback");
            final String fCallback = jsonObject.optString("fCallback");

            // Type 1 is used only for "capture"; every other value, including "select" or an empty
            // string, gives type 2.
            int type = 2;
            if ("capture".equals(bcardType)) {
                type = 1;
            }
            AccessInstance.getInstance(mContext).goVCardDiscern(type,
                    new AccessInstance.AccessCallBack() {
                        @Override
                        public void success(String data) {
                            callBackHtml(sCallback, data);
                        }

                        @Override
                        public void error(String msg) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("status", "cancel");
                            } catch (JSONException e1) {
                            }
                            callBackHtml(fCallback, jsonObject.toString());
                        }

                    });
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 附件上传
     *
     * @param json 入参：为上传时接口传来的参数{
     *             "url":"http://.......xxxxxxxxxxxxxxx",　
     *             "filePath":$app.customRootPath+"/Pictures/sdcard/1.png",
     *             "datas":"图片类型",
     *             "sCallback":"callback","fCallback":"errorCallback"
     *             }
     *             注：filePath 为相册图片返回的路径
     */
    @JavascriptInterface
    public void goUpload(String json) {
        LogUtil.d("HTML5", "kndfunc.goUpload(" + json + ")");
        UserCollection.nativeEnable(mContext, "goUpload", "附件上传");
        try {
            JSONObject jsonObject = new JSONObject(json);
            final String url = jsonObject.optString("url");
            final String filePath = jsonObject.optString("filePath");
            // new File("") never exists, so a missing filePath also ends here with a toast and no
            // callbacks.
            if (!new File(filePath).exists()) {
                ToastUtil.showToast(mContext, "上传文件不存在,上传中断!");
            } else {
                String datas = jsonObject.optString("datas");
                final String sCallback = jsonObject.optString("sCallback");
                final String fCallback = jsonObject.optString("fCallback");
                // Size as decimal text; together with the original path it is the key for the
                // upload cache, both for lookup and for storing the result.
                final String fileSize = new File(filePath).length() + "";
                // A non-empty result means this exact path and size was uploaded before, and it is
                // returned to sCallback without uploading again.
                String result = mIMFileDao.getUploadInfo(filePath, fileSize);
                String uploadPath = filePath;

                // Takes the text after the last dot, compared case-sensitively: "a.png" gives
                // "png", "a.PNG" gives "PNG" and skips compression, and a path with no dot yields
                // the whole path.
                String newStr = filePath.substring(filePath.lastIndexOf(".")+1);

                if("png".equals(newStr) || "jpg".equals(newStr)){
                    if(Integer.parseInt(fileSize)/(1024 * 1024) > 0.5){
                        try {

                            // Large png or jpg files are scaled by compressBySize with a 320 by
                            // 480 bound, saved as "upload_" plus the name in the image directory,
                            // and that copy is uploaded; if any step throws, the original is
                            // uploaded instead.
                            Bitmap bitmap = FilePathUtils.compressBySize(filePath, 320, 480);
                            String copyPath = FilePathUtils.getDefaultImageFilePath() + File.separator + "upload_" + new File(filePath).getName();
                            FilePathUtils.saveFileImg(bitmap,copyPath);
                            uploadPath = copyPath;

                        }catch (Exception e){
                            LogUtil.exception(e);
                        }
                    }
                }

                if (Util.isNull(result)) {
                    // The server reply goes to sCallback first; then its uuid is read and the
                    // reply is stored under the original path and size so the next identical
                    // request is answered from the cache. A reply that is not JSON is only logged,
                    // after the callback.
                    UploadUtil.getInstance(mContext).uploadFileByForm(uploadPath, url, null,
                            new UploadUtil.NetUploadListenner() {
                                @Override
                                public void responseResult(String msg) {
                                    callBackHtml(sCallback, msg);
                                    try {
                                        JSONObject jsonObject = new JSONObject(msg);
                                        String uui = jsonObject.optString("uuid");
                                        mIMFileDao.addUploadInfo(msg, uui, filePath, fileSize);
                                    } catch (Exception e) {
                                        LogUtil.exception(e);
                                    }
                                }

                                @Override
                                public void responseException(String msg) {
                                    callBackHtml(fCallback, msg);
                                }

                                @Override
                                public void progress(String sha, int progress) {

                                }

                                @Override
                                public void begin(String sha, int leng) {

                                }
                            }, false, "");
                } else {
                    callBackHtml(sCallback, result);
                }

            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }

    /**
     * 附件上传
     *
     * @param json 入参：为上传时接口传来的参数{
     *             "url":"http://.......xxxxxxxxxxxxxxx",　
     *             "filePath":$app.customRootPath+"/Pictures/sdcard/1.png",
     *             "datas":"图片类型",
     *             "sCallback":"callback","fCallback":"errorCallback"
     *             }
     *             注：filePath 为相册图片返回的路径
     */
    @JavascriptInterface
    public void NewUpload(String json) {
        // Same flow as goUpload, including the cache and compression steps, but the upload uses
        // uploadFile with a parameter map instead of uploadFileByForm; it logs and reports under
        // the goUpload name.
        LogUtil.d("HTML5", "kndfunc.goUpload(" + json + ")");
        UserCollection.nativeEnable(mContext, "goUpload", "附件上传");
        try {
            JSONObject jsonObject = new JSONObject(json);
            final String url = jsonObject.optString("url");
            final String filePath = jsonObject.optString("filePath");
            if (!new File(filePath).exists()) {
                ToastUtil.showToast(mContext, "上传文件不存在,上传中断!");
            } else {
                String datas = jsonObject.optString("datas");
                final String sCallback = jsonObject.optString("sCallback");
                final String fCallback = jsonObject.optString("fCallback");
                final String businessMode = jsonObject.optString("businessMode");
                String businessId = jsonObject.optString("businessId");
                String remark = jsonObject.optString("remark");
                final String fileSize = new File(filePath).length() + "";
                String result = mIMFileDao.getUploadInfo(filePath, fileSize);
                String uploadPath = filePath;

                String newStr = filePath.substring(filePath.lastIndexOf(".")+1);

                if("png".equals(newStr) || "jpg".equals(newStr)){
                    if(Integer.parseInt(fileSize)/(1024 * 1024) > 0.5){
                        try {

                            Bitmap bitmap = FilePathUtils.compressBySize(filePath, 320, 480);
                            String copyPath = FilePathUtils.getDefaultImageFilePath() + File.separator + "upload_" + new File(filePath).getName();
                            FilePathUtils.saveFileImg(bitmap,copyPath);
                            uploadPath = copyPath;

                        }catch (Exception e){
                            LogUtil.exception(e);
                        }
                    }
                }

                if (Util.isNull(result)) {
                    Map<String,String> params = new HashMap<String,String>();
                    // For "notes_inovance" the mode is sent as "path"; for any other mode it is
                    // sent as businessModel with businessId always "1".
                    if("notes_inovance".equals(businessMode)) {
                        params.put("path",businessMode);
                    } else {
                        params.put("businessModel",businessMode);
                        params.put("businessId","1");
                    }

                    File file = new File(uploadPath);

                    UploadUtil.getInstance(mContext).uploadFile(file, url, params,
                            new UploadUtil.NetUploadListenner() {
                                @Override
                                public void responseResult(String msg) {
                                    callBackHtml(sCallback, msg);
                                    try {
                                        JSONObject jsonObject = new JSONObject(msg);
                                        String uui = jsonObject.optString("uuid");
                                        mIMFileDao.addUploadInfo(msg, uui, filePath, fileSize);
                                    } catch (Exception e) {
                                        LogUtil.exception(e);
                                    }
                                }

                                @Override
                                public void responseException(String msg) {
                                    callBackHtml(fCallback, msg);
                                }

                                @Override
                                public void progress(String sha, int progress) {

                                }

                                @Override
                                public void begin(String sha, int leng) {

                                }
                            }, false, "");
                } else {
                    callBackHtml(sCallback, result);
                }

            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }

    /**
     * 附件下载
     *
     * @param json 入参：{
     *             "type":"OFFICE",//文件类型
     *             "endBack":"1",//　0：返回false 1：data返回前端base64图片 2：调用系统打开文件方法
     *             "sCallback":"KND.NativeCb.downLoad",
     *             "fCallback":"KND.NativeCb.fCallback",
     *
     *             "file":JSONObject{
     *             "url":"http://downLoadUrl"　　
     *             "sha":"8b4eef73386d27cdd804d690409bd118732f0ffb", //文件唯一标识
     *             "name":"示例文档.docx",
     *             "datumCode":"8b4eef73386d27cdd804d690409bd118732f0ffb",
     *             "datumVersion":"1.0"
     *             }
     *
     *             }JSONString
     */
    @JavascriptInterface
    public void goDownload(String json) {
        LogUtil.d("HTML5", "kndfunc.goDownload(" + json + ")");
        UserCollection.nativeEnable(mContext, "goDownload", "文件下载");

        try {
            JSONObject jsonObject = new JSONObject(json);
            final String type = jsonObject.optString("type");
            final String endBack = jsonObject.optString("endBack");
            final String sCallback = jsonObject.optString("sCallback");
            final String fCallback = jsonObject.optString("fCallback");

            // A missing "file" object makes the url read below throw a NullPointerException, which
            // the final catch only logs; no callback or toast follows.
            final JSONObject file = jsonObject.optJSONObject("file");
            final String url = file.optString("url");
            final String sha = file.optString("sha");
            final String name = file.optString("name");
            final String headimg = file.optString("headimg");
            // The version check below accepts both "" and "null", since optString returns the text
            // "null" for a JSON null value.
            final String datumVersion = file.optString("datumVersion","");
            final String datumCode = file.optString("datumCode");

            // The same jsonc object is reused for every download answer, so the page receives
            // identical content from each call.
            if (jsonc == null) {
                jsonc = new JSONObject();
            }

            // Only urls without "&sha=" are handled here; a url containing it falls through with
            // no download and no callback.
            if(url != null && url.indexOf("&sha=")==-1) {

                // A cached path for this url and user is reused only if the file is still on disk.
                String path = mIMFileDao.getDownloadInfo(url,LoginUtil.userId);

                if (!Util.isNull(path) && new File(path).exists()) {

                    // fileDispose runs before the success reply; for endBack 1 or 3 it calls
                    // sCallback itself with {"imgData":...}, so the page gets two calls, the
                    // thumbnail first and jsonc second.
                    fileDispose(type,sCallback,endBack,path);
                    callBackHtml(sCallback, jsonc.toString());
                } else {

                    // Unversioned files download through DownLoadMa and nothing is written to
                    // mIMFileDao on this path, so the cached-path check above does not find them
                    // later.
                    if("null".equals(datumVersion) || "".equals(datumVersion)){
                        DownLoadMa.downloadFile(mContext, url, new DownLoadMa.Download() {
                            @Override
                            public void downloadProgress(String sha, int progress) {

                            }

                            @Override
                            public void downloadFinish(String sha, File saveFile) {
                                fileDispose(type,sCallback,endBack,saveFile.getAbsolutePath());
                                final String json = file.toString().replaceAll("\\\\/", "/");
                                callBackHtml(sCallback, jsonc.toString());

                            }

                            @Override
                            public void downloadError(String error) {
                                callBackHtml(fCallback, error);
                            }

                            @Override
                            public void downloadBegin(String sha, int leng) {

                            }

                        });



                    } else{
                        //隐藏网络状态下不能下载
                        boolean iswifi = isWifi(mContext);
                        String isShow = DataCache.getInstance().get("isShow").toString();
                        if("".equals(isShow) || isShow == null)
                        {
                            isShow ="flase";
                        }

                        // When isShow is "true" and the device is not on wifi the download is
                        // refused: fCallback receives jsonc and a toast asks for wifi.
                        if("true".equals(isShow) && !isWifi ){
                            callBackHtml(fCallback, jsonc.toString());
                            ToastUtil.showToast(mContext, "请在wifi状态下载");
                        }else{
                            DownloadFileManager.downloadFile(mContext, url, new DownloadFileManager.DownloadListenner() {
                                @Override
                                public void downloadProgress(String sha, int progress) {

                                }

                                @Override
                                public void downloadFinish(String sha, File saveFile) {
                                    // After opening or thumbnailing, the file's JSON (with "\/"
                                    // turned back into "/"), url, local path, size, name, version,
                                    // code, headimg and user id are recorded, so the next request
                                    // for this url takes the cached branch.
                                    fileDispose(type,sCallback,endBack,saveFile.getAbsolutePath());
                                    final String json = file.toString().replaceAll("\\\\/", "/");
                                    mIMFileDao.addDownloadInfo(json, url, saveFile.getAbsolutePath(), String.valueOf(saveFile.length()),name,datumVersion,datumCode,headimg,LoginUtil.userId);
                                    callBackHtml(sCallback, jsonc.toString());
                                }
                                @Override
                                public void downloadError(String path) {
                                    callBackHtml(fCallback, path);
                                }

                                @Override
                                public void downloadBegin(String sha, int leng) {

                                }

                            });
                        }
                    }

                }
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        } catch (Exception e) {
            LogUtil.exception(e);
        }

    }
    /**
     * description：判断网络是否是wifi连接状态下
     */
    private boolean isWifi(Context mContext) {
        // Wifi sets the field true; no network or mobile data sets it false; a connection of any
        // other type leaves the field unchanged, so the last stored result is returned.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifi = true;
        } else if (activeNetInfo == null
                || activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            isWifi = false;
        }
        return isWifi;
    }

    /**
     * 文件打开方式
     * @param type
     * @param sCallback
     * @param endBack
     * @param path
     */
    private void fileDispose(String type, String sCallback, String endBack, String path) {

        // endBack chooses the action: "0" does nothing; "1" sends a base64 thumbnail as
        // {"imgData":...}; "2" opens the file; "3" opens it and also sends the thumbnail; any
        // other value, including empty, does nothing.
        if ("0".equals(endBack)) {
        } else if ("1".equals(endBack)) {
            try {
                JSONObject jsonObject = new JSONObject();
                String base64 = BitmapUtil.bitmapToString(
                        path, mWidth,
                        mHeight, mQuality);

                jsonObject.put("imgData", base64);
                callBackHtml(sCallback, jsonObject.toString());
            } catch (JSONException e) {
            }
        } else if ("2".equals(endBack)) {

            if (!Util.isNull(type)) {
                // "OFFICE" files always go to openFile; other types try the type-specific opener
                // and fall back to openFile if it throws; an empty type uses openFile.
                if ("OFFICE".equals(type)) {
                    AccessInstance.getInstance(mContext).openFile(path);
                } else {

                        try {
                            AccessInstance.getInstance(mContext)
                                    .openFileByType(type, path);
                        } catch (Exception e) {
                            AccessInstance.getInstance(mContext)
                                    .openFile(path);
                        }

                }
            } else {
                AccessInstance.getInstance(mContext).openFile(
                        path);
            }
        } else if ("3".equals(endBack)) {
            if (!Util.isNull(type)) {
                try {
                    AccessInstance.getInstance(mContext)
                            .openFileByType(type, path);
                } catch (Exception e) {
                    AccessInstance.getInstance(mContext)
                            .openFile(path);
                }
            } else {
                AccessInstance.getInstance(mContext).openFile(
                        path);
            }

            // The thumbnail reply for "3" is built after the open call, so it is posted to the
            // page after the viewer was requested.
            try {
                JSONObject jsonObject = new JSONObject();
                String base64 = BitmapUtil.bitmapToString(
                        path, mWidth,
                        mHeight, mQuality);
                jsonObject.put("imgData", base64);
                callBackHtml(sCallback, jsonObject.toString());
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 我的位置（地图）的方法
     *
     * @param json 入参：{"address":"广州市天河区XXXXXXXXXX"}
     */
    @JavascriptInterface
    public void showMyLocation(String json) {
        LogUtil.d("HTML5", "kndfunc.showMyLocation(" + json + ")");
        UserCollection.nativeEnable(mContext, "showMyLocation",
                "定位当前位置 显示地图的方法");
        // Both branches start location with the same title, so the json content is never read.
        if(json != null){
            GaodeMapInstance.getInstance().startLocation(mContext, "签到位置");
        }else{
            GaodeMapInstance.getInstance().startLocation(mContext, "签到位置");
        }
    }

    /**
     * No JavascriptInterface annotation, so the page cannot call this; native code uses it to open
     * the map under a different title.
     */
    public void showMyLocationhcy(){
         GaodeMapInstance.getInstance().startLocation(mContext, "打开地图");
    }

    /**
     * 地址转换经度
     *
     * @param json 入参：{
     *             "address":"广州市天河区XXXXXXXXXX",
     *             "sCallback":"KND4.NativeCb.setAddress",
     *             "fCallback":"KND4.NativeCb.setAddress"
     *             }
     *             返回值：{
     *             "latitude":"23.11122",
     *             "longitude":"113.654212",
     *             "province":"广东省",
     *             "city":"广州市"
     *             "district":"天河区"
     *             }
     */
    @JavascriptInterface
    public void getCurrentCoordinate(String json) {
        LogUtil.d("HTML5", "kndfunc.getCurrentCoordinate(" + json + ")");
        UserCollection.nativeEnable(mContext, "getCurrentCoordinate", "地址转经纬度");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String address = jsonObject.optString("address");
            String sCallback = jsonObject.optString("sCallback");
            String fCallback = jsonObject.optString("fCallback");

            // A new search object per call; the listener carries this call's callback names, and
            // the answer arrives later in KndGeocodeSearch.onGeocodeSearched.
            GeocodeSearch gs = new GeocodeSearch(mContext);
            gs.setOnGeocodeSearchListener(new KndGeocodeSearch(sCallback,fCallback));
            // The address is the query text with an empty city argument; nothing is returned here
            // because the search runs asynchronously.
            GeocodeQuery query = new GeocodeQuery(address,"");
            gs.getFromLocationNameAsyn(query);
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 获取签到定位的详细信息的方法
     *
     * @param json 入参：　 {
     *             "sCallback" : "KND.NativeCb.getQDLocationInfo",
     *             "fCallback" : "KND.NativeCb.getQDLocationInfo"
     *             }
     *             返回值：{
     *             "latitude":"23.11122",
     *             "longitude":"113.654212",
     *             "province":"广东省",
     *             "city":"广州市"，
     *             "address":"广州市天河区xxxxx"
     *             }
     */
    @JavascriptInterface
    public void getQDLocationInfo(String json) {
        LogUtil.d("HTML5", "kndfunc.getQDLocationInfo(" + json + ")");
        UserCollection
                .nativeEnable(mContext, "getQDLocationInfo", "返回定位详细信息");
        // With no connection only a toast is shown and neither callback is called.
        if (!Util.isNetConnect(mContext)) {
            ToastUtil.showToast(mContext, "亲！网络中断，请检查网络连接。");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                final String sCallback = jsonObject.optString("sCallback");
                final String fCallback = jsonObject.optString("fCallback");
                GaodeMapInstance.getInstance().getLocationInfo(mContext,
                        new GaodeMapInstance.LocationCallBack() {

                            @Override
                            public void result(boolean state, BLocation location) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    // On success status is the string "true", and both "code" and
                                    // "cityCode" carry location.cityCode; on failure only
                                    // {"status":"error"} goes to fCallback.
                                    if (state) {
                                        jsonObject.put("status", "true");
                                        jsonObject.put("latitude", location.lantitude);
                                        jsonObject.put("longitude", location.longitude);
                                        jsonObject.put("province", location.province);
                                        jsonObject.put("city", location.city);
                                        jsonObject.put("district", location.district);
                                        jsonObject.put("code", location.cityCode);
                                        jsonObject.put("address",location.addStrAll);
                                        jsonObject.put("cityCode", location.cityCode);
                                        callBackHtml(sCallback, jsonObject.toString());
                                    } else {
                                        jsonObject.put("status", "error");
                                        callBackHtml(fCallback, jsonObject.toString());
                                    }

                                } catch (JSONException e) {
                                    LogUtil.exception(e);
                                }
                            }

                        });
            } catch (JSONException e) {
                LogUtil.exception(e);
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        }
    }

    /**
     * 通讯录人员选择方法
     *
     * @param json 入参：{
     *             "type":"multiple/single"//　"multiple/single"(多选/单选)
     *             "initUsers":[{
     *             "id": "u000000000000000000000001"//预选择用户的id
     *             }]
     *             "sCallback":"KND2.NativeCb.selUsers",　　//回调方法
     *             "fCallback":"KND2.NativeCb.cancel",
     *             }
     * @return 返回值：[{
     *         "eamil":"user@mail.example",　　//邮件地址
     *         "userId": "u000000000000000000000001",　//登录用户ID
     *         "loginName":"user@mail.example", // 登录名称
     *         "userName":"张三" //用户姓名
     *         }]
     */
    @JavascriptInterface
    public void checkUsers(String json) {
        LogUtil.d("HTML5", "kndfunc.selUsers(" + json + ")");
        UserCollection.nativeEnable(mContext, "selUsers", "通讯录选择人员");
        try {
            JSONObject jsonObject = new JSONObject(json);
            // True when the type is a suffix of "single": "single" and also an empty or missing
            // type select single mode, while "multiple" selects multiple.
            boolean isSingle = "single".endsWith(jsonObject.optString("type"));
            final String sCallback = jsonObject.optString("sCallback");
            final String fCallback = jsonObject.optString("fCallback");

            JSONArray array = jsonObject.optJSONArray("initUsers");
            ArrayList<String> list = new ArrayList<>();
            String id;
            if (array != null) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    // getJSONObject throws for a non-object entry, which lands in the outer catch
                    // with a toast; only the id of each entry is kept as a preselection.
                    JSONObject object = array.getJSONObject(i);
                    id = object.optString("id");
                    list.add(id);
                }
            }

            AccessInstance.getInstance(mContext).goSelUsers(list, isSingle,
                    new AccessInstance.SeleUsersCallBack() {

                        @Override
                        public void success(ArrayList<String> list) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                // Each chosen id is resolved through UserManager; the email goes
                                // under the key "eamil", which is the name the page must read. If
                                // a lookup fails the exception is only logged and no callback is
                                // made.
                                for (String id : list) {
                                    JSONObject jsonObject = new JSONObject();
                                    User dept = UserManager.getInstance(
                                            mContext).getUserById(id);
                                    jsonObject.put("eamil", dept.mail);
                                    jsonObject.put("userId", dept.id);
                                    jsonObject.put("loginName",
                                            dept.loginName);
                                    jsonObject.put("userName", dept.getName());
                                    jsonArray.put(jsonObject);
                                }
                                callBackHtml(sCallback, jsonArray.toString());
                            } catch (Exception e) {
                                LogUtil.exception(e);
                            }
                        }

                        // Picker errors reach the page as {"status":"error","msg":...} through
                        // fCallback.
                        @Override
                        public void error(String msg) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("status", "error");
                                jsonObject.put("msg", msg);
                            } catch (JSONException e) {
                            }
                            callBackHtml(fCallback, jsonObject.toString());
                        }
                    });
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * Not exposed to JavaScript; the host calls it to stop every IMFileManager transfer, including
     * image downloads started by browseImages, and the latest proxy request.
     */
    public void close() {
        IMFileManager.getInstance(mContext).cancelAll();
        if (mRequestTask != null) {
            mRequestTask.cancel(true);
        }
    }

    /**
     * 打开新的处理页面
     *
     * @param json 入参：{
     *             　"type":"local/online", //打开的页面类型，local 本地页面 online　网络页面
     *             "url":[$app.customRootPath+"/html/index.html",
     *             "http://西门子掉电/百度首页"],
     *             //type为local那么就是本地地址，为online那么就是网络地址
     *             "backNative":"true"//是否返回原生　true，　false
     *             }
     */
    @JavascriptInterface
    public void toUrl(String json) {
        LogUtil.d("HTML5", "kndfunc.toUrl(" + json + ")");
        UserCollection.nativeEnable(mContext, "toUrl", "打开一个新的WebviewActivity");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.optString("type");
            String url = jsonObject.optString("url");
            String backNative = jsonObject.optString("backNative");
            //获取本地路径
            String relativePath = url.length() > 3 ? url.substring(3) : "";
            final String path = FilePathUtils.getDefaultUnzipFile() + relativePath;

            Intent intent = new Intent(mContext, WebViewActivity.class);
             // Urls starting with http, https or www, in any case, open as online pages;
             // backNative is passed only on this branch.
             if (url.toLowerCase().startsWith("http")
                    || url.toLowerCase().startsWith("https")
                    || url.toLowerCase().startsWith("www")) {

                intent.putExtra("toUrl", true);
                intent.putExtra("htmlPath", url);
                intent.putExtra("backNative", backNative);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            } else {
                 // A local path mentioning messageCenter first sends the refrsh_home_hide_image
                 // broadcast.
                 if(relativePath.contains("messageCenter")){
                     mContext.sendBroadcast(new Intent("refrsh_home_hide_image"));
                 }
                if ("local".equalsIgnoreCase(type) && !"null".equals(url)
                        && !"".equals(url) ) {
                    String htmlPath = "file://" + path;
                    if (!new File(url).exists()) {
                        intent.putExtra("toUrl", true);
                        intent.putExtra("htmlPath", htmlPath);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else {
                        intent.putExtra("toUrl", true);
                        intent.putExtra("htmlPath", htmlPath);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }

            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 应用下载
     *
     * @param json 入参：{
     *             　"appname":"xxxxxxxxx","url":"xxxxxxxxxxxxxxxxx","version":"1.2.3.4"
     *             }
     */
    @JavascriptInterface
    public void otaApp(String json) {
        LogUtil.d("HTML5", "kndfunc.otaApp(" + json + ")");
        UserCollection.nativeEnable(mContext, "otaApp", "应用下载");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String url = jsonObject.optString("url");
            String appname = jsonObject.optString("appname");
            String version = jsonObject.optString("version");
            String fileName = appname + "_" + version;
            KndDownLoadManager.getInstance().startNotiUpdateTask(mContext, url,fileName);
        } catch (Exception e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * JS调用JAVA弹出原生的AlertDialog提示框
     *
     * @param json 入参：{
     *             "title":"确认操作",　　// 提示标题
     *             "content":"确定删除?", // 提示内容
     *             "cancelLab":"取消", // 提示按钮文字
     *             "confirmLab":"确定", // 确定按钮文字
     *             "confirm":"KND.NativeCb.confirm",// 确定回调函数地址
     *             "cancel":"KND.NativeCb.cancel"// 取消回调函数地址
     *             }
     */
    @JavascriptInterface
    public void showAlert(String json) {
        LogUtil.d("HTML5", "kndfunc.showAlert(" + json + ")");
        UserCollection
                .nativeEnable(mContext, "showAlert", "弹出AlertDialog提示框");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String title = jsonObject.optString("title");
            String content = jsonObject.optString("content");
            String cancelLab = jsonObject.optString("cancelLab");
            String confirmLab = jsonObject.optString("confirmLab");
            final String confirm = jsonObject.optString("confirm");
            final String cancel = jsonObject.optString("cancel");
            // Each button calls its callback with an empty value, which callBackHtml turns into a
            // call with no arguments.
            Util.showDialog(mContext, title, content, confirmLab,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callBackHtml(confirm, "");
                        }
                    }, cancelLab, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callBackHtml(cancel, "");
                        }
                    }, 0);
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 图片集查看器方法
     *
     * @param json 入参：{
     *             　"curIndex":"2",//当前打开的是第几个图片
     *             "imgs":[//图片列表
     *             {
     *             "name":"720视频背景_207_853b.jpg",
     *             　"size":"207",
     *             "url":"http://192.168.1.30:8080/uploadWorks/360360530904221396/183904520044081153/720视频背景_207_853b.jpg"
     *             }
     *             ]
     *             }
     */
    @JavascriptInterface
    @SuppressLint("UseSparseArrays")
    public void browseImages(String json) {
        LogUtil.d("HTML5", "kndfunc.browseImages(" + json + ")");
        UserCollection.nativeEnable(mContext, "browseImages", "图片集查看器");
        final List<String> paths = new ArrayList<String>();
        final Map<String, Image> shaPaths = new HashMap<String, Image>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The page counts images from 1 while the viewer counts from 0, so "2" becomes index
            // 1; a missing curIndex gives -1.
            final int curIndex = jsonObject.optInt("curIndex") - 1;
            JSONArray imageArray = jsonObject.optJSONArray("imgs");
            JSONObject object;
            String url, name, size;
            // paths keeps one slot per image in page order; urls with "&sha=" get an empty
            // placeholder and an entry in shaPaths keyed by the slot index as text, to be filled
            // before the viewer opens.
            if (imageArray != null) {
                int len = imageArray.length();
                for (int i = 0; i < len; i++) {
                    object = imageArray.optJSONObject(i);
                    name = object.optString("name");
                    size = object.optString("size");
                    url = object.optString("url");
                    if(url != null && url.indexOf("&sha=") > 0) {
                        shaPaths.put(i + "",new Image(name,size,url));
                        paths.add("");
                    } else {
                        paths.add(url);
                    }
                }
            }

            // The viewer opens once, whenever the last pending entry is removed, whether that
            // happens in this loop through a cached hit or later in a download callback.
            if(shaPaths.size() > 0 ) {
                try {
                    // The loop walks a copy of the keys because entries are removed during
                    // iteration, which would break an iterator over the live key set.
                    for (final String cur : new ArrayList<String>(shaPaths.keySet())) {
                        final Image image = shaPaths.get(cur);
                        url = image.url;
                        // The sha is everything after "&sha=", e.g. "a?id=7&sha=ab12" gives
                        // "ab12"; here the download cache is keyed by this sha, unlike
                        // goDownload's url key.
                        String sha = url.substring(url.indexOf("&sha=") + 5, url.length());
                        String path = mIMFileDao.getDownloadInfo(sha,LoginUtil.userId);

                        if(!Util.isNull(path) && new File(path).exists()) {
                            paths.set(Integer.parseInt(cur),path);
                            shaPaths.remove(cur);
                            if(shaPaths.size() == 0) {
                                AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                            }
                        } else {

                            JSONObject file = new JSONObject();
                            file.put("status","1");
                            file.put("name",image.name);
                            file.put("size",image.size);
                            file.put("sha",sha);


                            // Each missing image is registered with IMFileManager and downloaded
                            // into the default file directory; close() cancels these.
                            final int id = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(), FilePathUtils.getDefaultFilePath());
                            IMFileManager.getInstance(mContext).download(id, url, new IMFileManager.FileTransCallback() {

                                @Override
                                public void onSucess(String info) {

                                    // The success text is used as the image's local path and fills
                                    // its slot.
                                    paths.set(Integer.parseInt(cur),info);
                                    shaPaths.remove(cur);
                                    if(shaPaths.size() == 0) {
                                        AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                                    }
                                }

                                @Override
                                public void onProgress(int pos) {

                                }

                                @Override
                                public void onFaild(String error) {

                                    // A failed image keeps an empty slot but is still removed from
                                    // the pending map, so one failure does not stop the viewer
                                    // from opening.
                                    paths.set(Integer.parseInt(cur),"");
                                    shaPaths.remove(cur);
                                    if(shaPaths.size() == 0) {
                                        AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    LogUtil.exception(e);
                }
            } else {
                AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }

    /**
     * Holds name, size and url for an image whose local copy still has to be found or downloaded.
     */
    class Image {


        String name = null;
        String size = null;
        String url = null;

        public Image(String name,String size,String url) {
            this.name = name;
            this.size = size;
            this.url = url;
        }


    }

    /**
     * 返回设备唯一标识
     */
    @JavascriptInterface
    public void getDevId(String json) {
        // Returns {"udid":...} from Util.getDevId; fCallback is read but not used, and a parse
        // error is only printed.
        try {
            JSONObject jsonObject = new JSONObject(json);
            String sCallback = jsonObject.optString("sCallback");
            String fCallback = jsonObject.optString("fCallback");
            JSONObject object = new JSONObject();
            object.put("udid",Util.getDevId(mContext));
            callBackHtml(sCallback, object.toString());
        } catch (JSONException e) {
           e.printStackTrace();
        }
    }

    /**
     * 批量获取图片，本地没有的先下载
     *
     * @param s
     */
    @JavascriptInterface
    public void getImagesDownload(String s) {
        JSONObject json = null;
        try {
            json = new JSONObject(s);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONObject resultJson = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONArray imgJsons = json.optJSONArray("images");        //images
        String sCallBack = json.optString("sCallback");          //  回调函数
        String fCallBack = json.optString("fCallback");          //失败回调函数
        // Each image is handled in order and its result appended, so the "list" array matches the
        // input order; entries are processed one after another because checkFileExists may wait
        // for a download.
        for(int i=0;imgJsons != null && i<imgJsons.length();i++){
            JSONObject perJson = imgJsons.optJSONObject(i);
                    DownFileEntity entity = new DownFileEntity();
                    entity.setFlag(perJson.optString("flag"));                     //flag标识；
                    entity.setUrl(perJson.optString("url"));                       //图片url;
                    entity.setName(perJson.optString("name"));                     //图片名＋文字类型;
            if(entity.getUrl() != null){
                if(!entity.getUrl().equals("")){
                    entity.getUrl().startsWith("http://");
                }
                        // May block this thread until the image is downloaded, so the single
                        // callback below fires only after every image is local.
                        JSONObject resultJson1 = checkFileExists(entity);          //查询本地是否有图片，没有则下载
                        arr.put(resultJson1);                                      // 返回图片地址 和图片是否是本地的json串
            }
         }
        try {
            resultJson.put("list", arr);
            // A JSONException while adding the list sends the partial result to fCallback instead.
            callBackHtml(sCallBack, resultJson.toString());
        } catch (JSONException e) {
            callBackHtml(fCallBack,resultJson.toString());
            e.printStackTrace();
        }
    }

    /**
     * 检查文件目录下是否有这个文件,如果有就 赋值 没有就下载
     * @param entity
     * @return
     */
    public JSONObject checkFileExists(DownFileEntity entity) {
        JSONObject json = new JSONObject();
        String dir = com.selvono.im.util.FilePathUtils.getIntance(mContext).getDefaultImageFilePath();
        File file = new File(dir,entity.getName());
        if (isInsideDir(new File(dir), file) && file.exists() && file.length()>0) {
            try {
                json.put("flag", entity.getFlag());
                json.put("name", entity.getName());
                json.put("filePath",file.getAbsolutePath());
                json.put("imgData","file://"+file.getAbsolutePath());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            json = startDownLoad(entity);
        }
        return json;
    }

    /**
     * 启动下载，等待下载完成后取回结果
     *
     * @param entity
     * @return
     */
    private JSONObject startDownLoad(DownFileEntity entity) {
        // Starts MyTask and blocks the calling thread on its latch until onPostExecute has stored
        // the result; if the wait is interrupted, whatever result exists at that moment, possibly
        // null, is returned.
        MyTask task = new MyTask();
        task.execute(entity,null,null);
        JSONObject json = null;
        try {
            task.latch.await();
             json = task.getJson();
        } catch (InterruptedException e) {
            e.printStackTrace();
             json = task.getJson();
        }
        return json;
    }

    /**
     * Single-use download task: doInBackground writes the image into the image directory, and
     * onPostExecute publishes the JSON record through json and the latch.
     */
    private class MyTask extends AsyncTask<DownFileEntity,Integer,String>{
       private DownFileEntity entity;
       private  File newFile ;
       private JSONObject json;
       /**
        * Count of one, released in onPostExecute after setJson, so a thread returning from await
        * sees the stored record.
        */
       private final CountDownLatch latch = new CountDownLatch(1);

       public JSONObject getJson(){
           return this.json;
       }

        public void setJson(JSONObject json){
            this.json = json;
        }

       @Override
       protected void onPreExecute(){

       }
        @Override
        protected String doInBackground(DownFileEntity... params) {
            // Only the first argument is used; execute passes two nulls after the entity.
            entity = params[0];
            InputStream inStream = null;
            FileOutputStream outputStream = null;
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(entity.getUrl());
            try {
                HttpResponse response = client.execute(get);
                 inStream  = response.getEntity().getContent();
                String dir = com.selvono.im.util.FilePathUtils.getIntance(mContext).getDefaultImageFilePath();
                 newFile = new File(dir,entity.getName());
                 // Names that would leave the image directory are refused; the response stream is
                 // closed and the IOException thrown is caught below, so the method still returns
                 // normally.
                 if (!isInsideDir(new File(dir), newFile)) {
                     if (inStream != null) {
                         inStream.close();
                     }
                     throw new IOException("Invalid file name: " + entity.getName());
                 }
                      // Any earlier file of that name is deleted and an empty one created before
                      // copying, so the result holds only this response.
                      newFile.delete();
                      newFile.createNewFile();
                if(null != inStream){
                    outputStream = new FileOutputStream(newFile);
                    // Copies the response in 1024-byte chunks; both streams are closed in the
                    // finally block, whether or not the copy finished.
                    byte[] buffer = new byte[1024];
                    int len =-1;
                    try {
                        while((len=inStream.read(buffer))!=-1){
                            outputStream.write(buffer, 0, len);
                        }
                        long d = newFile.length();
                        Log.d("Log",newFile.getAbsolutePath()+" : size-->"+d);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally{
                        try {
                            inStream.close();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is unused; onPostExecute builds its record from entity and newFile
            // instead.
            return null;
        }

        @Override
        protected void onProgressUpdate( Integer... progresses) {

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject();
                json.put("flag", entity.getFlag());
                json.put("name", entity.getName());
                json.put("filePath",newFile.getAbsolutePath());
                json.put("imgData","file://"+newFile.getAbsolutePath());
                setJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            latch.countDown();
        }
    }

    /**
     * 刷新个人工作台
     *
     * @param json 入参：{   "type":"serviceapply"//　空为工作台和首页刷新 ，
     *                serviceapply为服务刷新
     *             }
     */
    @JavascriptInterface
    public void refresh(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.optString("type");
            Intent intent = new Intent();
            // "serviceapply" refreshes the service screen; any other value, including empty, sends
            // the workspace and home refresh broadcast.
            if(type.equals("serviceapply")){
                intent.setAction(PubConstant.SERVICE_REFRESH_WORKSHOP);
                mContext.sendBroadcast(intent);
            }else{
                intent.setAction(PubConstant.REFRESH_WORKSHOP);
                mContext.sendBroadcast(intent);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * openApp 打开第三方应用程序
     * @param json
     */
    @JavascriptInterface
    public void openApp(String json){
        LogUtil.d("HTML5", "kndfunc.openApp(" + json + ")");
        UserCollection.nativeEnable(mContext, "openApp", "打开第三方应用");
        try{
            JSONObject jsonObject = new JSONObject(json);
            final String openPackage = jsonObject.optString("openPackage");
            String androidUrl = jsonObject.optString("androidUrl");
            // An empty package name ends with a toast; an installed package is launched directly;
            // otherwise a download url is required.
            if(openPackage.equals("")){
                ToastUtil.showToast(mContext, "该应用缺少必要的Android包名，请联系管理员解决");
            }else{
                if(Util.isAvilible(mContext, openPackage)){
                    Util.doStartApplicationWithPackageName(mContext,openPackage);

                }else{
                    if(androidUrl.equals("")){
                        ToastUtil.showToast(mContext,  "该应用缺少必要的下载路径，请联系管理员解决");
                    }else{
                        // The download path is forced to start with "/" and appended to the host
                        // stored in preferences, falling back to the built-in default host.
                        if(!androidUrl.startsWith("/")){
                            androidUrl = "/"+ androidUrl;
                        }
                        String host = PreferenceUtils.getInstance().getString("app_download_host_key", "http://mobile.appserver.example:17788/mxm");
                        final String url = host + androidUrl;
                        // The file name is the last path segment, e.g. "/apps/crm.apk" gives
                        // "crm.apk"; it is both the download name and the name checked for an
                        // earlier download.
                        final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.exit_prompt_title);
                        builder.setMessage("该功能未下载，是否确定下载？");
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // If that file already exists in the default file directory it is
                                // opened instead of downloaded again.
                                File f = new File(com.selvono.network.utils.FilePathUtils.getDefaultFilePath(mContext),fileName);
                                if(f.exists()){
                                    com.selvono.im.util.FilePathUtils.openFile(mContext, f);
                                }else{
                                    ToastUtil.showToast(mContext,"开始下载应用");
                                    KndDownLoadManager.getInstance().startNotiUpdateTask(mContext, url,fileName);
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.create().show();
                    }

                }

            }
        }catch (Exception e){
            LogUtil.exception(e);
            e.printStackTrace();
        }
    }
    /**播放视频
     *
     * @param json
     */
    @JavascriptInterface
    public void openVideo(String json){
        LogUtil.d("HTML5", "videofunc.openVideo(" + json + ")");
        UserCollection.nativeEnable(mContext, "openVideo", "播放视频--调用系统的");

        try {
            JSONObject jsonObject = new JSONObject(json);
            String videoPath = jsonObject.optString("videoPath");
            // videoPath goes straight to AccessInstance.openFile, with no check that it exists.
            AccessInstance.getInstance(mContext).openFile(videoPath);
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 设置常用功能
     * @param json
     *
     *json:{
     *fid:"",
     *sCallback:"",
     *fCallback:"",
     *operation：""//add/del
     * }
     *
     *
     */
    @JavascriptInterface
    public void setFavoriteFunction(String json){
        LogUtil.d("HTML5", "videofunc.openVideo(" + json + ")");
        UserCollection.nativeEnable(mContext, "", "常用功能");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String fid = jsonObject.optString("fid");
            String sCallback = jsonObject.optString("sCallback");
            String type = jsonObject.optString("type");
            String operation = jsonObject.optString("operation");
            // "workspace" and "serverApplication" each send their own broadcast with fid and
            // operation; sCallback then runs with no arguments right away, without waiting for
            // receivers. Any other type does nothing and makes no callback.
            if(type.equals("workspace")){
                Intent intent = new Intent();
                intent.putExtra("fid",fid);
                intent.putExtra("operation",operation);
                intent.setAction("common_work_funs");
                mContext.sendBroadcast(intent);
                callBackHtml(sCallback,"");
            }else if(type.equals("serverApplication")){
                Intent intent = new Intent();
                intent.putExtra("fid",fid);
                intent.putExtra("operation",operation);
                intent.setAction("common_service_funs");
                mContext.sendBroadcast(intent);
                callBackHtml(sCallback,"");
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 隐藏显示状态栏
     * @param json
     */
    @JavascriptInterface
    public void setTabBarStatus(String json){
        LogUtil.d("HTML5", "videofunc.openVideo(" + json + ")");

        UserCollection.nativeEnable(mContext, "openVideo", "状态栏");

        try {
            JSONObject jsonObject = new JSONObject(json);
            String key = jsonObject.optString("key");
            String status = jsonObject.optString("status");
            // Only "show" shows the bar; any other status, including empty, hides it.
            if(status.equals("show")){
                mContext.sendBroadcast(new Intent("show_status_bar"));
            }else{
                mContext.sendBroadcast(new Intent("hiden_status_bar"));
            }

        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 客服打开方法
     *
     * @param json
     */
    @JavascriptInterface
    public void openCustomService(String json){
        LogUtil.d("HTML5", "openService.openVideo(" + json + ")");
        UserCollection.nativeEnable(mContext, "openService", "打开客服");
        // The json argument is ignored; the customer service screen always opens.
        Intent intent = new Intent(mContext, CustomerServiceActivity.class);
        mContext.startActivity(intent);
    }
    /**
     *打开单个人的聊天
     */
    @JavascriptInterface
    public void openSingleChat(String json){
        LogUtil.d("HTML5", "openService.openSingleChat(" + json + ")");
        UserCollection.nativeEnable(mContext, "openService", "打开单个人的聊天");
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The page's "account" value becomes the chat's "id" extra with type 0, and CLEAR_TOP
            // reuses an existing chat activity lower in the stack.
            String userId = jsonObject.optString("account");
            Intent intent = new Intent(mContext, ChatActivity.class);
            intent.putExtra("id", userId);
            intent.putExtra("type", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 当聊天页面处于开启状态时，接收来消息刷新聊天的页面
     * @param json
     */
    @JavascriptInterface
    public void loadNewMsg(String json){
        UserCollection.nativeEnable(mContext, "openService", "打开单个人的聊天");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String sCallback = jsonObject.optString("sCallback");
            // The callback runs with no arguments only while PushMsgReceiver.isShow is true;
            // otherwise the page gets no answer.
            if(PushMsgReceiver.isShow){
                callBackHtml(sCallback,"");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Geocoding listener that carries the callback names from getCurrentCoordinate, so each search
     * answers the page that asked.
     */
    class KndGeocodeSearch implements GeocodeSearch.OnGeocodeSearchListener {
        public String sCallback;
        public String fCallback;

          KndGeocodeSearch(String sCallback,String fCallback) {
            this.sCallback = sCallback;
            this.fCallback = fCallback;
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rcode) {

            // Success needs rcode 0 and at least one address; only the first address is used, and
            // every other outcome sends {"status":"error"} to fCallback.
            if (rcode == 0 && result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {

                GeocodeAddress address = result.getGeocodeAddressList().get(0);

                // Takes the text before the first comma of the point's text form as latitude and
                // the next part as longitude.
                String[] loAndlat = address.getLatLonPoint().toString().split("\\,");
                String latitude = loAndlat[0];
                String longitude = loAndlat[1];
                String province = address.getProvince();
                String city = address.getCity();
                String district = address.getDistrict();
                try {
                    JSONObject object = new JSONObject();
                    object.put("latitude",latitude);
                    object.put("longitude",longitude);
                    object.put("province",province);
                    object.put("city",city);
                    object.put("district",district);
                    callBackHtml(sCallback, object.toString());
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }

            }else {
                try {
                    JSONObject object = new JSONObject();
                    object.put("status","error");
                    callBackHtml(fCallback, object.toString());
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }
            }
        }

        /**
         * Reverse geocoding is never requested here, so this callback is left empty.
         */
        @Override
        public void onRegeocodeSearched(RegeocodeResult arg0, int arg1) {

        }
    }

}
