/*
 * Asks the verify service in package com.pvr.verify to check the app's id and public key
 * asynchronously, and reports each outcome to the registered NativeVerfyInterface and to the Unity
 * object named by HomeKeyReceiver.unityObjectName. An instance starts a handler thread, and
 * bindVerifyService stores the binder in the static verifyService that verifyAPP uses. Each
 * request posts a -5 timeout message, which the service's answer cancels. A disconnect schedules a
 * rebind, and the reconnect re-sends a pending request. Without an instance, the service and
 * handler come from UnityPlayerNativeActivityPico.
 */
package com.brilerel.vrlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pvr.verify.ICallback;
import com.pvr.verify.IVerify;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivityPico;

public class VerifyTool {
	
	/**
	 * Result codes reported to callbacks; -5, used for the timeout, has no constant of its own and
	 * is also the handler message code.
	 */
	public final static int CALL_SUCCESS = 0;
	
	public final static int INVALID_PARAMS = -1;
	
	public final static int SERVICE_NOT_EXIST = -2;
	
	public final static int BIND_FAILD = -3;
	
	public final static int EXCEPTION = -4;
	
	/**
	 * Also the handler message code that triggers rebinding.
	 */
	public final static int SERIVACE_DIED = -6;
	
	/**
	 * Milliseconds before an unanswered request is reported as -5.
	 */
	public final static int TIME_OUT_DELAY = 10000;
	
	/**
	 * Milliseconds between a disconnect and the rebind attempt.
	 */
	public final static int TIME_BIND_DELAY = 5000;
	
	private Context context = null;
	
	/**
	 * Static so the static verifyAPP can use the binder set by an instance's connection; null
	 * until connected and again after a disconnect.
	 */
	private static IVerify verifyService = null;
	
	public static NativeVerfyInterface verfyCallback = null;

	/**
	 * Static and reassigned by each constructor call, so the latest instance's thread handles
	 * timeouts for all requests; null means no instance exists and the Unity activity's handler is
	 * used.
	 */
	static VerifyHandler handler;

	/**
	 * Credentials of the last request, kept so a reconnect can verify again; cleared when the
	 * service answers, so only a request still pending at disconnect is repeated.
	 */
	public static String  myappID = null;

	public static String mypublicKey = null;

	/**
	 * Set on disconnect so onServiceConnected can tell a reconnect from the first connection.
	 */
	public static boolean  iserDied = false;

	/**
	 * Each instance starts its own HandlerThread and replaces the static handler.
	 */
	public VerifyTool(Context context){
		this.context = context;
		HandlerThread localThread = new HandlerThread("handler_thread");
		localThread.start();
		handler = new VerifyHandler(localThread.getLooper());
	}

	/**
	 * register verify callback
	 * @param callback
	 */
	public static void registerCallback(NativeVerfyInterface callback) {
		verfyCallback = callback;
	}

	/**
	 * Unregister verify callback for clear
	 * 
	 * @param callback
	 */
	public static void unRegisterCallback(NativeVerfyInterface callback) {
		// Clears the callback whatever argument is passed.
		verfyCallback = null;
	}
	
	/**
	 * Receives the service's result on a binder thread, cancels the pending timeout and forwards
	 * the code unchanged to the native callback and to Unity.
	 */
	private static ICallback serviceCallback = new  ICallback.Stub() {
		
		public void callback(int result) {

			Log.i("VerifyTool", "callback# " + Thread.currentThread().toString());
			Log.i("VerifyTool", "callback# " + "code:" + result);

            // Clearing the stored credentials marks the request as answered, so a later reconnect
            // does not resend it.
            myappID = null;
            mypublicKey = null;
			Handler handlerUse = null;
			if (handler != null) {
				handlerUse = handler;
			} else {
				handlerUse = UnityPlayerNativeActivityPico.mhandler;
			}
			// Without this, the timeout would still fire and report -5 after the real result.
			handlerUse.removeMessages(-5);
			if (verfyCallback != null) {
				verfyCallback.verifyCallback(result);
			}
			if (HomeKeyReceiver.unityObjectName != null && HomeKeyReceiver.unityObjectName != "") {
				Log.d("VerifyTool", "callback verify result");
				UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", result + "");
			}

		}
	};

