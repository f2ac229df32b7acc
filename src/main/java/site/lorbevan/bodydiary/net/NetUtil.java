/*
 * Wraps calls to the app's HTTPS server. Each public method builds a JSON request body and posts
 * it to a path under ROOT. It then reads the reply's code/msg/ret envelope and turns any failure
 * into SystemException. Every request goes through getConnection, whose TLS context is built once
 * from a certificate bundled in the app's assets and trusts only chains ending at that
 * certificate. Login captures a JSESSIONID cookie into the "data" SharedPreferences, and post
 * sends it back as the Cookie header on later requests. The sync methods come in per-kind sets: a
 * start call posting a sync_flag, record uploads or paged downloads, and endSync; no client state
 * is kept between them beyond that cookie.
 */
package site.lorbevan.bodydiary.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson2.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import site.lorbevan.bodydiary.SystemException;
import site.lorbevan.bodydiary.tizhong.TiZhongItem;
import site.lorbevan.bodydiary.xuetang.XueTangItem;
import site.lorbevan.bodydiary.xueya.XueYaItem;
import site.lorbevan.bodydiary.xuezhi.XueZhiItem;

/**
 * 和服务器通讯的工具类。
 * 所有服务端接口都在这里统一提供。
 */
public class NetUtil {

	/**
	 * Every endpoint URL is this prefix plus a fixed path such as "/user/login.do"; changing it
	 * moves all requests at once.
	 */
	private static final String ROOT = "https://server.example:8443/bodydiary"; //根目录

	/**
	 * Both timeouts are in milliseconds: 30 seconds to open the connection, and 60 seconds of
	 * silence allowed while reading the reply.
	 */
	private static final int CONN_TIMEOUT = 30000; //连接超时
	private static final int READ_TIMEOUT = 60000; //传输超时

	/**
	 * Stays null until getSSLContext finishes one successful build, and is then shared by every
	 * connection for the life of the process.
	 */
	private static SSLContext sslContext = null;

