/*
 * Bridges a Unity game running in this activity to a native SDK (PangSdk, with its LoginManager
 * and PurchaseManager), Firebase Dynamic Links and Facebook App Links. onCreate switches the SDK
 * to release mode, sets its language, starts asynchronous SDK initialization and inspects the
 * launch intent; onNewIntent repeats only the intent handling. The public methods take plain
 * strings or JSON, forward them to the SDK, and report results back through UnitySendMessage,
 * mostly to an object named __SingletonGlobal__ and, during startup, to StartUp. The isInitSdk and
 * isInitUnity flags hold back InitData until both SDK initialization and SetUnityInit have
 * happened. The static instance field is shared by getContext, AppName and CopyTextToClipboard.
 */
package com.belvavik.forceage.xrhy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import bolts.AppLinks;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.login.LoginManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    /**
     * handleIntent treats a direct intent URI as this kind of link only when both its scheme and
     * its host equal these constants, compared case-sensitively with equals.
     */
    private static final String ADJUST_HOST = "adjust.example";
    private static final String ADJUST_SCHEME = "starfieldadjust";
    private static final String DEEP_LINK_OPEN = "open";
    private static final String DEEP_LINK_LOGIN = "login";

    /**
     * Set in onCreate to the most recently created activity; getContext, AppName and
     * CopyTextToClipboard read it, so they depend on onCreate having run.
     */
    private static Context instance;
    /**
     * Reassigned on every CopyTextToClipboard call rather than fetched once.
     */
    public static ClipboardManager clipboard;//记录一下剪切板
    /**
     * Both flags only ever go from false to true: isInitUnity is set in SetUnityInit and isInitSdk
     * in the SDK's init completion callback.
     */
    boolean isInitUnity =false;
    boolean isInitSdk =false;
    private boolean isSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Release mode and language index 3 (zh_TW in setLanguage) are applied before init()
        // starts the asynchronous SDK initialization, and the launch intent is checked last.
        super.onCreate(savedInstanceState);
        instance = this;
        PangSdk.setReleaseMode(); // 리얼서버 사용시
        Log.v("Login","0000000000000");
        setLanguage("3");
        init();
        handleIntent(getIntent());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The SDK gets the first chance at every key event; when it consumes one, Unity is told
        // through KeyEventResult "1" and super.dispatchKeyEvent is skipped.
        if (PangSdk.dispatchKeyEvent(this, event, true)) {
             UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "KeyEventResult","1");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() still returns the original launch intent.
        handleIntent(intent);
    }

    /**
     * Three link sources are checked independently: Firebase and Facebook report asynchronously
     * through callbacks that can run after this method returns, while the intent's own data URI is
     * checked synchronously. Each source reduces its URI to the last path segment and compares it
     * with "open" and "login".
     */
    private void handleIntent(Intent intent) {
        // Firebase Dynamic Link 로 넘어온 경우
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // A null result means the intent carried no dynamic link, so nothing is
                        // done.
                        if (pendingDynamicLinkData == null) {
                            return;
                        }

                        Uri uri = pendingDynamicLinkData.getLink();
                        if (uri == null) {
                            return;
                        }

                        String lastPath = uri.getLastPathSegment();
                        if (DEEP_LINK_OPEN.equals(lastPath)) {
                            // 이곳에 푸시, 스토어 리뷰 열기 등의 액션을 수행하시면 됩니다.

                        }
                        else if (DEEP_LINK_LOGIN.equals(lastPath)) {
                        }
                    }
                });

        // Facebook 에서 App Link 로 넘어온 경우
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                Uri uri;
                // With no deferred data, the URI comes from the intent captured by the enclosing
                // call.
                if (appLinkData == null) {
                    // 즉시 딥링크된 경우 (일반적인 딥링크)
                    uri = AppLinks.getTargetUrlFromInboundIntent(MainActivity.this, intent);
                }
                else {
                    // 다이퍼드 딥링크된 경우
                    uri = appLinkData.getTargetUri();
                }

                if (uri == null) {
                    return;
                }

                String lastPath = uri.getLastPathSegment();
                if (DEEP_LINK_OPEN.equals(lastPath)) {

                }
                else if (DEEP_LINK_LOGIN.equals(lastPath)) {
                }
            }
        });

        // This check runs at once, before either callback above. An intent without data returns
        // here but does not cancel the callbacks already registered.
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        // Adjust 로 넘어온 경우
        if (ADJUST_SCHEME.equals(uri.getScheme()) && ADJUST_HOST.equals(uri.getHost())) {
            String lastPath = uri.getLastPathSegment();

            if (DEEP_LINK_OPEN.equals(lastPath)) {

            }
            else if (DEEP_LINK_LOGIN.equals(lastPath)) {
            }
        }
    }

    public void reportToInt(String name,int duration){
        // The bundle key is the event name itself, so reportToInt("stage", 42) sends event "stage"
        // with the bundle {stage: 42}.
        Bundle bundle = new Bundle();
        bundle.putInt(name,duration);
        PangSdk.getInstance().notifyEvent(name, bundle);
    }

    public void reportToString(String name,String content ){
        Bundle bundle = new Bundle();
        bundle.putString(name, content);
        PangSdk.getInstance().notifyEvent(name, bundle);
    }

    //侦测更新
    protected void DetectionUpdate()
    {
        // Only logs and tells the StartUp object to run InitGame with "1"; no query is made here.
        Log.v("MainActivity", "queryUpdate");
        UnityPlayer.UnitySendMessage("StartUp", "InitGame", "1");   

    }
     public void init(){
        // onCompleted sets isInitSdk and tries the InitData handshake. onError only logs, so after
        // a failed init InitData is never sent.
        PangSdk.getInstance().init(this, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                Log.v("Login","11111111111111");
                isInitSdk=true;
                InitEndSdk();
            }

            @Override
            public void onError(int code, String message) {
                Log.v("Login","2222222222222");
            }
        });
     }

     /**
      * This is the Unity half of the handshake, and whichever of the two halves arrives second
      * triggers InitData.
      */
     public void SetUnityInit(){
         Log.v("Login","SetUnityInit");
         isInitUnity=true;
         InitEndSdk();
     }

     void InitEndSdk(){
        // InitData is sent once both the SDK init and SetUnityInit have happened, in either order.
        Log.v("Login", isInitSdk+"====InitEndSdk===="+isInitUnity);
        // Neither flag is ever cleared, so each further call after both are true sends InitData
        // again.
        if (isInitSdk && isInitUnity) {
            UnityPlayer.UnitySendMessage("StartUp", "InitData", "1");
        }
     }

     public void login(){
        Log.v("Login","6666666666666666666");
        // The callback is set before login(this, 3) starts. Success sends the user id, logout
        // sends "0", and an error sends its numeric code as a string.
        LoginManager.getInstance().setLoginStateCallback(new LoginManager.LoginStateCallback() {
            @Override
            public void onLogin(String id) {
                Log.v("Login","3333333333333333333");
                Log.v("Login",id);
                UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "LoginSuecessResult", id);
            }

            @Override
            public void onLogout() {
                Log.v("Login","4444444444444444444");
                UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "LogOutResult", "0");
            }

            @Override
            public void onError(int code, String message) {
                Log.v("Login","5555555555555555555");
                UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "LoginFaildResult", code+"");
            }
        });
        LoginManager.getInstance().login(this, 3);
     }

    public void switchLogin(){
        // The logout result reaches Unity only through the onLogout callback that login()
        // registers, so Unity hears of it only if login() was called earlier.
        this.isSwitch=true;
        logout();
    }

     public void logout(){
        LoginManager.getInstance().logout(this);
     }

     public void withdraw(){
         Log.v("Login","withdraw");
         // Neither callback forwards anything to Unity; onWithdraw returns false and onError does
         // nothing.
         LoginManager.getInstance().withdraw(this, new LoginManager.OnWithdrawCallback() {
             @Override
             public boolean onWithdraw() {
                return false;
             }

             @Override
             public void onError(int code, String message) {

             }
         });
     }
      public void CustomerService(){
          Log.v("Login","CustomerService");
          // Opens the SDK's customer service screen and reports nothing back.
          PangSdk.getInstance().showCustomerServiceCenter(this);
      }

      // 네이버카페 오픈
    public void showNaverCafe() {
        Log.v("Login","showNaverCafe");
        PangSdk.getInstance().showNaverCafe(this);
    }
    // 네이버카페 히든
    public void hideNaverCafe() {
        Log.v("Login","hideNaverCafe");
        PangSdk.getInstance().hideNaverCafe(this);
    }

    // 게임 등급 설정
    public void showGameRatingDialog() {
        Log.v("Login","showGameRatingDialog");
        PangSdk.getInstance().showGameRatingDialog(this);
    }


    public void PayClick(String json){
        Log.v("datoutou",json);
        try
        {
            // Missing keys fall back to 0 or "" through the opt getters. Only productID, price,
            // serverID, productName, roleID, extension and serverName reach the purchase call.
            JSONObject jsonObject= new JSONObject(json);
            int coinNum = jsonObject.optInt("coinNum");
            int ratio = jsonObject.optInt("ratio");
            String productId = jsonObject.optString("productID");
            String productName = jsonObject.optString("productName");
            String productDesc = jsonObject.optString("productDesc");
            int price = jsonObject.optInt("price");
            int buyNum = jsonObject.optInt("buyNum");
            String roleId = jsonObject.optString("roleID");
            String roleName = jsonObject.optString("roleName");
            int roleLevel = jsonObject.optInt("roleLevel");
            String serverId = jsonObject.optString("serverID");
            String serverName = jsonObject.optString("serverName");
            String vip = jsonObject.optString("vip");
            String payNotifyUrl = jsonObject.optString("payNotifyUrl");
            String extension = jsonObject.optString("extension");
            String orderID = jsonObject.optString("orderID");
            Log.v("PayClick",  "00000000000000000000000");
            // The payload joins fields with underscores: price 1200, serverID "7", productName
            // "Gem", roleID "r1" and extension "x" give "1200_7_Gem_r1_x".
            PurchaseManager.getInstance().purchase(this, productId, price+"_"+serverId+"_"+productName+"_"+roleId+"_"+extension, serverName, new BillingCallback<BillingCallback.PurchaseResult>() {
            @Override
                public void onResult(BillingCallback.PurchaseResult purchaseResult) {
                    // On success the raw purchase result string goes to HGPayResult; on failure
                    // only the numeric response code goes to PayResult, and the message is logged.
                    if(purchaseResult.isSuccess()){

                        String pay = purchaseResult.getPurchaseResult();
                        Log.v("PayClick",  pay);
                        UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "HGPayResult", pay);
                    }else{
                        int code = purchaseResult.getResponse();
                        String msg = purchaseResult.getMessage();
                        Log.v("PayClick",  code +"====================="+msg);
                        UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "PayResult", code+"");
                    }
                }
            });
        }catch (Exception e){
            // Malformed JSON ends here with a stack trace; no purchase starts and Unity receives
            // nothing.
            e.printStackTrace();
        }
    }
    public void PayConsume(String productID,String purchasePayload){
        // The receipt holds a single entry keyed by productID. The outcome is only logged, and
        // because there is no else, the "isok" line is logged after a failure too.
        ConsumableReceipt consumableReceipt = new ConsumableReceipt();
        consumableReceipt.put(productID, purchasePayload);
        Log.v("PayClick",  "======PayConsume===============");
        PurchaseManager.getInstance().consume(this, consumableReceipt, new BillingCallback<BillingCallback.ConsumeResult>() {
            @Override
            public void onResult(BillingCallback.ConsumeResult result) {
                if(result.isFailed()){
                    Log.v("PayClick",  "======PayConsume===isFailed============");

                }
                Log.v("PayClick",  "======PayConsume===isok============");
            }
        });
    }
    public void queryConsumable(){
        // Unity receives HGPayConsumableResult only when the query succeeds with non-null data; a
        // failure or null data is only logged.
        PurchaseManager.getInstance().queryConsumable(this, new BillingCallback<BillingCallback.QueryResult>() {
            @Override
            public void onResult(BillingCallback.QueryResult result) {
                if(result.isSuccess()){
                    String dat = result.getQueryResult();
                    if(dat==null)return;
                    Log.v("PayClick",  dat);
                    UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "HGPayConsumableResult", dat);
                }else{
                    Log.v("PayClick",  "============PayClick 111111111===========");
                }
            }
        });
    }

    public void SetData(String json)
    {
        Log.v("enterGame",json);
        try
        {
            // dataType picks the notification: 3 enters a channel, 2 reports a rename, 4 a
            // level-up and 5 leaving the channel. Any other value, including 0 when the key is
            // missing, does nothing.
            JSONObject jsonObject= new JSONObject(json);
            String userID =  jsonObject.optString("userID");// 账号平台用户唯一 ID
            String roleID = jsonObject.optString("roleID");// 角色 ID
            String roleName = jsonObject.optString("roleName");// 角色名字
            String roleLevel = jsonObject.optString("roleLevel");// 角色等级
            long roleCTime = jsonObject.optLong("roleCTime");// 角色创建时间戳
            String payLevel = jsonObject.optString("payLevel");
            int serverID =  jsonObject.optInt("serverID");// 角色所在的服务器 ID (必须是数字)
            String serverName = jsonObject.optString("serverName");// 角色所在的服务器名字
            String userName = jsonObject.optString("userName");//  账号平台用户名字
            String extension = jsonObject.optString("extension");
            int dataType = jsonObject.optInt("dataType");

            if (dataType == 3) { //进入游戏
                // serverID 12 and serverName "Alpha" give the channel name "S12.Alpha".
                PangSdk.getInstance().enterChannel("S" + serverID+"."+serverName);

            }else if (dataType == 2) { // 角色名更改
                PangSdk.getInstance().notifyChangedCharacterName(serverName,roleName);

            }else if (dataType == 4) {// 角色升级
                // roleLevel is read as a string, so "" or "12a" throws NumberFormatException,
                // which the catch below takes, and no level-up is sent.
                int v_level = Integer.parseInt(roleLevel);
                PangSdk.getInstance().notifyLevelUp(v_level);

            }else if(dataType == 5){// 角色离开游戏频道
                PangSdk.getInstance().leaveChannel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key is handled entirely by the SDK's
        // finish dialog.
        PangSdk.getInstance().showGameFinishDialog(this, new PangSdk.OnGameFinishDialogListener() {
            @Override
            public boolean onFinish() {
                return false;
            }
        });
    }

     public void exit() {
        // System.exit(0) runs as soon as the dialog request returns, without waiting for its
        // listener.
        onBackPressed();
        System.exit(0);
    }
    // 获取Context
    public static Context getContext() {
        return instance;
    }

    /**
     * 稳定、可靠获取App名称
     */
    public static synchronized String getAppName(Context context) {
        // Prefixing "" turns the label CharSequence into a String. Any exception, such as an
        // unknown package, is printed and null is returned.
        try {
            PackageManager packageManager = context.getPackageManager();
            String appName = "" + packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)
                    .loadLabel(context.getPackageManager());
            Log.d("稳定、可靠获取App名称", appName);
            return appName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String AppName(){
        // Goes through the static instance, so it reads from the most recently created activity.
        return getAppName(getContext());
    }

    public void getMeta(String name){
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = null;
        String value=null;
        try {
            // After a NameNotFoundException, ResultMeta is still sent, with value null.
            appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // value stays null when the key is absent, and that null is what Unity receives in
            // ResultMeta.
            String metaValue = bundle.getString(name);
            if (null != metaValue) {
               value=metaValue;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "ResultMeta", value);
    }

     public void getUniquePsuedoID() {
    }

    //拷贝内容到剪切板
    public void CopyTextToClipboard(String strInfo)throws Exception
    {
        // A looper is prepared only when the calling thread lacks one; a thread that already has
        // one is left as it is.
        if(Looper.myLooper()==null){Looper.prepare();}
        // The clipboard is fetched through the static instance rather than this activity.
        clipboard = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);  //获取系统剪贴板
        ClipData clipData = ClipData.newPlainText("data", strInfo);  //复制到剪贴板
        clipboard.setPrimaryClip(clipData);
    }

     public void setLanguage(String index) {
        // Indexes "0" to "4" map to SDK language codes; any other string leaves the language
        // unchanged, and a null index throws NullPointerException at equals.
        if (index.equals("0")) {
            PangSdk.getInstance().setLanguage("en");
        } else if (index.equals("1")) {
            PangSdk.getInstance().setLanguage("ko");
        } else if (index.equals("2")) {
           PangSdk.getInstance().setLanguage("zh_CN");
        } else if (index.equals("3")) {
            PangSdk.getInstance().setLanguage("zh_TW");
        } else if (index.equals("4")) {
            PangSdk.getInstance().setLanguage("th");
        }
     }

     //推送开关接口
     public void UpdatePushFlags(boolean day, boolean night) {
         // Unity receives "0" in ResultPush on success and "1" on failure; the error code and
         // message are dropped.
         PangSdk.getInstance().updatePushFlags(day, night, new PangSdk.OnUpdatePushFlagListener() {
             @Override
             public void onSuccess() {
                 // 推送 업데이트 완료 시 응답 수신
                 UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "ResultPush", "0");
             }

             @Override
             public void onError(int errorCode, String errorMsg) {
                 // 推送 업데이트 실패
                 UnityPlayer.UnitySendMessage("__SingletonGlobal__",  "ResultPush", "1");
             }
         });
      }

    public String ChannelId() {
        // Returns a fixed string literal on every call.
        return "hanguoanzhuo";
    }



}