	/**
	 * Starts an asynchronous verification of the app through the verify service
	 * @param appid
	 * @param publickey
	 * @return
	 */
	public static boolean verifyAPP( Context context, String appid, String publickey) {
		
		// The request is rejected only when both appid and publickey are null, returning false
		// without notifying any callback; a single null value is passed on to the service.
		int result = CALL_SUCCESS;
		//check params is valid
		if (appid == null && publickey == null) {
			result = INVALID_PARAMS;
			Log.d("VerifyTool", "invalid params");
			return false;
		}

        myappID = appid;
        mypublicKey = publickey;
		IVerify _verifyService = null;
		// The service package must be installed; its absence is reported immediately as -2.
		if (!VRDataUtils.checkAppInstalled(context, "com.pvr.verify")) {
			Log.d("VerifyTool", "verify service not exist");
			result = SERVICE_NOT_EXIST;
		} else {
			if (handler != null) {
				_verifyService = verifyService;
			} else {
				_verifyService = UnityPlayerNativeActivityPico.getVerifyService();
				Log.d("VerifyTool", "verify service timeout");
			}
			if (_verifyService != null) {
				try {
					_verifyService.verifyAsync(appid, context.getPackageName(), publickey, serviceCallback);
					Handler handlerUse = null;
					if (handler != null) {
						handlerUse = handler;
					} else {
						handlerUse = UnityPlayerNativeActivityPico.mhandler;
					}
					// Starts the 10-second timeout; the real result arrives later through
					// serviceCallback.
					handlerUse.sendEmptyMessageDelayed(-5, TIME_OUT_DELAY);
					result = CALL_SUCCESS;
					Log.d("VerifyTool", "result = 0");
				} catch (Exception e) {
					result = EXCEPTION;
					e.printStackTrace();
				}
			} else {
				result = BIND_FAILD;
				Log.d("VerifyTool", "verify service is null");
			}
		}
		// Failures are reported synchronously here since no service callback will follow; on
		// success the caller gets true and waits for the asynchronous result.
		if (verfyCallback != null && result != CALL_SUCCESS) {
			verfyCallback.verifyCallback(result);
		}
		if (HomeKeyReceiver.unityObjectName != null && HomeKeyReceiver.unityObjectName != "" && result != CALL_SUCCESS) {
			Log.d("VerifyTool", "callback verify result");
			UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", result + "");
		}
		return result == CALL_SUCCESS;
	}

	/**
	 * Same flow as verifyAPP without the null-parameter check, returning the result code instead
	 * of a boolean; the reconnect path uses it.
	 */
	public static int verifyAPPExt( Context context, String appid, String publickey) {
		int result = CALL_SUCCESS;

		myappID = appid;
		mypublicKey = publickey;
		IVerify _verifyService = null;
		if (!VRDataUtils.checkAppInstalled(context, "com.pvr.verify")) {
			Log.d("VerifyTool", "verify service not exist");
			result = SERVICE_NOT_EXIST;
		} else {
			if (handler != null) {
				_verifyService = verifyService;
			} else {
				_verifyService = UnityPlayerNativeActivityPico.getVerifyService();
				Log.d("VerifyTool", "verify service timeout");
			}
			if (_verifyService != null) {
				try {
					_verifyService.verifyAsync(appid, context.getPackageName(), publickey, serviceCallback);
					Handler handlerUse = null;
					if (handler != null) {
						handlerUse = handler;
					} else {
						handlerUse = UnityPlayerNativeActivityPico.mhandler;
					}
					handlerUse.sendEmptyMessageDelayed(-5, TIME_OUT_DELAY);
					result = CALL_SUCCESS;
					Log.d("VerifyTool", "result = 0");
				} catch (Exception e) {
					result = EXCEPTION;
					e.printStackTrace();
				}
			} else {
				result = BIND_FAILD;
				Log.d("VerifyTool", "verify service is null");
			}
		}
		if (verfyCallback != null && result != CALL_SUCCESS) {
			verfyCallback.verifyCallback(result);
		}
		if (HomeKeyReceiver.unityObjectName != null && HomeKeyReceiver.unityObjectName != "" && result != CALL_SUCCESS) {
			Log.d("VerifyTool", "callback verify result");
			UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", result + "");
		}
		return result;
	}
	
