/*
 * Base SDK layer that a game forwards its activity lifecycle, payment, exit and order-reissue
 * calls to. init loads channel parameters into mJSONObject, and onCreate opens the private
 * "settings" preferences. Both must run before the order methods, which read those fields.
 * markOrder stores each pending order as JSON keyed by its id. getBuDanList asks the b_url server
 * which stored ids still need delivery and returns their records, and onDeliverComplete reports a
 * delivered order to s_url and drops its record.
 */
package com.vellalia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.vellalia.ad.MobAd;
import com.vellalia.callback.LcaoBuDanCallback;
import com.vellalia.callback.LcaoExitCallback;
import com.vellalia.callback.LcaoPayCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// SDK类的基类，提供生命周期、支付、补单和退出等接口
public class QdSdkBase {
	
	// 渠道参数
	public static JSONObject mJSONObject = null;
	
	// 全局实例
	public static QdSdkBase instance;
	// 当前的activity
	public static Activity mActivity;
	/**
	 * Pending-order store: every key in it is sent as an order id by getBuDanList.
	 */
	private SharedPreferences orders;
	/**
	 * Created once together with orders; markOrder and onDeliverComplete share it, and each change
	 * is written synchronously with commit().
	 */
	private SharedPreferences.Editor editor;
    // 退出回调方法
	
	private static LcaoExitCallback callback;
	// 获取SDK类实例
	public static QdSdkBase getInstance() {
		// Creates the shared instance on the first call; later calls return the same object.
		if (instance == null) {
			synchronized (QdSdkBase.class) {
				instance = new QdSdkBase();
			}
		}
		return instance;
	}

	// 初始化渠道参数
	public void init(Application app) {
		Log.i("Qd", "app init");
		// Constant must be initialised from the Application before its parameters are read; the
		// resulting object supplies appId, cid, s_url and b_url to the order methods.
		Constant.Init(app);
		mJSONObject = Constant.GetConstant();

			
	}

	// 游戏的activity替换SDK类的onCreate方法
	public void onCreate(Activity activity) {
		Log.i("Qd", "activity onCreate");
	    this.mActivity = activity;
	    // Preferences are opened only on the first onCreate, so a later activity reuses the same
	    // store and editor while mActivity is still replaced.
	    if (orders == null) {
	        orders = mActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
	        editor = orders.edit();
	    }
	}

	// 游戏的activity替换SDK类的onPause方法
	public void onPause() {
		Log.i("Qd", "activity onPause");
		
	}
	
	// 游戏的activity替换SDK类的onResume方法
	public void onResume() {
		Log.i("Qd", "activity onResume");
		
	}
	
	// 游戏的activity替换SDK类的onStop方法
	public void onStop() {
		Log.i("Qd", "activity onStop");
		
	}
	
	// 游戏暂停时调用
	public void onGamePause() {
		Log.i("Qd", "activity onGamePause");
	}

