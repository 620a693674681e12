/*
 * Client for the app's HTTP API. Most public methods build a GET URL from rootUrl, then token,
 * then a controller path and query string, and send it through get(). get() returns the response
 * body only on HTTP 200 and null otherwise. setRootUrl and setToken must be called before
 * requests; the two login calls read only rootUrl. Many methods parse the JSON envelope (a boolean
 * Success plus Data) into model objects or maps of named fields, and the rest return the raw body.
 * endRun and endYuePaoRun disguise their numbers with a per-call random letter key from
 * EncryptKey, and getAllPerson also writes the level table into a local SQLite database.
 */
package com.callaren.ipk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Pet;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.model.User;
import com.callaren.ipk.model.UserPerson;
import com.callaren.ipk.model.UserStatic;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
	/**
	 * Prefix for every request URL. Nothing is inserted between it and the token or path that
	 * follows, so any separator has to be part of this value.
	 */
	private String rootUrl;
	/**
	 * Session token placed as a path segment straight after rootUrl in nearly every request. If it
	 * is unset, Java string concatenation inserts the text "null" instead.
	 */
	private String token;
	/**
	 * One client shared by all GET and POST helpers. Its connection manager is built per
	 * thread-safe pool, so calls from several threads can use it at once.
	 */
	private HttpClient httpClient;
	/**
	 * Shared generator used by EncryptKey, so every endRun or endYuePaoRun call draws a fresh key.
	 */
	Random random = new Random();
	/**
	 * Alphabet that EncryptKey draws from. Its 26 letters are all different, which is what lets
	 * the drawn letters stay distinct.
	 */
	private final String key = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Sets the timeouts in milliseconds: 3000 to wait for a pooled connection, then 5000 each to
	 * connect and for socket reads. A call that hits any of them throws, and get or post turns
	 * that into a null result.
	 */
	public HttpManager() {
		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, 3000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		// These two parameters repeat the connect and read timeouts just set through
		// HttpConnectionParams, with the same 5000 ms values.
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		// The override swaps the default single-connection manager for
		// ThreadSafeClientConnManager, which pools connections so overlapping requests on the
		// shared client do not conflict.
		httpClient = new DefaultHttpClient(httpParams) {
			@Override
			protected ClientConnectionManager createClientConnectionManager() {
				return new ThreadSafeClientConnManager(getParams(), SchemeRegistryFactory.createDefault());
			}
		};
	}
	
	public String getRootUrl() {
		return rootUrl;
	}


	public void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
	}


	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}


	/**
	 * Executes a GET on the shared client. The result is the body as a string only when the status
	 * is 200. Any other status leaves null, and so does any exception, such as a timeout or a
	 * malformed URL, which is printed and swallowed. Callers therefore treat null as "no usable
	 * response".
	 */
	public String get(String url) {
		String string = null;
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				string = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * Same contract as get, but sends a bodiless POST to the given URL: body on 200, null on any
	 * other status or exception.
	 */
	public String post(String url) {
		String string = null;
		HttpPost request = new HttpPost(url);
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				string = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * URL-encodes a query value as UTF-8, so spaces become "+" and non-ASCII text becomes percent
	 * escapes. If the charset were unsupported the text is returned unchanged. Only some query
	 * values go through this; the others are appended raw.
	 */
	private String encode(String text) {
		try {
			return URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	/**
	 * Sends the wx code twice: once as the path segment where other calls put the token, and once
	 * as the wxCode query value. The token field is not read.
	 */
	public String Login(String code, String IMEI) {
		String url = rootUrl + code + "/QM_Users/Login?wxCode=" + code + "&IMEI=" + IMEI;
		return get(url);
	}
	
	/**
	 * Uses a fixed literal path segment where other calls put the token, so it can be called
	 * before a token is set.
	 */
	public String IMEICodeLogin(String IMEICode) {
		String url = rootUrl + "%7Btoken%7D" + "/QM_Users/Login?IMEICode=" + IMEICode;
		return get(url);
	}
	
	public String GetLoginInfoByUserId() {
		String url = rootUrl + token + "/QM_Users/GetLoginInfoByUserId";
		return get(url);
	}
	
	/**
	 * Builds a form body as key=value pairs joined by "&". Keys are left as given and values are
	 * UTF-8 URL-encoded, so {Msg: "a b"} becomes "Msg=a+b". The body is then POSTed with its own
	 * HttpURLConnection instead of the shared client. The result is true only when the response
	 * code is 200; any exception gives false.
	 */
	public boolean PostFeedback(Map<String, String> params) {
		boolean sendSuccess = false;
		StringBuilder data = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
				try {
					data.append(entry.getKey()).append('=');
	                data.append(URLEncoder.encode(entry.getValue(), "utf-8"));
	                data.append('&');
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }
            // Drops the trailing "&" left by the last entry. This only runs when at least one
            // entry was appended, so a null or empty map sends an empty body.
            data.deleteCharAt(data.length() - 1);
        }
        byte[] entity = data.toString().getBytes();
        try {
        	String path = rootUrl + token + "/QM_Advices/GiveAdvice";
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set here. The shared client's 5000 ms read timeout does
            // not apply to this separate connection.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The content length is the byte count of the body as built. Encoded values are plain
            // ASCII, so the byte count matches the character count.
            conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
            conn.setDoOutput(true);
            OutputStream outStream = conn.getOutputStream();
            outStream.write(entity);
            // Reading the response code is what completes the request after the body has been
            // written.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendSuccess;
	}

	/**
	 * All four values go into the query unencoded, so BirthDay should hold nothing that needs
	 * escaping.
	 */
	public String UpdateUserInfo(Integer Weights, Integer Heights, String BirthDay, Integer OldYears) {
		String url = rootUrl + token + "/QM_Users/UpdateUserInfo?Weights=" +  Weights + "&Heights=" + Heights + "&BirthDay=" + BirthDay + "&OldYears=" + OldYears;
		return get(url);
	}
	
	public String GetMobileVerify(String Mobile) {
		String url = rootUrl + token + "/QM_Users/GetMobileVerify?Mobile=" + Mobile;
		return get(url);
	}

	public String UpdateMobile(String Mobile, Integer VerifyCode) {
		String url = rootUrl + token + "/QM_Users/UpdateMobile?Mobile=" + Mobile + "&VerifyCode=" + VerifyCode;
		return get(url);
	}

	public String QuerySignReward() {
		String url = rootUrl + token + "/QM_Users/QuerySignReward";
		return get(url);
	}

	public String GetSignReward() {
		String url = rootUrl + token + "/QM_Users/GetSignReward";
		return get(url);
	}

	/**
	 * Returns null when no body arrives, when Success is false, or when the envelope cannot be
	 * parsed. It returns an empty list when Data is empty. Each entry requires all eight keys; a
	 * missing one throws mid-loop, and the entries already added are returned.
	 */
	public List<Map<String, Object>> GetRewardMsgLists(int PageNum) {
		String url = rootUrl + token + "/QM_Users/GetRewardMsgLists?PageNum=" + PageNum;
		List<Map<String, Object>> listData = null;
		String listString = get(url);
		if (listString != null) {
			JSONObject json;
			try {
				json = new JSONObject(listString);
				boolean hasData = json.getBoolean("Success");
				if (hasData) {
					listData = new ArrayList<Map<String,Object>>();
					// An empty Data array skips the loop but still leaves the empty list created
					// just above.
					if (json.getJSONArray("Data").length() > 0) {
						JSONArray array = json.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							Map<String, Object> data = new HashMap<String, Object>();
							data.put("IIDD", array.getJSONObject(i).getString("IIDD"));
							data.put("FromUserId", array.getJSONObject(i).getInt("FromUserId"));
							data.put("NickName", array.getJSONObject(i).getString("NickName"));
							data.put("HeadImgUrl", array.getJSONObject(i).getString("HeadImgUrl"));
							data.put("ReWardType", array.getJSONObject(i).getString("ReWardType"));
							data.put("RewardValues", array.getJSONObject(i).getInt("RewardValues"));
							data.put("Msg", array.getJSONObject(i).getString("Msg"));
							data.put("AddDate", array.getJSONObject(i).getString("AddDate"));
							listData.add(data);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listData;
	}
	
	public String GetTheReward(String IIDD) {
		String url = rootUrl + token + "/QM_Users/GetTheReward?IIDD=" + IIDD;
		return get(url);
	}
	
	/**
	 * Unlike most parsers here, a JSONException from the envelope or the Data object is thrown to
	 * the caller. A null body or a false Success returns null. Each User field is copied only when
	 * its key is present, so absent keys keep the User defaults.
	 */
	public User getUser(String userId) throws JSONException {
		String url = rootUrl + token + "/QM_Users/GetByUserId/" + userId;
		String string = get(url);
		User user = null;
		if (string != null) {
			JSONObject jo = new JSONObject(string);
			if (jo.getBoolean("Success")) {
				JSONObject subJo = jo.getJSONObject("Data");
				user = new User();
				if (subJo.has("UserId")) {
					user.setUserId(subJo.getInt("UserId"));
				}
				if (subJo.has("City")) {
					user.setCity(subJo.getString("City"));
				}
				if (subJo.has("Country")) {
					user.setCountry(subJo.getString("Country"));
				}
				if (subJo.has("Province")) {
					user.setProvince(subJo.getString("Province"));
				}
				if (subJo.has("HeadImgUrl")) {
					user.setHeadImgUrl(subJo.getString("HeadImgUrl"));
				}
				if (subJo.has("NickName")) {
					user.setNickName(subJo.getString("NickName"));
				}
				if (subJo.has("Sex")) {
					user.setSex(subJo.getString("Sex"));
				}
				// The JSON keys here and at "Verifyvode" are read exactly as the server names
				// them.
				if (subJo.has("Level_Lengh")) {
					user.setLevel_Length(subJo.getInt("Level_Lengh"));
				}
				if (subJo.has("IsBgMusic")) {
					user.setIsBgMusic(subJo.getInt("IsBgMusic"));
				}
				if (subJo.has("Weights")) {
					user.setWeights(subJo.getInt("Weights"));
				}
				if (subJo.has("Heights")) {
					user.setHeights(subJo.getInt("Heights"));
				}
				if (subJo.has("Birthday")) {
					user.setBirthday(subJo.getString("Birthday"));
				}
				if (subJo.has("OldYears")) {
					user.setOldYears(subJo.getInt("OldYears"));
				}
				if (subJo.has("Mobile")) {
					user.setMobile(subJo.getString("Mobile"));
				}
				if (subJo.has("Verifyvode")) {
					user.setVerifycode(subJo.getInt("Verifyvode"));
				}
			}
		}
		return user;
	}
	
	/**
	 * Reads two levels. NickName, Sex and HeadImgUrl come from the outer Data object, and the
	 * counters come from the Data object nested inside it. If the nested object is missing, the
	 * exception is caught and the partly filled UserStatic is returned. A null result means no
	 * body, a false Success, or an unparsable envelope.
	 */
	public UserStatic getUserStatic(String userId) {
		UserStatic userStatic = null;
		String url = rootUrl + token + "/QM_User_Static/GetUserStaticByUserId?UserId=" + userId;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject jo = new JSONObject(string);
				if (jo.getBoolean("Success")) {
					userStatic = new UserStatic();
					JSONObject j = jo.getJSONObject("Data");
					if (j.has("NickName")) {
						userStatic.setNickName(j.getString("NickName"));
					}
					if (j.has("Sex")) {
						userStatic.setSex(j.getInt("Sex"));
					}
					if (j.has("HeadImgUrl")) {
						userStatic.setHeadImgUrl(j.getString("HeadImgUrl"));
					}
					JSONObject subJo = j.getJSONObject("Data");
					if (subJo.has("UserId")) {
						userStatic.setUserId(subJo.getInt("UserId"));
					}
					if (subJo.has("Diamonds")) {
						userStatic.setDiamonds(subJo.getInt("Diamonds"));
					}
					if (subJo.has("Lifes")) {
						userStatic.setLifes(subJo.getInt("Lifes"));
					}
					if (subJo.has("GoldCoins")) {
						userStatic.setGoldCoins(subJo.getInt("GoldCoins"));
					}
					if (subJo.has("FieldCount")) {
						userStatic.setFieldCount(subJo.getInt("FieldCount"));
					}
					if (subJo.has("MaxLengths")) {
						userStatic.setMaxLengths(subJo.getInt("MaxLengths"));
					}
					if (subJo.has("MaxScores")) {
						userStatic.setMaxScores(subJo.getInt("MaxScores"));
					}
					if (subJo.has("MaxSeconds")) {
						userStatic.setMaxSeconds(subJo.getInt("MaxSeconds"));
					}
					if (subJo.has("PersonCount")) {
						userStatic.setPersonCount(subJo.getInt("PersonCount"));
					}
					if (subJo.has("Powers")) {
						userStatic.setPowers(subJo.getInt("Powers"));
					}
					if (subJo.has("ScoreLevel")) {
						userStatic.setScoreLevel(subJo.getInt("ScoreLevel"));
					}
					if (subJo.has("The1Nums")) {
						userStatic.setThe1Nums(subJo.getInt("The1Nums"));
					}
					if (subJo.has("The2Nums")) {
						userStatic.setThe2Nums(subJo.getInt("The2Nums"));
					}
					if (subJo.has("The3Nums")) {
						userStatic.setThe3Nums(subJo.getInt("The3Nums"));
					}
					if (subJo.has("TotalLengths")) {
						userStatic.setTotalLengths(subJo.getInt("TotalLengths"));
					}
					if (subJo.has("TotalSeconds")) {
						userStatic.setTotalSeconds(subJo.getInt("TotalSeconds"));
					}
					if (subJo.has("TotalScores")) {
						userStatic.setTotalScores(subJo.getInt("TotalScores"));
					}
					if (subJo.has("UserId")) {
						userStatic.setUserId(subJo.getInt("UserId"));
					}
					if (subJo.has("LastPersonId")) {
						// The server key LastPersonId is stored through setPersonId.
						userStatic.setPersonId(subJo.getInt("LastPersonId"));
					}
					if (subJo.has("LastPersonLevels")) {
						userStatic.setLastPersonLevels(subJo.getInt("LastPersonLevels"));
					}
					if (subJo.has("LastPersonLifeValue")) {
						userStatic.setLastPersonLifeValue(subJo.getInt("LastPersonLifeValue"));
					}
					if (subJo.has("LastPersonLenValue")) {
						// LastPersonLenValue is read as a double, while every other counter is
						// read as an int.
						userStatic.setLastPersonLenValue(subJo.getDouble("LastPersonLenValue"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userStatic;
	}
	
	public String GetUserPersonByUserId(int UserId, int PersonId) {
		String url = rootUrl + token + "/QM_User_Person/GetUserPersonByUserId?userid=" + UserId + "&PersonId=" + PersonId;
		return get(url);
	}
	
	/**
	 * Downloads the level table and inserts each row into the local QM_Person_Levels table through
	 * DBHelper. The result is true only when Success is true, Data is non-empty, and every row is
	 * parsed and processed. A null body, an empty array, or any exception returns false. Parsing
	 * finishes before the database is opened, so a malformed element stops the method before any
	 * row is written.
	 */
	public boolean getAllPerson(Context context) {
		String url = rootUrl + token + "/QM_Person_Levels/Get";
		String string = get(url);
		boolean result = false;
		if (string == null) {
			result = false;
		}else {
			JSONObject json;
			try {
				json = new JSONObject(string);
				boolean hasData = json.getBoolean("Success");
				if (hasData && json.getJSONArray("Data").length() > 0) {
					List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();
					JSONArray array = json.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject level = array.getJSONObject(i);
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("IIDD", level.getString("IIDD"));
						data.put("PersonId", level.getInt("PersonId"));
						data.put("Levels", level.getInt("Levels"));
						data.put("UpType", level.getString("UpType"));
						data.put("UpMoneys", level.getInt("UpMoneys"));
						data.put("LifeValue", level.getInt("LifeValue"));
						data.put("LenValue", level.getDouble("LenValue"));
						listData.add(data);
					}
					// Rows are added with plain insert calls, so what happens when the table
					// already holds a row depends on the table's constraints rather than on this
					// code.
					SQLiteDatabase sldb = new DBHelper(context).getWritableDatabase();
					for (Map<String, Object> map : listData) {
						ContentValues cv = new ContentValues();
						// Values go through toString and parse because the map stores them as
						// Object. For example, Levels 3, stored as an Integer, comes back as the
						// string "3" and is parsed to the int 3.
						cv.put("IIDD", map.get("IIDD").toString());
						cv.put("PersonId", Integer.parseInt(map.get("PersonId").toString()));
						cv.put("Levels", Integer.parseInt(map.get("Levels").toString()));
						cv.put("UpType", map.get("UpType").toString());
						cv.put("UpMoneys", Integer.parseInt(map.get("UpMoneys").toString()));
						cv.put("LifeValue", Integer.parseInt(map.get("LifeValue").toString()));
						cv.put("LenValue", Double.parseDouble(map.get("LenValue").toString()));
						sldb.insert("QM_Person_Levels", null, cv);
					}
					sldb.close();
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns null on no body, a false Success, or an unparsable envelope; otherwise one
	 * UserPerson per Data element. BuyDateTime and LastUpdate must match "yyyy-MM-dd HH:mm:ss",
	 * for example "2020-01-02 13:04:05". A ParseException is caught by the general catch, and the
	 * persons added so far are returned.
	 */
	public List<UserPerson> getUserPersons(String userId) {
		List<UserPerson> persions = null;
		String url = rootUrl + token + "/QM_User_Person/GetByUserId?userid=" + userId;
		String string = get(url);
		if(string != null) {
			try {
				JSONObject jo = new JSONObject(string);
				if(jo.getBoolean("Success")) {
					persions = new ArrayList<UserPerson>();
					JSONArray upJa = jo.getJSONArray("Data");
					for(int i=0; i<upJa.length(); i++) {
						JSONObject upJo = upJa.getJSONObject(i);
						UserPerson up = new UserPerson();
						if(upJo.has("BuyDateTime")) {
							upJo.getString("BuyDateTime");
							up.setBuyDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(upJo.getString("BuyDateTime")));
						}
						if(upJo.has("IIDD")) {
							up.setIidd(upJo.getString("IIDD"));
						}
						if(upJo.has("LastUpdate")) {
							upJo.getString("LastUpdate");
							up.setLastUpdate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(upJo.getString("LastUpdate")));
						}
						if(upJo.has("LenValue")) {
							up.setLenValue(upJo.getDouble("LenValue"));
						}
						if(upJo.has("LifeValue")) {
							up.setLifeValue(upJo.getInt("LifeValue"));
						}
						if(upJo.has("NowLevel")) {
							up.setNowLevel(upJo.getInt("NowLevel"));
						}
						if(upJo.has("PersonId")) {
							up.setPersonId(upJo.getInt("PersonId"));
						}
						if(upJo.has("UserId")) {
							up.setUserId(upJo.getInt("UserId"));
						}
						persions.add(up);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return persions;
	}
	
	/**
	 * True only when a body arrives and its Success flag is true. A missing body, a false flag or
	 * a parse error all give false.
	 */
	public boolean SelectPerson(int PersonId) {
		boolean result = false;
		String url = rootUrl + token + "/QM_User_Person/SelectPerson?PersonId=" + PersonId;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject jo = new JSONObject(string);
				if (jo.getBoolean("Success")) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public List<Pet> getPets() {
		return null;
	}
	
	public Pet getPet() {
		return null;
	}
	
	public Field getField() {
		return null;
	}
	
	/**
	 * Unlike the other list readers, this always returns a list and never null. No body, a false
	 * Success, or a JSON error leave it empty or partly filled. Only JSONException is caught here.
	 */
	public List<Field> getFields() {
		List<Field> os = new ArrayList<Field>();
		String url = rootUrl + token + "/QM_Fields/Get";
		String string = get(url);
		if(string != null) {
			try {
				JSONObject jo = new JSONObject(string);
				if(jo.getBoolean("Success")) {
					JSONArray ja = jo.getJSONArray("Data");
					for(int i=0; i<ja.length(); i++) {
						JSONObject joo = ja.getJSONObject(i);
						Field o = new Field();
						json2Field(joo, o);
						os.add(o);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return os;
	}
	
	/**
	 * Coordinate-based start. The doubles are written with Java's default formatting, for example
	 * 31.2 becomes "31.2".
	 */
	public String startRun(double Lat, double Lng, int RunType, int RunMode, int FUserId, int Level_Length, int IsSchool) {
		String url = rootUrl + token + "/QM_Runs/StartRun?Lat=" + Lat + "&Lng=" + Lng + "&RunType=" + RunType + "&RunMode=" + RunMode + "&FUserId=" + FUserId + "&Level_Length=" + Level_Length + "&IsSchool=" + IsSchool;
		return get(url);
	}
	
	/**
	 * Same parameters and query as startRun, sent to the school variant of the endpoint.
	 */
	public String startRunForSchool(double Lat, double Lng, int RunType, int RunMode, int FUserId, int Level_Length, int IsSchool) {
		String url = rootUrl + token + "/QM_Runs/StartRunForSchool?Lat=" + Lat + "&Lng=" + Lng + "&RunType=" + RunType + "&RunMode=" + RunMode + "&FUserId=" + FUserId + "&Level_Length=" + Level_Length + "&IsSchool=" + IsSchool;
		return get(url);
	}
	
	/**
	 * Field-based overload. It identifies the run by field and point number instead of coordinates
	 * and level length.
	 */
	public String startRun(Integer fieldId, Integer runType, Integer runMode, Integer fUserId, String PointNo) {
		String url = rootUrl + token + "/QM_Runs/StartRun?FieldId=" + fieldId + "&RunType=" + runType + "&RunMode=" + runMode + "&FUserId=" + fUserId + "&PointNo=" + PointNo;
		return get(url);
	}
	
	// Picks 10 distinct random letters; the letter at index d stands for digit d.
	public String EncryptKey() {
		String myKey = key;
		String result = "";
		for(int i=0;i<10;i++){
			int position = random.nextInt(myKey.length());
			result += myKey.charAt(position);
			myKey = myKey.replace(myKey.charAt(position) + "", "");
		}
		return result;
	}
	
	/**
	 * Each numeric value is sent as letters rather than digits. Every value that gets encoded must
	 * be non-null and non-negative, since each character of its decimal form is parsed as a single
	 * digit. IsSchool chooses the endpoint. Only the non-school branch encodes diamonds and
	 * diamondTreasures, so those two may be null when IsSchool is true. S6 is always sent empty.
	 */
	public String endRun(String runId, Integer times, Integer lengths, Integer scores, Integer goldCoins, Integer diamonds, Integer diamondTreasures, Integer IsFinished, boolean IsSchool) {
		// One key is drawn per call and shared by every value in this request, so the server needs
		// the S8 value to map the letters back.
		String checkString = EncryptKey();
		// Each decimal digit is replaced by the key letter at that index.
		String Times = "";
		for (int i = 0; i < times.toString().length(); i++) {
			Times += checkString.charAt(Integer.parseInt(times.toString().charAt(i) + ""));
		}
		String Lengths = "";
		for (int i = 0; i < lengths.toString().length(); i++) {
			Lengths += checkString.charAt(Integer.parseInt(lengths.toString().charAt(i) + ""));
		}
		String Scores = "";
		for (int i = 0; i < scores.toString().length(); i++) {
			Scores += checkString.charAt(Integer.parseInt(scores.toString().charAt(i) + ""));
		}
		String GoldString = "";
		for (int i = 0; i < goldCoins.toString().length(); i++) {
			GoldString += checkString.charAt(Integer.parseInt(goldCoins.toString().charAt(i) + ""));
		}
		String url;
		if (!IsSchool) {
			String DiamondString = "";
			for (int i = 0; i < diamonds.toString().length(); i++) {
				DiamondString += checkString.charAt(Integer.parseInt(diamonds.toString().charAt(i) + ""));
			}
			String DiamondTreasuresString = "";
			for (int i = 0; i < diamondTreasures.toString().length(); i++) {
				DiamondTreasuresString += checkString.charAt(Integer.parseInt(diamondTreasures.toString().charAt(i) + ""));
			}
			url = rootUrl + token + "/QM_Runs/EndRun?"
					+ "S1=" + runId
					+ "&S2=" + Scores
					+ "&S3=" + GoldString
					+ "&S4=" + Times
					+ "&S5=" + Lengths
					+ "&S6=" + ""
					+ "&S7=" + IsFinished
					+ "&S8=" + checkString
					+ "&S9=" + DiamondString
					+ "&S10=" + DiamondTreasuresString;
		}else {
			url = rootUrl + token + "/QM_Runs/EndRunForSchool?"
					+ "S1=" + runId
					+ "&S2=" + Scores
					+ "&S3=" + GoldString
					+ "&S4=" + Times
					+ "&S5=" + Lengths
					+ "&S6=" + ""
					+ "&S7=" + IsFinished
					+ "&S8=" + checkString;
		}
		return get(url);
	}
	
	/**
	 * Same letter encoding as endRun with a fresh key from EncryptKey. All six numeric values are
	 * always encoded, so none may be null or negative. The run is identified by YPID and sent to
	 * the EndRunForYuePao endpoint.
	 */
	public String endYuePaoRun(String YPID, Integer times, Integer lengths, Integer scores, Integer goldCoins, Integer diamonds, Integer diamondTreasures, Integer IsFinished) {
		String checkString = EncryptKey();
		String Times = "";
		for (int i = 0; i < times.toString().length(); i++) {
			Times += checkString.charAt(Integer.parseInt(times.toString().charAt(i) + ""));
		}
		String Lengths = "";
		for (int i = 0; i < lengths.toString().length(); i++) {
			Lengths += checkString.charAt(Integer.parseInt(lengths.toString().charAt(i) + ""));
		}
		String Scores = "";
		for (int i = 0; i < scores.toString().length(); i++) {
			Scores += checkString.charAt(Integer.parseInt(scores.toString().charAt(i) + ""));
		}
		String GoldString = "";
		for (int i = 0; i < goldCoins.toString().length(); i++) {
			GoldString += checkString.charAt(Integer.parseInt(goldCoins.toString().charAt(i) + ""));
		}
		String DiamondString = "";
		for (int i = 0; i < diamonds.toString().length(); i++) {
			DiamondString += checkString.charAt(Integer.parseInt(diamonds.toString().charAt(i) + ""));
		}
		String DiamondTreasuresString = "";
		for (int i = 0; i < diamondTreasures.toString().length(); i++) {
			DiamondTreasuresString += checkString.charAt(Integer.parseInt(diamondTreasures.toString().charAt(i) + ""));
		}
		String url = rootUrl + token + "/QM_Runs/EndRunForYuePao?"
				+ "S1=" + YPID
				+ "&S2=" + Scores
				+ "&S3=" + GoldString
				+ "&S4=" + Times
				+ "&S5=" + Lengths
				+ "&S6=" + ""
				+ "&S7=" + IsFinished
				+ "&S8=" + checkString
				+ "&S9=" + DiamondString
				+ "&S10=" + DiamondTreasuresString;
		return get(url);
	}

	/**
	 * Does not check Success. Any body with a Data array is turned into maps, and Rank is the
	 * 1-based position in that array, so the server's ordering decides the ranking. Most fields
	 * are read as strings, so numeric values become text; Scores alone is kept as an int. Returns
	 * null on no body, and a partial list if parsing fails partway.
	 */
	public List<Map<String, Object>> getFriendRankings() {
		List<Map<String, Object>> o = null;
		String url = rootUrl + token + "/QM_User_Friends/GetFriendInfos";
		String string = get(url);
		if (string != null) {
			JSONObject jo;
			try {
				jo = new JSONObject(string);
				JSONArray arr = jo.getJSONArray("Data");
				o = new ArrayList<Map<String,Object>>();
				for (int i = 0; i < arr.length(); i++) {
					jo = arr.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("Rank", i+1);
					if (jo.has("UserID")) {
						map.put("UserID", jo.getString("UserID"));
					}
					if (jo.has("NickName")) {
						map.put("NickName", jo.getString("NickName"));
					}
					if (jo.has("Sex")) {
						map.put("Sex", jo.getString("Sex"));
					}
					if (jo.has("Lengths")) {
						map.put("Lengths", jo.getString("Lengths"));
					}
					if (jo.has("Times")) {
						map.put("Times", jo.getString("Times"));
					}
					if (jo.has("PersonId")) {
						map.put("PersonId", jo.getString("PersonId"));
					}
					if (jo.has("Scores")) {
						map.put("Scores", jo.getInt("Scores"));
					}
					if (jo.has("HeadImgUrl")) {
						map.put("HeadImgUrl", jo.getString("HeadImgUrl"));
					}
					if (jo.has("PersonLevel")) {
						map.put("PersonLevel", jo.getString("PersonLevel"));
					}
					if (jo.has("Lifes")) {
						map.put("Lifes", jo.getString("Lifes"));
					}
					o.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return o;
	}
	
	/**
	 * Only the message is URL-encoded; the two ids are plain integers.
	 */
	public String AddFriend(Integer fromUserId, Integer toUserId, String message) {
		String url = rootUrl + token + "/QM_User_Friends/AddFriend?FromUserId=" + fromUserId + "&ToUserId=" + toUserId + "&Message=" + encode(message);
		return get(url);
	}

	/**
	 * Text that starts with "1", has 11 characters and passes LegalString.isDigit is sent raw as
	 * both NickName and Mobile. Anything else is URL-encoded as NickName only, with Mobile left
	 * empty; "13800000000" takes the first branch and "Tom" the second. A null argument throws
	 * before any request is made.
	 */
	public List<Map<String, Object>> GetUsrerByCondition(String NickNameOrMobile) {
		List<Map<String, Object>> list = null;
		String url = null;
		if (NickNameOrMobile.startsWith("1") && LegalString.isDigit(NickNameOrMobile) && NickNameOrMobile.length() == 11) {
			url = rootUrl + token + "/QM_User_Friends/GetUsrerByCondition?NickName=" + NickNameOrMobile + "&Mobile=" + NickNameOrMobile;
		}else{
			url = rootUrl + token + "/QM_User_Friends/GetUsrerByCondition?NickName=" + encode(NickNameOrMobile) + "&Mobile=";
		}
		String string = get(url);
		if (string != null) {
			JSONObject json;
			try {
				json = new JSONObject(string);
				boolean hasData = json.getBoolean("Success");
				if (hasData) {
					list = new ArrayList<Map<String,Object>>();
					JSONArray array = json.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jo = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						if (jo.has("UserID")) {
							map.put("UserID", jo.get("UserID"));
						}
						if (jo.has("NickName")) {
							map.put("NickName", jo.get("NickName"));
						}
						if (jo.has("Sex")) {
							map.put("Sex", jo.get("Sex"));
						}
						if (jo.has("Lat")) {
							map.put("Lat", jo.get("Lat"));
						}
						if (jo.has("Lng")) {
							map.put("Lng", jo.get("Lng"));
						}
						if (jo.has("OldYears")) {
							map.put("OldYears", jo.get("OldYears"));
						}
						if (jo.has("LastTime")) {
							map.put("LastTime", jo.get("LastTime"));
						}
						if (jo.has("HeadImgUrl")) {
							map.put("HeadImgUrl", jo.get("HeadImgUrl"));
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Writes PageIndex and PageCount from the response into myApp before reading Data, so the
	 * paging state updates even if a later element fails to parse. Entries whose UserID text
	 * equals the given UserID are left out. Entries with no UserID key are kept. Sex, oldYears and
	 * LastTime are appended unencoded.
	 */
	public List<Map<String, Object>> getUserByLatLng(MyApplication myApp, String UserID, double minLat, double minLng, double maxLat, double maxLng, String Sex, String oldYears, String LastTime, Integer PageIndex) {
		List<Map<String, Object>> list = null;
		String url = rootUrl + token + "/QM_User_Friends/GetUserByLatLng?minLat=" + minLat
				+ "&minLng=" + minLng
				+ "&maxLat=" + maxLat
				+ "&maxLng=" + maxLng
				+ "&Sex=" + Sex
				+ "&OldYears=" + oldYears
				+ "&LastTime=" + LastTime
				+ "&PageIndex=" + PageIndex;
		String string = get(url);
		if (string != null) {
			JSONObject json;
			try {
				boolean Success;
				json = new JSONObject(string);
				Success = json.getBoolean("Success");
				if (Success) {
					list = new ArrayList<Map<String,Object>>();
					myApp.setPageIndex(json.getInt("PageIndex"));
					myApp.setPageCount(json.getInt("PageCount"));
					JSONArray array = json.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jo = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						boolean has = jo.has("UserID");
						if (has) {
							String ss = jo.get("UserID").toString();
							// Compares as strings because the JSON value may be a number. For
							// example, a server value of 42 matches UserID "42".
							if (ss.equals(UserID)) {
								continue;
							}else {
								map.put("UserID", jo.get("UserID"));
							}
						}
						if (jo.has("NickName")) {
							map.put("NickName", jo.get("NickName"));
						}
						if (jo.has("Sex")) {
							map.put("Sex", jo.get("Sex"));
						}
						if (jo.has("Lat")) {
							map.put("Lat", jo.get("Lat"));
						}
						if (jo.has("Lng")) {
							map.put("Lng", jo.get("Lng"));
						}
						if (jo.has("OldYears")) {
							map.put("OldYears", jo.get("OldYears"));
						}
						if (jo.has("LastTime")) {
							map.put("LastTime", jo.get("LastTime"));
						}
						if (jo.has("HeadImgUrl")) {
							map.put("HeadImgUrl", jo.get("HeadImgUrl"));
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Null province, city and district become empty strings so the URL does not contain the text
	 * "null". Title and ADRText are URL-encoded; the rest are appended raw. Returns true only when
	 * Success is true; a null body, a false flag or any exception give false.
	 */
	public boolean uploadAssemble(String Title, double ADRLat, double ADRLng, String ADRText, String ADR_Province, String ADR_City, String ADR_District, String Types, String JJDateTime, String Limit_Sex, int Limit_Old_From, int Limit_Old_To) {
		if (ADR_Province == null) {
			ADR_Province = "";
		}
		if (ADR_City == null) {
			ADR_City = "";
		}
		if (ADR_District == null) {
			ADR_District = "";
		}
		// JJDateTime is not passed through encode, so its spaces are escaped by hand. For example,
		// "2020-01-02 08:00" becomes "2020-01-02%2008:00". A null JJDateTime throws here.
		JJDateTime = JJDateTime.replace(" ", "%20");
		String url = rootUrl + token + "/QM_JiJie/AddJiJie?Title=" + encode(Title)
				+ "&ADRLat=" + ADRLat
				+ "&ADRLng=" + ADRLng
				+ "&ADRText=" + encode(ADRText)
				+ "&ADR_Province=" + ADR_Province
				+ "&ADR_City=" + ADR_City
				+ "&ADR_District=" + ADR_District
				+ "&Types=" + Types
				+ "&JJDateTime=" + JJDateTime
				+ "&Limit_Sex=" + Limit_Sex
				+ "&Limit_Old_From=" + Limit_Old_From
				+ "&Limit_Old_To=" + Limit_Old_To;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject json = new JSONObject(string);
				boolean Success = json.getBoolean("Success");
				if (Success) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns null on no body, a false Success or an unparsable envelope. Each map holds only the
	 * keys present among IIDD, Title, ADRLat, ADRLng, JJDateTime and ADRText, kept in their JSON
	 * types.
	 */
	public List<Map<String, Object>> getAssembleByLatLng(double minLat, double minLng, double maxLat, double maxLng, int PageNo) {
		String url = rootUrl + token + "/QM_JiJie/GetJiJieByLatLng?minLat=" + minLat
				+ "&minLng=" + minLng
				+ "&maxLat=" + maxLat
				+ "&maxLng=" + maxLng
				+ "&PageNo=" + PageNo;
		List<Map<String, Object>> list = null;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject json = new JSONObject(string);
				boolean hasData = json.getBoolean("Success");
				if (hasData) {
					list = new ArrayList<Map<String,Object>>();
					JSONArray array = json.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						if (obj.has("IIDD")) {
							map.put("IIDD", obj.get("IIDD"));
						}
						if (obj.has("Title")) {
							map.put("Title", obj.get("Title"));
						}
						if (obj.has("ADRLat")) {
							map.put("ADRLat", obj.get("ADRLat"));
						}
						if (obj.has("ADRLng")) {
							map.put("ADRLng", obj.get("ADRLng"));
						}
						if (obj.has("JJDateTime")) {
							map.put("JJDateTime", obj.get("JJDateTime"));
						}
						if (obj.has("ADRText")) {
							map.put("ADRText", obj.get("ADRText"));
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Same response handling and map shape as getAssembleByLatLng, filtered by region names that
	 * are appended to the URL unencoded.
	 */
	public List<Map<String, Object>> getAssembleByShengShiQu(String Province, String City, String District, int PageNo) {
		List<Map<String, Object>> list = null;
		String url = rootUrl + token + "/QM_JiJie/GetJiJieByShengShiQu?Province=" + Province
				+ "&City=" + City
				+ "&District=" + District
				+ "&PageNo=" + PageNo;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject json = new JSONObject(string);
				boolean hasData = json.getBoolean("Success");
				if (hasData) {
					list = new ArrayList<Map<String,Object>>();
					JSONArray array = json.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						if (obj.has("IIDD")) {
							map.put("IIDD", obj.get("IIDD"));
						}
						if (obj.has("Title")) {
							map.put("Title", obj.get("Title"));
						}
						if (obj.has("ADRLat")) {
							map.put("ADRLat", obj.get("ADRLat"));
						}
						if (obj.has("ADRLng")) {
							map.put("ADRLng", obj.get("ADRLng"));
						}
						if (obj.has("JJDateTime")) {
							map.put("JJDateTime", obj.get("JJDateTime"));
						}
						if (obj.has("ADRText")) {
							map.put("ADRText", obj.get("ADRText"));
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * The list is created before the envelope is parsed, so any received body yields a non-null
	 * list, empty when Success is false. Null comes back only when no body arrives. Each map gets
	 * ID as its 1-based position, so the third field returned has ID 3.
	 */
	public List<Map<String, Object>> getLatLngFields(String city, LatLng latlng) {
		List<Map<String, Object>> list = null;
		String url = rootUrl + token + "/QM_Fields/GetFieldsByLngLat?" +
				"City=" + city +
				"&Lng=" + latlng.longitude +
				"&Lat=" + latlng.latitude;
		String string = get(url);
		if (string != null) {
			try {
				list = new ArrayList<Map<String,Object>>();
				JSONObject json = new JSONObject(string);
				boolean Success = json.getBoolean("Success");
				if (Success) {
					JSONArray array = json.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ID", i+1);
						if (obj.has("Distance2LonLat")) {
							map.put("Distance2LonLat", obj.get("Distance2LonLat"));
						}
						if (obj.has("FieldId")) {
							map.put("FieldId", obj.get("FieldId"));
						}
						if (obj.has("FieldName")) {
							map.put("FieldName", obj.get("FieldName"));
						}
						if (obj.has("Lat")) {
							map.put("Lat", obj.get("Lat"));
						}
						if (obj.has("Lng")) {
							map.put("Lng", obj.get("Lng"));
						}
						if (obj.has("City")) {
							map.put("City", obj.get("City"));
						}
						if (obj.has("FieldVersion")) {
							map.put("FieldVersion", obj.get("FieldVersion"));
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Returns null on no body, a false Success or a JSON error; otherwise one Point per Data
	 * element, filled by json2Point.
	 */
	public List<Point> getPoints(Integer fieldId) {
		List<Point> points = null;
		String string = get(rootUrl + token + "/QM_Points/Get?" + "FieldId=" + fieldId);
		if(string != null) {
			try {
				JSONObject jo = new JSONObject(string);
				if(jo.getBoolean("Success")) {
					points = new ArrayList<Point>();
					JSONArray pointArr = jo.getJSONArray("Data");
					for(int i=0; i<pointArr.length(); i++) {
						JSONObject pointJo = pointArr.getJSONObject(i);
						Point point = new Point();
						json2Point(pointJo, point);
						points.add(point);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return points;
	}
	
	/**
	 * Lengths is an int, and the coordinates use Java's default double formatting.
	 */
	public String createJoinRun(double Lat, double Lng, int Lengths) {
		String url = rootUrl + token + "/QM_YuePao/AddYuePaoByPoints?Lat=" + Lat + "&Lng=" + Lng + "&Lengths=" + Lengths;
		return get(url);
	}
	
	public String getYuePaoMsg(String YPID) {
		String url = rootUrl + token + "/QM_YuePao/GetYuePaoByYPID?YPID=" + YPID;
		return get(url);
	}

	/**
	 * True only when the response carries Success true; a missing body or parse error gives false.
	 */
	public boolean joinYuePao(String YPID) {
		boolean Success = false;
		String url = rootUrl + token + "/QM_YuePao/JoinYuePao?YPID=" + YPID;
		String string = get(url);
		if (string != null) {
			try {
				boolean hasData = new JSONObject(string).getBoolean("Success");
				if (hasData) {
					Success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Success;
	}

	/**
	 * GameName, GameType, Intro, Creater and Address are URL-encoded. CheckCode, Country, Province
	 * and City are appended raw. GameDate is escaped by hand, so only its spaces become %20. A
	 * null GameDate throws before any request is made.
	 */
	public String createHuntGame(String GameName, String GameType, String GameDate, String Intro, Integer IsLimited, Integer PCount, String Creater, String CheckCode, String Address, String Country, String Province, String City) {
		GameDate = GameDate.replace(" ", "%20");
		Intro = encode(Intro);
		String url = rootUrl + token + "/QM_Games/AddGame?GameName=" + encode(GameName)
				+ "&GameType=" + encode(GameType)
				+ "&GameDate=" + GameDate
				+ "&Intro=" + Intro
				+ "&IsLimited=" + IsLimited
				+ "&PCount=" + PCount
				+ "&Creater=" + encode(Creater)
				+ "&CheckCode=" + CheckCode
				+ "&Address=" + encode(Address)
				+ "&Country=" + Country
				+ "&Province=" + Province
				+ "&City=" + City;
		return get(url);
	}
	
	/**
	 * Same encoding rules as createHuntGame, with GameId placed first and sent unencoded.
	 */
	public String EditGame(String GameId, String GameName, String GameType, String GameDate, String Intro, Integer IsLimited, Integer PCount, String Creater, String CheckCode, String Address, String Country, String Province, String City) {
		GameDate = GameDate.replace(" ", "%20");
		Intro = encode(Intro);
		String url = rootUrl + token + "/QM_Games/EditGame?GameId=" + GameId
				+"&GameName=" + encode(GameName)
				+ "&GameType=" + encode(GameType)
				+ "&GameDate=" + GameDate
				+ "&Intro=" + Intro
				+ "&IsLimited=" + IsLimited
				+ "&PCount=" + PCount
				+ "&Creater=" + encode(Creater)
				+ "&CheckCode=" + CheckCode
				+ "&Address=" + encode(Address)
				+ "&Country=" + Country
				+ "&Province=" + Province
				+ "&City=" + City;
		return get(url);
	}
	
	public String GetMyGameStatusByGameId(String GameId) {
		String url = rootUrl + token + "/QM_Games/GetMyGameStatusByGameId?GameId=" + GameId;
		return get(url);
	}

	public String MyCreatedGames() {
		String url = rootUrl + token + "/QM_Games/MyCreatedGames";
		return get(url);
	}

	public String MyJoinedGames() {
		String url = rootUrl + token + "/QM_Games/MyJoinedGames";
		return get(url);
	}

	/**
	 * Only GameName is URL-encoded; the region names and page number are appended as given.
	 */
	public String SearchGame(String GameName, String Country, String Province, String City, Integer PageNum) {
		String url = rootUrl + token + "/QM_Games/SearchGames?GameName=" + encode(GameName)
				+ "&Country=" + Country
				+ "&Province=" + Province
				+ "&City=" + City
				+ "&PageNum=" + PageNum;
		return get(url);
	}

	public String SetGameStation(String GameId, Integer Station) {
		String url = rootUrl + token + "/QM_Games/SetGameStation?GameId=" + GameId + "&Station=" + Station;
		return get(url);
	}
	
	/**
	 * True only when Success is true in the response; otherwise false, including on parse errors.
	 */
	public boolean StartGameRace(String IIDD) {
		boolean result = false;
		String url = rootUrl + token + "/QM_Games/StartGame?IIDD=" + IIDD;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject json = new JSONObject(string);
				boolean Success = json.getBoolean("Success");
				if (Success) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * The times are not encoded individually. Instead, every space in the finished URL becomes
	 * %20, which covers spaces in StartTime and EndTime.
	 */
	public String FinishGameRace(String IIDD, String StartTime, String EndTime, Integer Lengths, Integer Scores, Integer Times, Integer LastPoint) {
		String url = rootUrl + token + "/QM_Games/FinishGame?IIDD=" + IIDD
				+ "&StartTime=" + StartTime
				+ "&EndTime=" + EndTime
				+ "&Lengths=" + Lengths
				+ "&Scores=" + Scores
				+ "&Times=" + Times
				+ "&LastPoint=" + LastPoint;
		url = url.replace(" ", "%20");
		return get(url);
	}
	
	public String UpdateLastPoint(String IIDD, int Lengths, int Times, int lastPoint) {
		String url = rootUrl + token + "/QM_Games/UpdateLastPoint?IIDD=" + IIDD
				+ "&Lengths=" + Lengths
				+ "&Times=" + Times
				+ "&LastPoint=" + lastPoint;
		return get(url);
	}
	
	public String RefreshFinalRanking(String GameId) {
		String url = rootUrl + token + "/QM_Games/RefreshFinalRanking?GameId=" + GameId;
		return get(url);
	}

	public String GetGameInfoByGameId(String GameId) {
		String url = rootUrl + token + "/QM_Games/GetGameInfoByGameId?GameId=" + GameId;
		return get(url);
	}
	
	public String GetGameRankingByGameId(String GameId) {
		String url = rootUrl + token + "/QM_Games/GetGameRankingByGameId?GameId=" + GameId;
		return get(url);
	}

	public String joinHuntGame(String GameId, String CheckCode) {
		String url = rootUrl + token + "/QM_Games/JoinGame?GameId=" + GameId + "&CheckCode=" + CheckCode;
		return get(url);
	}
	
	/**
	 * OrderId and the coordinates are appended raw. The result is true only when the response's
	 * Success flag is true.
	 */
	public boolean addGamePoint(String GameId, Integer OrderId, double Lat, double Lng) {
		boolean Success = false;
		String url = rootUrl + token + "/QM_Games/AddGamePoints?GameId=" + GameId + "&OrderId=" + OrderId + "&Lat=" + Lat + "&Lng=" + Lng;
		String string = get(url);
		if (string != null) {
			try {
				boolean hasData = new JSONObject(string).getBoolean("Success");
				if (hasData) {
					Success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Success;
	}
	
	/**
	 * Unlike json2Point, every key here is required. A missing IIDD, OrderId, Lat or Lng throws,
	 * is caught, and leaves the points added so far. Returns null on no body or a false Success.
	 */
	public List<Point> getGamePointsByGameId(String GameId) {
		List<Point> points = null;
		String url = rootUrl + token + "/QM_Games/GetGamePointsByGameId?GameId=" + GameId;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject json = new JSONObject(string);
				boolean Success = json.getBoolean("Success");
				if (Success) {
					points = new ArrayList<Point>();
					JSONArray array = json.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jo = array.getJSONObject(i);
						Point point = new Point();
						point.setIIDD(jo.getString("IIDD"));
						point.setOrderId(jo.getInt("OrderId"));
						point.setLat(jo.getDouble("Lat"));
						point.setLng(jo.getDouble("Lng"));
						points.add(point);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return points;
	}
	
	/**
	 * True only on a body whose Success is true; a missing body or parse error leaves false.
	 */
	public boolean deleteGamePointsByGameId(String GameId) {
		boolean result = false;
		String url = rootUrl + token + "/QM_Games/DeleteGamePointsByGameId?GameId=" + GameId;
		String string = get(url);
		if (string != null) {
			try {
				JSONObject json = new JSONObject(string);
				boolean Success = json.getBoolean("Success");
				if (Success) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A body without a Success key counts as failure rather than throwing. The result is true only
	 * when the key is present and true.
	 */
	public boolean SetLastLatLngByField(Integer UserId, Integer FieldId, double lat, double lng) {
		boolean sendSuccess = false;
		String url = rootUrl + token + "/QM_User_Field/SetLastLatLngByField?" + "UserId=" + UserId + "&FieldId=" + FieldId + "&Lat=" + lat + "&Lng=" + lng;
		String string = get(url);
		if(string != null) {
			try {
				JSONObject jo = new JSONObject(string);
				if(jo.has("Success")) {
					boolean b = jo.getBoolean("Success");
					if(b) {
						sendSuccess = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sendSuccess;
	}
	
	public Boolean sendFriendInvite(Integer userId) {
		return false;
	}
	
	public Boolean acceptFriendInvite(Integer userFriendIidd) {
		return false;
	}
	
	/**
	 * Returns the raw body, or null when get fails, leaving the caller to parse it.
	 */
	public String buyPerson(Integer personId) {
		String url = rootUrl + token + "/QM_User_Person/BuyPerson?PersonId=" + personId;
		return get(url);
	}
	
	public String ShowPersonList() {
		String url = rootUrl + token + "/QM_User_Person/ShowPersonList";
		return get(url);
	}

	public String upgradePerson(Integer personId) {
		String url = rootUrl + token + "/QM_User_Person/UpgradePerson?PersonId=" + personId;
		return get(url);
	}
	
	public String buyGold(Integer gold) {
		String url = rootUrl + token + "/QM_User_Static/BuyGold?Gold=" + gold;
		return get(url);
	}
	
	public String buyDiamond(Integer diamond) {
		String url = rootUrl + token + "/QM_User_Static/BuyDiamond?Diamond=" + diamond;
		return get(url);
	}
	
	/**
	 * Sends the amount under the Diamonds query name to the ReduceDiamonds endpoint.
	 */
	public String SpendDiamond(Integer diamond) {
		String url = rootUrl + token + "/QM_User_Static/ReduceDiamonds?Diamonds=" + diamond;
		return get(url);
	}
	
	public String buyPower(Integer power) {
		String url = rootUrl + token + "/QM_User_Static/BuyPower?Power=" + power;
		return get(url);
	}

    /**
     * Copies each key into the Point only when it is present, so a partial JSON object leaves the
     * other fields at their defaults. Lat and Lng are read as doubles.
     */
    private void json2Point(JSONObject pointJo, Point point) throws JSONException {
	if(pointJo.has("PointId")) {
		point.setPointId(pointJo.getInt("PointId"));
	}
	if(pointJo.has("PointNo")) {
		point.setPointNo(pointJo.getString("PointNo"));
	}
	if(pointJo.has("PointName")) {
		point.setPointName(pointJo.getString("PointName"));
	}
	if(pointJo.has("FieldId")) {
		point.setFieldId(pointJo.getInt("FieldId"));
	}
	if(pointJo.has("Lat")) {
		point.setLat(pointJo.getDouble("Lat"));
	}
	if(pointJo.has("Lng")) {
		point.setLng(pointJo.getDouble("Lng"));
	}
	if(pointJo.has("IsValue")) {
		// IsValue is read as text and turned into a Boolean, which is true only for the text
		// "true" in any case. Any other text, such as "1", gives false.
		point.setIsValue(new Boolean(pointJo.getString("IsValue")));
	}
}
    
	/**
	 * Fills a Field from one element of the fields array. Every key is optional, and IsOpen and
	 * Borders are kept as raw strings.
	 */
	private void json2Field(JSONObject jo, Field f) throws JSONException {
		if(jo.has("FieldId")) {
			f.setFieldId(jo.getInt("FieldId"));
		}
		if(jo.has("FieldName")) {
			f.setFieldName(jo.getString("FieldName"));
		}
		if(jo.has("Lat")) {
			f.setLat(jo.getDouble("Lat"));
		}
		if(jo.has("Lng")) {
			f.setLng(jo.getDouble("Lng"));
		}
		if(jo.has("IsOpen")) {
			f.setIsOpen(jo.getString("IsOpen"));
		}
		if(jo.has("Intro")) {
			f.setIntro(jo.getString("Intro"));
		}
		if(jo.has("Borders")) {
			f.setBorders(jo.getString("Borders"));
		}
		if(jo.has("Country")) {
			f.setCountry(jo.getString("Country"));
		}
		if(jo.has("Province")) {
			f.setProvince(jo.getString("Province"));
		}
		if(jo.has("City")) {
			f.setCity(jo.getString("City"));
		}
	}
}