	//用户登录
	public static void login(Context context, String email, String password) throws SystemException{
		try {
			// fastjson2 turns each Java string into a quoted, escaped JSON literal, so an email
			// containing a quote or backslash still yields valid JSON.
			String json = "{ \"email\":" + JSON.toJSONString(email) + ", \"password\":" + JSON.toJSONString(password) + " }";
			String url = ROOT + "/user/login.do";
			// The only call that goes through postAndSaveSessionId, so a successful login is what
			// stores the session cookie the other requests send.
			String result = postAndSaveSessionId(context, url, json);
			JSONObject rst = new JSONObject(result);
			// Every reply is read as an envelope: a "code" of "0" means success, and any other
			// code raises SystemException carrying the server's "msg" text.
			if (!"0".equals(rst.getString("code"))) 
				throw new SystemException(rst.getString("msg"));
			
			// Saved only after the code check passes, so a rejected login leaves the stored userid
			// and last_email untouched; apply() writes them asynchronously.
			SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// A reply without ret.user_id throws JSONException, which the catch below converts to
			// SystemException.
			ed.putString("userid", rst.getJSONObject("ret").getString("user_id"));
			ed.putString("last_email", email);
			ed.apply();
		} catch (JSONException e) {
			// Malformed or incomplete reply JSON is logged and rethrown as SystemException, the
			// only checked exception callers must handle.
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//在POST请求中保存从cookie中得到的SessionId
	private static String postAndSaveSessionId(Context context, String url, String json) throws SystemException{
		// Same request steps as post, but it sends no Cookie header and, after a 200 reply, pulls
		// the session id out of Set-Cookie.
		StringBuilder response = new StringBuilder();
		HttpsURLConnection conn;
		int responseCode;
		try {
			byte[] postData = json.getBytes("UTF-8");

			conn = getConnection(context, url);
			// Writing to the output stream sends the request, using the POST method and JSON
			// content type set in getConnection.
			conn.getOutputStream().write(postData);
			conn.getOutputStream().flush();
			
		    // Reads the body one char at a time through a UTF-8 decoder, so multi-byte characters
		    // in the reply arrive intact.
		    Reader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		    while(true){
			    int ch = r.read();
			    if(ch<0) break;
			    response.append((char)ch);
		    }
		    r.close();
	        conn.disconnect();
	        // For statuses of 400 and above getInputStream has already thrown, so those reach the
	        // catch below. The check after the catch rejects any other status that is not 200.
	        responseCode = conn.getResponseCode();
		} catch (Exception e) {
			// Every failure in the exchange becomes one SystemException whose message starts with
			// the exception class, e.g. "java.net.SocketTimeoutException:timeout".
			throw new SystemException(e.getClass().getName() + ":" + e.getMessage());
		}

		if(responseCode!=200) throw new SystemException("与服务器通讯失败，错误码："+responseCode);

		// 从Cookie中得到SessionId
		String cookies = conn.getHeaderField("Set-Cookie");
		String sessionid;
		try {
			// Worked example: a header "JSESSIONID=AB12; Path=/bodydiary; HttpOnly" is first cut
			// at the first ';' to "JSESSIONID=AB12". The second step keeps the text from
			// "JSESSIONID=" onward. If that name is absent, indexOf gives -1 and substring throws,
			// which lands in the catch.
			sessionid = cookies.substring(0, cookies.indexOf(";"));
			sessionid = sessionid.substring(sessionid.indexOf("JSESSIONID="));
		} catch (NullPointerException | IndexOutOfBoundsException e) {
			// A reply without such a cookie is a failed exchange: no session can be kept.
			throw new SystemException("与服务器通讯失败，没有得到会话");
		}
		// Stores the whole "JSESSIONID=..." pair, which post later sends unchanged as the Cookie
		// header value.
		SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("sessionid", sessionid);
		ed.apply();

		// Returns the raw body; parsing and the code check are left to the caller.
		return response.toString(); 
	}
	
	//得到当前使用用户的登陆状态
	public static void getLoginStatus(Context context) throws SystemException{
		// Sends an empty object; the server is asked about the stored session, which post attaches
		// as a cookie.
		try {
			String json = "{ }";
			String url = ROOT + "/user/getLoginStatus.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code"))) 
				throw new SystemException(rst.getString("msg"));
			
			SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// Refreshes the stored userid from the reply but, unlike login, leaves last_email
			// alone.
			ed.putString("userid", rst.getJSONObject("ret").getString("user_id"));
			ed.apply();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}