	/**
	 * Inner rather than static, so the rebind case calls bindVerifyService on the instance that
	 * created the handler, with its context and connection.
	 */
	private class VerifyHandler extends android.os.Handler {
		public VerifyHandler(Looper paramLooper) {
			super(paramLooper);
		}
		
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
				// Timeout: reports -5 to both listeners; a late service answer still reports its
				// own code afterwards.
				case -5:
					if (verfyCallback != null) {
						verfyCallback.verifyCallback(-5);
					}
					if (HomeKeyReceiver.unityObjectName != null && HomeKeyReceiver.unityObjectName != "") {
						Log.d("VerifyTool", "callback verify result");
						UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", "-5");
					}
					break;
				case SERIVACE_DIED:
					bindVerifyService();
					break;
			}
		}
	}

	//bind service for rebinding verify service
	public boolean bindVerifyService() {
		// An instance built with a null context cannot bind and returns false.
		if(context == null){
			return false;
		} 

		Intent intent = new Intent("com.pvr.verify.VERIFY_APP");
		intent.setPackage("com.pvr.verify");
		boolean res = false;
		try{

			// BIND_AUTO_CREATE starts the service if needed; the return value only says whether
			// binding began, and the connection arrives later in onServiceConnected.
			res = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		}catch (Exception e) {
			Log.d("VerifyTool", "bind "+ e.toString());
		}
		
		return res;         
	}

	public void unbindVerifyService(){
		if(context == null){
		    return;
		}
		try{
			context.unbindService(serviceConnection); 
		}catch (Exception e) {
			Log.d("VerifyTool", "unbind "+ e.toString());
		}
	}

	/**
	 * Shared by bind and unbind, which need the same connection object.
	 */
	ServiceConnection serviceConnection= new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			verifyService =  IVerify.Stub.asInterface(service);
			Log.d("VerifyTool", "connect ok");

			//verify self again
			if (iserDied && mypublicKey != null && myappID != null) {
				int result = verifyAPPExt(context, myappID, mypublicKey);
				if (result != CALL_SUCCESS) {
					if (VerifyTool.verfyCallback != null) {
						VerifyTool.verfyCallback.verifyCallback(result);
					}
					if (HomeKeyReceiver.unityObjectName != null && HomeKeyReceiver.unityObjectName != "") {
						Log.d("VerifyTool", "callback verify result");
						UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", result + "");
					}
					iserDied = false;
				}
			} else {
				if (verfyCallback != null) {
					verfyCallback.bindSuccessCallback();
				}
			}
		}
		// Dropping the binder makes new requests fail with BIND_FAILD; the pending timeout is
		// cancelled and SERIVACE_DIED is scheduled so handleMessage rebinds after 5 seconds.
		public void onServiceDisconnected(ComponentName name) {
			verifyService = null;
			iserDied = true;
			// reconnect
			if (handler != null) {
				handler.removeMessages(-5);
				handler.sendEmptyMessageDelayed(SERIVACE_DIED, TIME_BIND_DELAY);
			} else {
				Log.i("VerifyTool", "verify service died and " + " handler is null");
			}
			Log.d("VerifyTool", "disconnected");
		}
	};

};
