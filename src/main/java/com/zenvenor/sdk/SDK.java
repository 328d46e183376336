/*
 * Bridges the game engine to Tencent YSDK on Android, covering lifecycle forwarding, QQ or WeChat
 * login, recharge and exit. androidOnCreate must run first, because it fills mContext and sp, and
 * every later method casts mContext to Activity or reads sp. Login runs SDK_Login, then
 * Login_Show, then Do_Login, and ends in tryLogin either directly or through the OnLoginNotify
 * callback; tryLogin stores the tokens in static fields. SDK_ChargeCoin's pay callback then reads
 * those fields in notify_background and reports the result through sendPayInfo, and both read the
 * charge values back from AFSDK's key store.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.zenvenor.library.MobileInfo;
import com.ledi.util.Operateed;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qt.ld.LediDialogd;
import com.tencent.tmgp.lmdgwszz.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SDK {
	
	/**
	 * Taken from AFSDK in androidOnCreate and cast to Activity by nearly every method, so it must
	 * be an Activity and stays null until androidOnCreate has run.
	 */
	static Context mContext = null;
	
	/**
	 * Sent as coinNum in the CHECK_MONEY request; no code here assigns it, so requests carry 0
	 * unless it is set elsewhere.
	 */
	private static int _lastCoinNum = 0;
	/**
	 * Selects the YSDK platform for the user center and the platform and openkey parameters in
	 * notify_background; while it is None, both are skipped.
	 */
	private static LoginType _loginPlatform = LoginType.None;

	/**
	 * Stores the "user_type" key, which Login_Show reads to decide between the account dialog and
	 * a direct login.
	 */
	private static SharedPreferences sp=null;
	private static String user_type="";
	
	/**
	 * Set to true only when AFSDK.getJurisdiction() allowed sendMachineCode to run.
	 */
	public static boolean isGetJurisdiction = false;
	
	/**
	 * Created in Do_Login and dismissed by tryLogin or by any non-zero login flag; it is null
	 * until the first Do_Login, which is why every dismiss first checks for null.
	 */
	private static ProgressDialog progress = null;
    private static ProgressDialog progressRecharge = null;
	
	public static enum LoginType {
		QQ,
		WEIXIN,
		None,
	}
	
	public static final int REFRESH_COIN = 1006;
	
	/**
	 * Bound to the main looper, so doRefreshCoin runs on the UI thread whichever thread posts a
	 * message with what == REFRESH_COIN.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()){  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case REFRESH_COIN:
            	doRefreshCoin();
        		break;
			default:
				break;
            }
        }  
    };  
	
	/**
	 * Sends the stored YSDK tokens together with the server, uid and role name from AFSDK to
	 * Client_Url as a CHECK_MONEY request, and shows the server's msg as a toast only when status
	 * is 1.
	 */
	private static void doRefreshCoin() {
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		String uid = AFSDK.getInstance().getValue("Game_Used_Uid");
		String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
		String url = AFSDK.getInstance().getValue("Client_Url");
		
		RequestParams params = new RequestParams();
		params.put("operation", "CHECK_MONEY");
		params.put("openid", _openId);
		params.put("pay_token", _pay_token);
		params.put("pf", _pf);
		params.put("pfkey", _pfKey);
		params.put("access_token", _access_token);
		params.put("zoneId", zoneId);
		params.put("paytouser", uid);
		params.put("chrname", roleName);
		params.put("coinNum", String.valueOf(_lastCoinNum));
		HttpUtil.get(url, params, new JsonHttpResponseHandler() {
			@Override  
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				try {
					int status = response.getInt("status");
					// Any other status is ignored; a missing key throws and only prints a stack
					// trace.
					if (status == 1) {
						String msg = response.getString("msg");
						AFSDK.getInstance().ToastMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.d("Cocos2dx", "!!! doRefreshCoin onFailure response = " + errorResponse);
			}
		});
	}

	/**
	 * Connects the app to the SDKs once per start: it starts the channel lookup on a worker
	 * thread, opens the preferences, starts YSDK, registers the lifecycle forwarders and installs
	 * the login listener.
	 */
	public static void androidOnCreate() {
		Log.d("Cocos2dx", "!!! androidOnCreate");
		mContext = AFSDK.getInstance().getContext();

		 new Thread(new Runnable() {
		        public void run() {
		         //耗时操作
		        	Operateed.getChannelInfo(mContext);
		       }
		 }).start();
		 
		 //添加44755渠道
		 init44755Sdk();
			//添加机器码
		 sendMachineCode();
	
		 //保存登录类型
	     sp = mContext.getSharedPreferences("saveUser", Context.MODE_PRIVATE);
	     
        // Must come before the listeners below and before any other YSDKApi call in this class,
        // since they all depend on YSDK having been given the Activity.
        YSDKApi.onCreate((Activity)mContext);
        
	    // Registers the methods below with AFSDK, each under a function key, by their exact method
	    // names; renaming one of those methods without changing the string here would break the
	    // pairing.
	    AFSDK.getInstance().registerFunction("Fun_Android_On_Resume", "onResume");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Pause", "onPause");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Stop", "onStop");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "onDestroy");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Restart", "onRestart");
		AFSDK.getInstance().registerFunction("Fun_Android_On_New_Intent", "onNewIntent");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Activity_Result", "onActivityResult");
		
		AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
		
        //创建监听事件
        YSDKApi.setUserListener(new UserListener() {
        	
        	
			//请求WX好友关系链的监听回调
			@Override
			public void OnRelationNotify(UserRelationRet arg0) {
				
			}
			
			//请求唤醒第三方app（微信/手Q）的监听回调
			@Override
			public void OnWakeupNotify(WakeupRet arg0) {
				
			}
			
			@Override
			public void OnLoginNotify(UserLoginRet ret) {
				// Flag 0 completes the login through tryLogin. Every other flag, known or not,
				// closes the progress dialog so the player is not left waiting, and the known
				// flags also show their message first.
				switch (ret.flag) {
	            case 0:
	            	//登录成功
	            	System.out.println("!!! OnLoginNotify tryLogin");
	            	 tryLogin(ret);
	                 break;
	            case 1001:
				AFSDK.getInstance().ToastMessage("用户取消授权，请重试");
				// progress is created only in Do_Login; a login notification that arrives without a
				// prior Do_Login on this run finds it still null and has no dialog to close.
				if (progress != null) progress.dismiss();
				break;
	            case 1002:
	            	AFSDK.getInstance().ToastMessage("QQ登陆失败");
	            	if (progress != null) progress.dismiss();
	                break;
	            case 1004:
	            	AFSDK.getInstance().ToastMessage("QQ未安装");
	            	if (progress != null) progress.dismiss();
					break;
	            case 1005:
	            	AFSDK.getInstance().ToastMessage("手机QQ版本太低，请升级后重试");
	            	if (progress != null) progress.dismiss();
					break;
	            case 2000:
	            	AFSDK.getInstance().ToastMessage("微信未安装");
	            	if (progress != null) progress.dismiss();
					break;
	            case 2001:
	            	AFSDK.getInstance().ToastMessage("手机微信版本太低，请升级后重试");
	            	if (progress != null) progress.dismiss();
					break;
	            case 2002:
	            	AFSDK.getInstance().ToastMessage("用户取消授权，请重试");
	            	if (progress != null) progress.dismiss();
					break;
	            case 2003:
	            	AFSDK.getInstance().ToastMessage("用户拒绝了授权，请重试");
	            	if (progress != null) progress.dismiss();
					break;
	            case 2004:
	            	AFSDK.getInstance().ToastMessage("微信登陆失败");
	            	if (progress != null) progress.dismiss();
					break;
	            case 3100:
	            	AFSDK.getInstance().ToastMessage("您尚未登录或者之前的登录已过期，请重试");
	            	if (progress != null) progress.dismiss();
	                break;
	            case 3101:
	            	AFSDK.getInstance().ToastMessage("您的账号没有进行实名认证，请实名认证后重试");
	            	if (progress != null) progress.dismiss();
	                break;
	            default:
	            	if (progress != null) progress.dismiss();
	                break;
	            }
			}
			
		});
        // Both callbacks return null, so crash reports carry no extra data from this class.
        YSDKApi.setBuglyListener(new BuglyListener() {
		
			@Override
			public byte[] OnCrashExtDataNotify() {
				return null;
			}
			
			@Override
			public String OnCrashExtMessageNotify() {
				return null;
			}
		});
	}

	/**
	 * These forwarders pass each Activity event on to YSDK, using the same mContext Activity that
	 * androidOnCreate gave it.
	 */
	public static void onResume() {
		YSDKApi.onResume((Activity)mContext);
	}

	public static void onPause() {
		YSDKApi.onPause((Activity)mContext);
	}

	public static void onStop() {
		YSDKApi.onStop((Activity)mContext);
	}

	public static void onDestroy() {
		YSDKApi.onDestroy((Activity)mContext);
	}

	public static void onRestart() {
		YSDKApi.onRestart((Activity)mContext);
	}

	public static void onNewIntent(Intent intent) {
		YSDKApi.handleIntent(intent);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		YSDKApi.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Registers the engine-facing entry points by method name; it needs no context, so it can run
	 * before androidOnCreate.
	 */
	public static void globalInit() {
		Log.d("Cocos2dx", "!!! globalInit");
		
		AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
		AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
		AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
		AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
		AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
		AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
		AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
		AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_OnEnterGame");
	
	}
	
	//挂载Cocos引擎调用接口

	public static void SDK_Init() {
		// 通知初始化完成
		AFSDK.getInstance().sendEmptyMessage(1000);
	}

	//乐狄平台初始化
	public static void init44755Sdk(){
		 // Reads the game and channel ids from AFSDK's key store and passes them with the Activity
		 // to LediDialogd.quick.
		 String gameid = AFSDK.getInstance().getValue("Game_ID");
		 String qid = AFSDK.getInstance().getValue("Channel_ID");
		 LediDialogd.quick((Activity)mContext,gameid,qid);
	}
	
	//添加机器码
	public static void sendMachineCode(){
		// The machine code is sent only when AFSDK.getJurisdiction() returns true.
		if(AFSDK.getJurisdiction()){
			isGetJurisdiction = true;
			MobileInfo.sendMachineCode();
		}
	}
	
	/**
	 * Filled by tryLogin and read by doRefreshCoin and notify_background; until a login succeeds
	 * they are null.
	 */
	private static String _pay_token;
	private static String _access_token;
	private static String _openId;
	private static String _pf;
	private static String _pfKey;
	private static int _platform;
	private static int _flag;
	private static String _msg;
	
	/**
	 * Clears loginDialogShown before Login_Show, so a tryLogin that follows a direct login does
	 * not dismiss a dialog left over from an earlier call.
	 */
	public static void SDK_Login() {
		
		System.out.println("!!! SDK_Login()");
		//登录成功后是否需要关闭账号页面
		loginDialogShown = false;
		Login_Show();
	}
	
	
	/**
	 * Reports the IMEI through AFSDK, then forwards the current role and server values to
	 * Operateed.
	 */
	public static void SDK_OnEnterGame() {
		AFSDK.getInstance().sendImei();
		sendRoleInfo();
	}
	
	public static void SDK_OnRoleLevelUp() {
		
	}
	
	public static void SDK_CheckSession() {
		// The session is valid while YSDK holds a login record.
		UserLoginRet ret = new UserLoginRet();
		YSDKApi.getLoginRecord(ret);
		// The result is sent to AFSDK as message 1006 when the record's ret is 0 and as 1007
		// otherwise.
		if (ret.ret == 0) {
			AFSDK.getInstance().sendEmptyMessage(1006);
		} else {
			AFSDK.getInstance().sendEmptyMessage(1007);
		}
	}
	
	
	public static void SDK_ChargeCoin() {
		
		
		//分区固定为1
		String zoneId="1";
		
		//读取SDK传来的钱
		 String saveValue = AFSDK.getInstance().getValue("Game_Charge_Money");
		// Game_Charge_Money must hold a plain integer string, since a value such as "6.0" or an
		// empty one makes parseInt throw NumberFormatException before any payment starts.
		int charge_money = Integer.parseInt(saveValue);
		
		//读取商品汇率，根据汇率算出玩家游戏币
		float rate = Float.parseFloat(AFSDK.getInstance().getValue("Rate"));
		// The product is cut toward zero, so a charge of 6 at rate 10 gives 60, while a charge of
		// 3 at rate 0.5 gives 1.5, which becomes 1.
		int game_money = (int) (charge_money * rate);
		
		// 是否可以支付其他游戏币 不可以支付其他游戏币
		boolean isCanChange = false;
		// 传入应用宝物品图片
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.diamond);
		// The drawable is PNG-encoded into a byte array for YSDK's recharge screen; PNG is
		// lossless, so the quality argument of 100 has no effect.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] appResData = baos.toByteArray();	
		String ysdkExt = "ysdkExt";
		
		// The amount is passed as the coin count (game_money as text), not the charge money, and
		// the zone is the fixed "1" and not Game_Server_Id.
		YSDKApi.recharge(zoneId,String.format("%s", game_money), isCanChange, appResData, ysdkExt, new PayListener() {

			@Override
			public void OnPayNotify(PayRet ret) {
				// When ret is 0, payState decides the outcome; both -1 and 0 hand the order to
				// notify_background for server confirmation, but only state 0 also reports success
				// to Operateed.
				if(ret.ret == 0) {
					switch(ret.payState) {
					case -1://支付过程未知，交给后台确认
        				progressRecharge = ProgressDialog.show(mContext, "", "请稍后...", true, true);
        				notify_background();
        				break;

        			case 0://支付成功，结果交给后台确认后才发放游戏币
        				System.out.println("!!! 用户支付成功，支付金额" + ret.realSaveNum + ";使用渠道："
						 	   + ret.payChannel + ";发货状态：" + ret.provideState + ";业务类型："
						 	   + ret.extendInfo+";建议查询余额：" + ret.toString());
        				// This field is replaced on each payment; notify_background dismisses
        				// whichever dialog it holds when its response arrives, so overlapping
        				// payments can leave an earlier dialog on screen.
        				progressRecharge = ProgressDialog.show(mContext, "", "请稍后...", true, true);
        				notify_background();
        				
        				sendPayInfo("success");
        				break;
        			
        			case 1://用户取消支付
        				sendPayInfo("fail");
        				AFSDK.getInstance().ToastMessage("用户取消支付");
        				break;
        				
        			case 2://支付异常
        				AFSDK.getInstance().ToastMessage("支付异常");
        				sendPayInfo("fail");
        				break;
        				
        			default:
        				break;
        			
					}
				}
				else {
					// When ret is non-zero, flag selects the message, and every branch, including
					// an unknown flag, reports "fail".
					switch(ret.flag) {
					case 3100:
	            			AFSDK.getInstance().ToastMessage("登陆态过期，请重新登陆");
	            			sendPayInfo("fail");
	            			break;

	            		case 4001:
	            			sendPayInfo("fail");
	            			AFSDK.getInstance().ToastMessage("用户取消支付");
	            			break;
	            			
	            		case 4002:
	            			AFSDK.getInstance().ToastMessage("支付失败，参数错误");
	            			sendPayInfo("fail");
	            			break;
	            			
	            		default:
	            			AFSDK.getInstance().ToastMessage("支付异常");
	            			sendPayInfo("fail");
	            			break;
					}
				}
				
			}

		});
	}
	
	public static void SDK_SwitchAccount() {
		// Resets the saved type to "None" and logs YSDK out before calling SDK_Login, so
		// Login_Show shows the account dialog again and does not log straight back in. sp must
		// already be set by androidOnCreate.
		SharedPreferences.Editor editor = sp.edit();

		// 存放数据
		editor.putString("user_type","None");
		editor.commit();
		
		_loginPlatform = LoginType.None;
		YSDKApi.logout();
		SDK_Login();
	}
	
	
	public static void SDK_EnterUserCenter() {
		
		// While the platform is None, nothing is queried.
		if(_loginPlatform == LoginType.QQ) {
			YSDKApi.queryUserInfo(ePlatform.QQ);
		}
		else if(_loginPlatform == LoginType.WEIXIN) {
			YSDKApi.queryUserInfo(ePlatform.WX);
		}
		
	}
	
	
	public static void SDK_QuitDialog() {
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built inside runOnUiThread because the engine may call this from another thread,
				// and dialogs must be created on the UI thread.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("退出");
                builder.setMessage("是否退出游戏？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	((Activity)mContext).finish();
                    	System.exit(0);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                // Tapping outside does not close it, so the dialog closes only through its buttons
                // or the back key.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
			}
		});
	}
	
	/**
	 * 登录账号页面
	 */
	private static AlertDialog loginDialog = null;
	private static boolean loginDialogShown = false;
	/**
	 * 保存登录结果并通知游戏
	 * @param ret
	 */
	public static void  tryLogin(UserLoginRet ret) {
		
		System.out.println("!!!　tryLogin(UserLoginRet ret)");
		// _platform holds getLoginRecord's return value, and the fields below are read from ret
		// after that call has filled it.
		_platform = YSDKApi.getLoginRecord(ret);
		_pay_token = ret.getPayToken();
		_access_token = ret.getAccessToken();
		_openId = ret.open_id;
		_pf = ret.pf;
		_pfKey = ret.pf_key;
		_flag = ret.flag;
		_msg = ret.msg;
	
		// The login is reported to Operateed before the game is told, then the openid is stored as
		// "Game_Sdk_Uid", which notify_background later reads for identityId.
		Operateed.dologin((Activity) mContext, _openId, "");
		
		AFSDK.getInstance().setValue("Game_Sdk_Uid", _openId);
		AFSDK.getInstance().sendEmptyMessage(1002);
		// loginDialogShown is true only when Login_Show opened the account dialog; loginDialog is
		// dismissed only in that case, and SDK_Login resets loginDialogShown to false on every entry.
		if (loginDialogShown)
			loginDialog.dismiss();
		
		System.out.println("_platform=" + _platform +
					 " _openId="+_openId +
					 " _pf="+_pf +
					 " _pfKey"+_pfKey +
					 " _flag="+_flag +
					 " _msg"+_msg);
		
		if (progress != null) progress.dismiss();
		
	}

	public static void Login_Show() {
		
		SharedPreferences.Editor editor = sp.edit();
		  // "" (first run) or "None" (after a switch) opens the account dialog; "QQ" and "WEIXIN"
		  // log in directly; any other stored value does nothing.
		  user_type = sp.getString("user_type", "");
		  System.out.println("!!! user_type=" + user_type);
		  if (user_type.equals("None") || user_type.equals("")) {
				

			    loginDialog = new AlertDialog.Builder(mContext).create();
				loginDialog.setCanceledOnTouchOutside(false);
				loginDialog.show();
				loginDialogShown = true;
				

				Window window = loginDialog.getWindow();

				// 关键两句
				window.setContentView(R.layout.login_dialog);
				Button btn_qq = window.findViewById(R.id.btn_qq);
				btn_qq.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 保存登录类型
						editor.putString("user_type", "QQ");
						editor.commit();
						
						_loginPlatform = LoginType.QQ;
						Do_Login(_loginPlatform);
					}
				});
				Button btn_wx = window.findViewById(R.id.btn_wx);
				btn_wx.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						// 保存登录类型
						editor.putString("user_type", "WEIXIN");
						editor.commit();
						_loginPlatform = LoginType.WEIXIN;
						
						Do_Login(_loginPlatform);
					}
				});

			}
		  else if (user_type.equals("QQ")) {
				
			  // Reuses the saved choice without showing the dialog, so loginDialogShown stays
			  // false and tryLogin leaves loginDialog alone.
			  _loginPlatform = LoginType.QQ;
				Do_Login(_loginPlatform);
				
			}else if (user_type.equals("WEIXIN")) {
				_loginPlatform = LoginType.WEIXIN;
				Do_Login(_loginPlatform);
			}
	}
	
	public static void Do_Login(LoginType platform) {
		
		// Shown before the record check, because either branch ends in tryLogin or OnLoginNotify,
		// and each of those dismisses it.
		progress = ProgressDialog.show(mContext, "", "请稍后...", true, true);
		
		if(platform == LoginType.QQ){
			UserLoginRet ret = new UserLoginRet();
			YSDKApi.getLoginRecord(ret);
			
			// 已有QQ登录记录时直接使用
			if(ret.ret == 0 && ret.platform == 1){
				// A YSDK record counts for QQ only when ret is 0 and platform is 1; otherwise a
				// fresh YSDK login is started and its result arrives in OnLoginNotify.
				System.out.println("!!!　QQ_Login tryLogin");
				tryLogin(ret);
			}else{
				System.out.println("!!!　 ePlatform.QQ");
				YSDKApi.login(ePlatform.QQ);
			}
		}else{	
			UserLoginRet ret = new UserLoginRet();
			YSDKApi.getLoginRecord(ret);
			// 已有微信登录记录时直接使用
			if(ret.ret == 0 && ret.platform == 2){
				// The WeChat branch is the same as the QQ one but expects platform 2, so a saved
				// QQ record never short-circuits a WeChat login.
				System.out.println("!!!　 WX_Login tryLogin");
				tryLogin(ret);
			}else{
				Log.d("Cocos2dx", "!!! WX_Login ePlatform.WX");
				YSDKApi.login(ePlatform.WX);
			}
		}
	}
	
	private static String mSid = null;
	
	/**
	 * Sends the current order, with the login tokens and coin count, to Pay_Callback_Url as a GET
	 * request; only a response whose status is 1 closes the recharge progress dialog.
	 */
	public static void notify_background() {
		
		Log.i("notify_background", "!!! notify_background");
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		
		 String saveValue = AFSDK.getInstance().getValue("Game_Charge_Money");
		// Recomputes the same coin count as SDK_ChargeCoin from the same keys, so both requests
		// agree as long as Game_Charge_Money and Rate are unchanged in between.
		int charge_money = Integer.parseInt(saveValue);
		
		float rate = Float.parseFloat(AFSDK.getInstance().getValue("Rate"));
		int game_money=(int) (charge_money * rate);
		
		String url = AFSDK.getInstance().getValue("Pay_Callback_Url");
		
		Log.d("Cocos2dx", "!!! url = " +url);
		RequestParams params = new RequestParams();
		String sdkName = AFSDK.getInstance().getValue("Sdk");
		String serverId = AFSDK.getInstance().getValue("Game_Server_Id");
		String userId = AFSDK.getInstance().getValue("Game_Sdk_Uid");
		// Joins three AFSDK values with underscores, e.g. Sdk "a", server "3" and uid "xyz" give
		// "a_3_xyz"; the uid is the openid that tryLogin stored.
		String identityId = sdkName + "_" + serverId + "_" + userId;
		params.add("openid", _openId);
		params.add("cporderid", AFSDK.getInstance().getValue("Game_Charge_Cpid"));
		params.add("pay_token", _pay_token);
		params.add("pf", _pf);
		params.add("pfkey", _pfKey);
		params.add("access_token", _access_token);
		params.add("zoneId", zoneId);
		params.add("coinNum", String.format("%s", game_money));
		params.add("identityId", identityId);
		System.out.println("!!! game_money = " + game_money);
		
		// openkey is the pay token for QQ and the access token for WeChat; with no platform
		// chosen, neither platform nor openkey is sent.
		if(_loginPlatform == LoginType.QQ) {
			params.add("platform", "qq");
			params.add("openkey", _pay_token);
		}else if(_loginPlatform == LoginType.WEIXIN) {
			params.add("platform", "weixin");
			params.add("openkey", _access_token);
		}
		
		final JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override  
            public void onSuccess(int statusCode, Header[] headers, JSONObject resObj) {
		
				try {
					Log.d("Cocos2dx", "!!! resObj = " +resObj);
					int status = resObj.getInt("status");
					Log.d("Cocos2dx", "!!!notify_background status = " + status);
					// On any other status, or when status is missing and the JSONException is
					// swallowed, the dialog stays open; it was created cancelable, so the player
					// can close it with back.
					if(status==1){
						progressRecharge.dismiss();
					}
				} catch (JSONException e) {
				}
				
            }
        };
        
        // The call returns at once and the handler runs later, so the dialog is still showing when
        // this method returns.
        HttpUtil.get(url, params, handler);
	}
	
	
	
	//发送角色信息
		private static void sendRoleInfo() {
			
			
			// Every role and server value is read from AFSDK's store at call time, so the game
			// must have set them before SDK_OnEnterGame.
			String roleId = AFSDK.getInstance().getValue("Game_Role_Identityid");
			String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
			String roleLevel = AFSDK.getInstance().getValue("Game_Role_Level");
			String sid = AFSDK.getInstance().getValue("Game_Server_Id");
			String sName = AFSDK.getInstance().getValue("Game_Server_Name");
			String vip = AFSDK.getInstance().getValue("Game_Role_Vip_Level");
			
			String createTime = AFSDK.getInstance().getValue("Game_Role_Create_Date");
			
			Operateed.roleInfo1((Activity) mContext,sid,sName,roleName,roleId,roleLevel,vip, createTime);
			

		}		
		
		//发送充值信息
		private static void sendPayInfo(String result) {
			
			//订单号
			String cpid = AFSDK.getInstance().getValue("Game_Charge_Cpid");
			
			 //充值金额
			 String saveValue = AFSDK.getInstance().getValue("Game_Charge_Money");
			// Fails in the same way as SDK_ChargeCoin when Game_Charge_Money is not an integer
			// string.
			int charge_money = Integer.parseInt(saveValue);
			
			//角色信息
			String roleId = AFSDK.getInstance().getValue("Game_Role_Identityid");
			String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
			//服务器信息
			String sid = AFSDK.getInstance().getValue("Game_Server_Id");
			String sName = AFSDK.getInstance().getValue("Game_Server_Name");
			//商品名称	
			String goodsName = AFSDK.getInstance().getValue("Game_Money_Name");
			//商品数量
			String rate_str = AFSDK.getInstance().getValue("Rate");
			// With charge 6 at rate 10, coinNum is 60 and GoodsID is "60" followed by goodsName.
			int coinNum = (int) (charge_money * Float.parseFloat(rate_str));
			String GoodsID = String.valueOf(coinNum) + goodsName;	
			// Charge type "2" switches to a fixed goods name with a quantity of 1, and GoodsID
			// then starts with the charge money, e.g. 6, and not with the coin count.
			if(AFSDK.getInstance().getValue("Game_Charge_Type").equals("2")){
				goodsName = "活动礼包";
				coinNum = 1;
				GoodsID = String.valueOf(charge_money) + goodsName;	
			}

		
			// The amount is passed as charge_money times 100 as a double, e.g. 6 becomes 600.0,
			// and cpid fills both order-id positions.
			Operateed.Payment((Activity) mContext,sid,sName,roleName,roleId,cpid,goodsName,coinNum,Double.valueOf(charge_money * 100),GoodsID, cpid, result);
		}	
		
}