	//开始上传体重数据
	public static void startUploadTiZhong(Context context) throws SystemException{
		try {
			// Every start call posts to the same startUpload.do; only this sync_flag value tells
			// the server which kind of data follows.
			String json = "{\"sync_flag\":\"uploading_tizhong\"}";
			String url = ROOT + "/sync/startUpload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}

	//上传体重记录
	public static void uploadTiZhongRecords(Context context, ArrayList<TiZhongItem> records) throws SystemException{
		try {
			// Builds the JSON array by hand. Each optional field is written as a key/value pair
			// followed by ", ", so the fixed "noused" member can always close the object without
			// tracking which field came last.
			StringBuffer json = new StringBuffer();
			json.append("[");
			for (int i = 0; i < records.size(); i++) {
				TiZhongItem item = records.get(i);
				json.append("{ \"record_date\":\"" + item.getRecordDate() + "\", ");
				json.append("\"record_time\":\"" + item.getRecordTime() + "\", ");
				// A null weight is left out of the object entirely rather than sent as a null
				// value.
				if (item.getTiZhong() != null)
					json.append("\"tizhong\":\"" + item.getTiZhong() + "\", ");
				json.append("\"noused\":\"1\" },");
			}
			// Removes the comma after the last object, e.g. "[{...},{...}," becomes "[{...},{...}"
			// before the closing bracket.
			json.deleteCharAt(json.length() - 1);//删除最后一个逗号
			json.append("]");
			
			String url = ROOT + "/sync/uploadTiZhong.do";
			String result = post(context, url, json.toString());
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}

	//开始上传血压数据
	public static void startUploadXueYa(Context context) throws SystemException{
		try {
			// Blood-pressure variant of the start call; only the sync_flag value differs from the
			// weight one.
			String json = "{\"sync_flag\":\"uploading_xueya\"}";
			String url = ROOT + "/sync/startUpload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//上传血压记录
	public static void uploadXueYaRecords(Context context, ArrayList<XueYaItem> records) throws SystemException{
		try {
			StringBuffer json = new StringBuffer();
			json.append("[");
			for (int i = 0; i < records.size(); i++) {
				XueYaItem item = records.get(i);
				json.append("{ \"record_date\":\"" + item.getRecordDate() + "\", ");
				json.append("\"record_time\":\"" + item.getRecordTime() + "\", ");
				// Each of high, low and rate is optional on its own, so an item may carry any
				// subset of the three.
				if (item.getHigh() != null)
					json.append("\"high\":\"" + item.getHigh() + "\", ");
				if (item.getLow() != null)
					json.append("\"low\":\"" + item.getLow() + "\", ");
				if (item.getRate() != null)
					json.append("\"rate\":\"" + item.getRate() + "\", ");
				json.append("\"noused\":\"1\" },");
			}
			json.deleteCharAt(json.length() - 1);//删除最后一个逗号
			json.append("]");
			
			String url = ROOT + "/sync/uploadXueYa.do";
			String result = post(context, url, json.toString());
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//开始上传血糖数据
	public static void startUploadXueTang(Context context) throws SystemException{
		try {
			// The "2"-suffixed flag here matches the "2"-suffixed upload and download endpoints
			// used for this kind.
			String json = "{\"sync_flag\":\"uploading_xuetang2\"}";
			String url = ROOT + "/sync/startUpload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//上传血糖记录
	public static void uploadXueTangRecords(Context context, ArrayList<XueTangItem> records) throws SystemException{
		try {
			StringBuffer json = new StringBuffer();
			json.append("[");
			for (int i = 0; i < records.size(); i++) {
				XueTangItem item = records.get(i);
				json.append("{ \"record_date\":\"" + item.getRecordDate() + "\", ");
				json.append("\"record_time\":\"" + item.getRecordTime() + "\", ");
				// Unlike memo, xuetang and time_type are written on every item with no null check,
				// each as its toString inside quotes.
				json.append("\"xuetang\":\"" + item.getXueTang() + "\", ");
				json.append("\"time_type\":\"" + item.getTimeType() + "\", ");
				if (item.getMemo() != null)
					json.append("\"memo\":" + JSON.toJSONString(item.getMemo()) + ", ");
				json.append("\"noused\":\"1\" },");
			}
			json.deleteCharAt(json.length() - 1);//删除最后一个逗号
			json.append("]");
			
			String url = ROOT + "/sync/uploadXueTang2.do";
			String result = post(context, url, json.toString());
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//开始上传血脂数据
	public static void startUploadXueZhi(Context context) throws SystemException{
		try {
			String json = "{\"sync_flag\":\"uploading_xuezhi\"}";
			String url = ROOT + "/sync/startUpload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//上传血脂记录
	public static void uploadXueZhiRecords(Context context, ArrayList<XueZhiItem> records) throws SystemException{
		try {
			StringBuffer json = new StringBuffer();
			json.append("[");
			for (int i = 0; i < records.size(); i++) {
				XueZhiItem item = records.get(i);
				// Lipid records carry a date only, with no record_time, and all four measurements
				// are optional.
				json.append("{ \"record_date\":\"" + item.getRecordDate() + "\", ");
				if (item.getDanGuChun() != null)
					json.append("\"danguchun\":\"" + item.getDanGuChun() + "\", ");
				if (item.getGanYouSanZhi() != null)
					json.append("\"ganyousanzhi\":\"" + item.getGanYouSanZhi() + "\", ");
				if (item.getGaoMiDu() != null)
					json.append("\"gaomidu\":\"" + item.getGaoMiDu() + "\", ");
				if (item.getDiMiDu() != null)
					json.append("\"dimidu\":\"" + item.getDiMiDu() + "\", ");
				json.append("\"noused\":\"1\" },");
			}
			json.deleteCharAt(json.length() - 1);//删除最后一个逗号
			json.append("]");
			
			String url = ROOT + "/sync/uploadXueZhi.do";
			String result = post(context, url, json.toString());
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}

	//开始从网络上下载体重数据
	public static int startDownloadTiZhong(Context context) throws SystemException{
		try {
			// Download start calls post to the shared startDownload.do with a kind-specific flag
			// and read back how many records the server holds.
			String json = "{\"sync_flag\":\"downloading_tizhong\"}";
			String url = ROOT + "/sync/startDownload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			// The count read from ret lets the caller split the download into
			// downloadTiZhongRecords(start, count) pages. A missing count throws JSONException.
			return ret.getInt("tizhong_count");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//开始从网络上下载血压数据
	public static int startDownloadXueYa(Context context) throws SystemException{
		try {
			String json = "{\"sync_flag\":\"downloading_xueya\"}";
			String url = ROOT + "/sync/startDownload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			// Same shape as the weight start call, reading xueya_count instead.
			return ret.getInt("xueya_count");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//开始从网络上下载血糖数据
	public static int startDownloadXueTang(Context context) throws SystemException{
		try {
			String json = "{\"sync_flag\":\"downloading_xuetang2\"}";
			String url = ROOT + "/sync/startDownload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			// Reads xuetang_count, paired with the "downloading_xuetang2" flag above.
			return ret.getInt("xuetang_count");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//开始从网络上下载血脂数据
	public static int startDownloadXueZhi(Context context) throws SystemException{
		try {
			String json = "{\"sync_flag\":\"downloading_xuezhi\"}";
			String url = ROOT + "/sync/startDownload.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			// Reads xuezhi_count, paired with the "downloading_xuezhi" flag above.
			return ret.getInt("xuezhi_count");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//下载指定数量的指定位置开始的体重记录
	public static ArrayList<TiZhongItem> downloadTiZhongRecords(Context context, int start, int count) throws SystemException{
		try {
			// start and count are sent as JSON strings, e.g. start 20, count 10 gives
			// {"start":"20","count":"10"}.
			String json = "{ \"start\":\"" + start + "\", \"count\":\"" + count + "\" }";
			String url = ROOT + "/sync/downloadTiZhong.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			// A reply without ret.items throws JSONException; an empty array yields an empty list.
			JSONArray items = ret.getJSONArray("items");
			ArrayList<TiZhongItem> list = new ArrayList<TiZhongItem>();
			for (int i = 0; i < items.length(); i++) {
				// Each element must be a JSON object; any other element type makes the cast throw
				// ClassCastException, which is not caught here.
				JSONObject itemObject = (JSONObject)items.get(i);
				TiZhongItem item = new TiZhongItem();
				item.setRecordDate(itemObject.getString("record_date"));
				item.setRecordTime(itemObject.getString("record_time"));
				if (itemObject.has("tizhong"))
					item.setTiZhong(Float.parseFloat(itemObject.getString("tizhong")));
				list.add(item);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//下载指定数量的指定位置开始的血压记录
	public static ArrayList<XueYaItem> downloadXueYaRecords(Context context, int start, int count) throws SystemException{
		try {
			String json = "{ \"start\":\"" + start + "\", \"count\":\"" + count + "\" }";
			String url = ROOT + "/sync/downloadXueYa.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			JSONArray items = ret.getJSONArray("items");
			ArrayList<XueYaItem> list = new ArrayList<XueYaItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject itemObject = (JSONObject)items.get(i);
				XueYaItem item = new XueYaItem();
				item.setRecordDate(itemObject.getString("record_date"));
				item.setRecordTime(itemObject.getString("record_time"));
				if (itemObject.has("high"))
					item.setHigh(itemObject.getInt("high"));
				if (itemObject.has("low"))
					item.setLow(itemObject.getInt("low"));
				if (itemObject.has("rate"))
					item.setRate(itemObject.getInt("rate"));
				list.add(item);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//下载指定数量的指定位置开始的血糖记录
	public static ArrayList<XueTangItem> downloadXueTangRecords(Context context, int start, int count) throws SystemException{
		try {
			String json = "{ \"start\":\"" + start + "\", \"count\":\"" + count + "\" }";
			String url = ROOT + "/sync/downloadXueTang2.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			JSONArray items = ret.getJSONArray("items");
			ArrayList<XueTangItem> list = new ArrayList<XueTangItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject itemObject = (JSONObject)items.get(i);
				XueTangItem item = new XueTangItem();
				item.setRecordDate(itemObject.getString("record_date"));
				item.setRecordTime(itemObject.getString("record_time"));
				// xuetang and time_type have no has() check, so an item missing either throws
				// JSONException and the whole page fails as SystemException.
				item.setXueTang(Float.parseFloat(itemObject.getString("xuetang")));
				item.setTimeType(Integer.parseInt(itemObject.getString("time_type")));
				if (itemObject.has("memo"))
					item.setMemo(itemObject.getString("memo"));
				list.add(item);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//下载指定数量的指定位置开始的血脂记录
	public static ArrayList<XueZhiItem> downloadXueZhiRecords(Context context, int start, int count) throws SystemException{
		try {
			String json = "{ \"start\":\"" + start + "\", \"count\":\"" + count + "\" }";
			String url = ROOT + "/sync/downloadXueZhi.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			JSONObject ret = rst.getJSONObject("ret");
			JSONArray items = ret.getJSONArray("items");
			ArrayList<XueZhiItem> list = new ArrayList<XueZhiItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject itemObject = (JSONObject)items.get(i);
				XueZhiItem item = new XueZhiItem();
				// Only record_date is required for lipid items; each of the four measurements is
				// parsed from a string when present.
				item.setRecordDate(itemObject.getString("record_date"));
				if (itemObject.has("danguchun"))
					item.setDanGuChun(Float.parseFloat(itemObject.getString("danguchun")));
				if (itemObject.has("ganyousanzhi"))
					item.setGanYouSanZhi(Float.parseFloat(itemObject.getString("ganyousanzhi")));
				if (itemObject.has("gaomidu"))
					item.setGaoMiDu(Float.parseFloat(itemObject.getString("gaomidu")));
				if (itemObject.has("dimidu"))
					item.setDiMiDu(Float.parseFloat(itemObject.getString("dimidu")));
					
				list.add(item);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//结束同步过程
	public static void endSync(Context context) throws SystemException{
		try {
			String json = "{ }";
			// Closes the sync exchange with an empty body; the session cookie sent by post
			// identifies which sync ends.
			String url = ROOT + "/sync/endSync.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}

	//向指定email发送校验码
	public static void sendVerificationCode(Context context, String email) throws SystemException{
		try {
			// Uses post, so any stored session cookie is sent as well, though only the email is in
			// the body.
			String json = "{ \"email\":" + JSON.toJSONString(email) + "}";
			String url = ROOT + "/register/sendCode.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//注册用户
	public static void register(Context context, String email, String password, String verificationCode) throws SystemException{
		try {
			// All three user-supplied strings go through toJSONString, so quotes in a password
			// cannot break the body.
			String json = "{ \"email\":" + JSON.toJSONString(email) + ", \"password\":" + JSON.toJSONString(password) + ", " +
					"\"verification_code\":" + JSON.toJSONString(verificationCode) + "}";
			String url = ROOT + "/register/registerUser.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			// Registration remembers the email only; userid is stored later, by login or
			// getLoginStatus.
			SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("last_email", email);
			ed.apply();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//修改密码
	public static void changePassword(Context context, String email, String password, String verificationCode) throws SystemException{
		try {
			String json = "{ \"email\":" + JSON.toJSONString(email) + ", \"password\":" + JSON.toJSONString(password) + ", " +
					"\"verification_code\":" + JSON.toJSONString(verificationCode) + "}";
			// Same body as register, sent to the password-change endpoint; success also updates
			// last_email.
			String url = ROOT + "/user/changePassword.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				throw new SystemException(rst.getString("msg"));
			
			SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("last_email", email);
			ed.apply();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
	
	//添加用户数据使用计数
	public static void addCounter(Context context, String type){
		try {
			// type is placed between hand-written quotes without escaping, unlike the string
			// fields of the login and register bodies.
			String json = "{ \"type\":\"" + type + "\"}";
			String url = ROOT + "/count/add.do";
			String result = post(context, url, json);
			JSONObject rst = new JSONObject(result);
			if (!"0".equals(rst.getString("code")))
				Log.e("add_count", rst.getString("msg"));
		} catch (JSONException | SystemException e) {
			Log.e("add_count", e.getMessage());
			e.printStackTrace();
		}
	}
	
	//向服务器POST请求
	private static String post(Context context, String url, String json) throws SystemException{
		// Shared request path for every call except login: open a configured connection, attach
		// the stored session, send the body, read the reply, and require status 200.
		StringBuilder response = new StringBuilder();
		int responseCode;
		try {
			byte[] postData = json.getBytes("UTF-8");
			
			HttpsURLConnection conn = getConnection(context, url);

			// Sends the stored "JSESSIONID=..." pair, or an empty Cookie value if no login has
			// stored one yet.
			conn.setRequestProperty("Cookie", readSessionId(context));
			
			conn.getOutputStream().write(postData);
			conn.getOutputStream().flush();
			
		    Reader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		    while(true){
			    int ch = r.read();
			    if(ch<0) break;
			    response.append((char)ch);
		    }
		    r.close();
	        conn.disconnect();
	        responseCode = conn.getResponseCode();
		} catch (Exception e) {
			throw new SystemException(e.getClass().getName() + ":" + e.getMessage());
		}

		// Message reads "communication with the server failed, error code" followed by the status.
		if(responseCode!=200) throw new SystemException("与服务器通讯失败，错误码："+responseCode);

		return response.toString();
	}
	
	//得到当前user id
	private static String readUserId(Context context){
		// Returns the stored user id, or "" when none has been saved.
		SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		return sp.getString("userid", "");
	}
	//得到当前session id
	private static String readSessionId(Context context){
		// Returns "JSESSIONID=<value>" as saved by postAndSaveSessionId, or "" before any
		// successful login.
		SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		return sp.getString("sessionid", "");
	}
	
	//创建使用自带证书的POST连接
	private static HttpsURLConnection getConnection(Context context, String url) throws IOException, SystemException{
		// The cast requires an https URL; any other scheme throws ClassCastException, which
		// callers' catch-all turns into SystemException.
		HttpsURLConnection conn = (HttpsURLConnection)new URL(url).openConnection();
		// The socket factory is set per connection, so only these requests use the
		// bundled-certificate trust rather than the system default.
		conn.setSSLSocketFactory(getSSLContext(context).getSocketFactory());
		
		// Output must be enabled before getOutputStream is called, or the body write in post
		// throws.
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(CONN_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// All endpoints are called with POST and a UTF-8 JSON body, matching the bytes post
		// writes.
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		
		return conn;
	}
	
	//生成证书环境
	private static synchronized SSLContext getSSLContext(Context context) throws SystemException{
		// Built once, one thread at a time, and cached in a static field only once initialised;
		// every later connection reuses the same context, and a failed build is tried again.
		if(sslContext!=null) return sslContext;
		
		try {
			// A local variable shadows the static field, so the cache is assigned only after init
			// has succeeded.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			
			// The server certificate is loaded from the app's bundled assets under this fixed
			// name; a missing asset throws IOException.
			InputStream inputStream = context.getApplicationContext().getAssets().open("zjsq.cer");

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			Certificate cert = certificateFactory.generateCertificate(inputStream);
			
			// A fresh, empty keystore of the platform's default type holds the one certificate;
			// load(null, null) is what initialises it empty.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			// The alias "cert" is just the single entry's key in this in-memory store.
			keyStore.setCertificateEntry("cert", cert);
			
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, null);
			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Trust managers built from this keystore accept only server chains that end at the
			// bundled certificate.
			trustManagerFactory.init(keyStore);
			
			// The key managers come from a store holding only a certificate entry, and the random
			// source is a fresh SecureRandom.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
			// Publishing only here means a failed build leaves the field null, so the next
			// connection retries the whole setup.
			NetUtil.sslContext = sslContext;
			return sslContext;
		} catch (NoSuchAlgorithmException e) {
			// Each checked setup failure below is logged and rethrown as SystemException with the
			// original message, so callers handle just one type.
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
	}
}