	// 游戏的activity替换SDK类的onActivityResult方法
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Qd", "activity onActivityResult");
	
	}

	// 支付接口，游戏根据渠道来调用
	public void pay(String orderId, String payCode, String productName, int price, LcaoPayCallback callback) {
		Log.e("Qd", "pay: orderId:" + orderId + ",productName:" + productName + ",price:" + price);
		// This base class has no payment channel, so every call reports failure synchronously
		// through payFaild.
		callback.payFaild("没有合适的支付方式！");
	}
	
	// 记录订单，供补单使用
	protected void markOrder(String orderId, String payCode, String productName)
	{
        // The stored value is a JSON object with orderId, payCode and productName, keyed by
        // orderId, so a repeated id overwrites the earlier record; getBuDanList parses these
        // strings back into the objects it returns.
        try{
            JSONObject obj = new JSONObject();
            obj.put("orderId", orderId);
            obj.put("payCode", payCode);
            obj.put("productName", productName);
            editor.putString(orderId, obj.toString());
            editor.commit();
        }catch(JSONException e){
            e.printStackTrace(); 
        }
	}


	// 订单已发货的状态，关闭订单的补单处理
    public void onDeliverComplete(String orderId)
    {
    	// 联网发送已发货请求，并删除本地记录的order
    	Log.e("qd", "ondeliver orderId:"+orderId);
    	try {
    		// s_url is read once from the channel parameters and cached in the static field; a
    		// missing key throws, is caught below, and no report is sent.
    		if (s_url == null) {
    			s_url = mJSONObject.getString("s_url");
    		}
    		Log.e("qd", "ondeliver orders1111="+orders.getAll());
    		final String orderStr = orders.getString(orderId, "");
    		Log.e("qd", "ondeliver orderStr="+orderStr);
    		// Ids with no local record, including ones already removed, are ignored and nothing is
    		// posted.
    		if (!"".equals(orderStr)) {
    			// 联网发已发货请求
    			AsyncHttpClient client = new AsyncHttpClient();
    	        TextHttpResponseHandler _responseHandler =new TextHttpResponseHandler() {  

    				    @Override
    				    public void onFailure(int statusCode, Header[] headers,
    				    		String responseString, Throwable error) {
    				    	Log.e("qd", "ondeliver onFailure="+error.getMessage());
    				    }

    				    @Override
    				    public void onSuccess(int statusCode, Header[] headers,
    				    		String resp) {
    				    	Log.e("qd", "ondeliver onSuccess="+resp);
    				    }  
    				};  
    				// 10-second timeout for the delivery report.
    				client.setTimeout(10000);
                    RequestParams params = new RequestParams();
                    Log.e("qd", "ondeliver appId="+mJSONObject.getString("appId"));
                    Log.e("qd", "ondeliver cid="+mJSONObject.getString("cid"));
                    Log.e("qd", "ondeliver s_url="+s_url);
                    
                	params.put("appId", mJSONObject.getString("appId"));
                	params.put("qd", mJSONObject.getString("cid"));
                	params.put("orderId", orderId);
                	client.post(s_url, params, _responseHandler);
    				// The record is removed as soon as the post is queued, without waiting for the
    				// reply, so getBuDanList stops offering this order whatever the server
    				// answers.
    				editor.remove(orderId);
    				editor.commit();
    				Log.e("qd", "ondeliver orders2222="+orders.getAll());
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    // 向服务器查询本地未完成订单中需要补单的订单
    public void getBuDanList(final LcaoBuDanCallback callback)
    {
    	try {
    	// b_url is cached statically like s_url; an empty value disables the lookup and the
    	// callback receives null.
    	if (b_url == null) {
    		b_url = mJSONObject.getString("b_url");
    	}
    	if ("".equals(b_url)) {
    		callback.onBuDan(null);
    		return;
    	}
    	Map<String, ?> allContent = orders.getAll();
    	Log.e("qd", "allContent="+allContent);
    	// Joins every stored key with commas, e.g. keys A and B give "A,B"; with no stored orders
    	// the callback gets null and no request is made.
    	String ids = "";
    	for (Map.Entry<String, ?> entry : allContent.entrySet()) {
    		String id = entry.getKey();
    		if (!"".equals(ids)) {
    			ids = ids + ",";
    		}
    		ids = ids + id;
    	}
    	Log.e("qd", "ids="+ids);
    	if ("".equals(ids)) {
    		callback.onBuDan(null);
    		return;
    	}
    	
    	AsyncHttpClient client = new AsyncHttpClient();
        TextHttpResponseHandler _responseHandler =new TextHttpResponseHandler() {  

			    @Override
			    public void onFailure(int statusCode, Header[] headers,
			    		String responseString, Throwable error) {
			        System.out.println("send failed");
			        Log.e("qd", "error="+error.toString());
			        // A network failure reports null, the same result as having nothing to
			        // reissue.
			        callback.onBuDan(null);
			    }

			    @Override
			    public void onSuccess(int statusCode, Header[] headers, String resp) {
			        System.out.println("send success");
			        Log.e("qd", "resp="+resp);
			        ArrayList<JSONObject> list= null;
			        // The reply is read as comma-separated ids with double quotes stripped, e.g.
			        // "A","C" yields A and C; ids without a local record, or whose record is not
			        // valid JSON, are skipped, so the list may be empty and is null only for an
			        // empty reply.
			        if (!"".equals(resp)) {
			        	list = new ArrayList<JSONObject>();
			        	
			        	String [] ids = resp.split(",");
			        	for (int i = 0; i < ids.length; i++) {
			        		Log.e("qd", "ids["+i+"]="+ids[i].replace("\"", ""));
			        		String str = orders.getString(ids[i].replace("\"", ""), "");
			        		Log.e("qd", "str="+str);
			        		if (!"".equals(str)) {
			        			try {
									JSONObject obj = new JSONObject(str);
									list.add(obj);
								} catch (JSONException e) {
									Log.e("qd", "JSONException="+e.getMessage());
									Log.e("Qd", "error in initing order json obj!");
									e.printStackTrace();
									
								}
			        			
			        		}
			        	}
			        }
			        Log.e("qd", "list="+list);
			        callback.onBuDan(list);
			    }  
			};  
			client.setTimeout(10000);
            RequestParams params = new RequestParams();
            params.put("appId", mJSONObject.getString("appId"));
            params.put("qd", mJSONObject.getString("cid"));
            params.put("ids", ids);
            Log.e("qd", "params="+params.toString());
            client.post(b_url, params, _responseHandler);
    	}catch (Exception e) {
    		Log.e("Qd", "error in getting budan!");
            e.printStackTrace(); 
            // Missing channel keys or other errors before the request also end with a null
            // callback, so the caller still gets an answer.
            callback.onBuDan(null);
    	}
    }

	private static String s_url;
	private static String b_url;
	// 请求退出
	public void onExit(LcaoExitCallback exitCallback) {
		Log.i("Qd", "activity onExit");
		// Kept in the static field so the dialog listener can reach it when a button is pressed.
		callback = exitCallback;

        // runOnUiThread lets onExit be called from any thread while the dialog itself is built on
        // the UI thread.
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
		        builder.setTitle("提示");  
		        builder.setMessage("确定退出吗");
		        builder.setIcon(android.R.drawable.ic_dialog_info);  
		          
		        //监听器的实现  
		        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {  
		              
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {  
		                switch(which){  
		                case DialogInterface.BUTTON_POSITIVE:  
		                	// On confirm, the game's exit callback runs first, then the activity
		                	// finishes and the process is killed, so nothing after this point
		                	// runs.
		                	if (callback != null) {
				        		callback.Exit();
				        	}
		                    mActivity.finish();  
		                    android.os.Process.killProcess(android.os.Process.myPid()); 
		                    break;  
		                case DialogInterface.BUTTON_NEGATIVE:  
		                    // On cancel, the dialog is closed and the game continues.
		                    dialog.dismiss();  
		                    break;  
		                default:  
		                    break;  
		                }  
		            }  
		        };  
		          
		        builder.setPositiveButton("确定",listener);  

		        builder.setNegativeButton("取消",listener).show();
			}
		});
	}
	
	public String getQd() {
		return Constant.getChannel();
	}
	
	public String getVersion() {
		return Constant.getVersion();
	}
	
	public String getVersionName() {
		return Constant.getVersionName();
	}

	public void setMobad(MobAd mobad) {
		mobad.setMobAdSdk(null, null);
	}

}
