/*
 * Holds state that every screen shares for the life of the process. onCreate reads settings from
 * the manifest's application meta-data and the package version name. It then initialises the map
 * SDK, creates the HttpManager pointed at the API root, and loads the person records from the
 * local database. All other members are getters and setters for session data such as login state,
 * currencies, location, the current run or field, and paging. Everything is held only in memory.
 */
package com.callaren.ipk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Person;
import com.callaren.ipk.model.PersonLevel;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.model.Run;
import com.callaren.ipk.model.SchoolRun;
import com.callaren.ipk.model.User;
import com.callaren.ipk.model.UserLevelIndex;
import com.callaren.ipk.model.UserPerson;
import com.callaren.ipk.model.UserStatic;

import java.util.List;
import java.util.Map;

/**
 * 注意：该类的所有的变量，在App关闭时，都会自动进行回收
 *
 */
public class MyApplication extends Application{

	//当前运行的机器是否是调试机器
	private Boolean isDebug;
	
	/**
	 * Read from the "ApiRootUrl" meta-data in onCreate and handed to the HttpManager as its root
	 * URL.
	 */
	public String apiRootUrl;			//服务器地址
	public String version;//当前版本信息
	
	/**
	 * Read from the "WeiXinAppID" meta-data entry.
	 */
	public String appID;
	
	private String authorizationCode;	//微信授权码 
	private String authorizationAccessToken;	//微信AccessToken
	/*
	 * 其他软件的下载地址 如 APK
	 */
	public String apkUrl;
	
	/**
	 * Read from the "scanUrl" meta-data; per its original comment, it is the prefix for URLs
	 * produced by scanning.
	 */
	public String scanUrl;
	
	
	private String name;				//当前运行的机器的名字		(对应用户表)
	private Integer UserID;				//当前运行机器的ID号 		(对应用户表)
	/**
	 * Boxed and starts false; getIsLogin hands back this Boolean as is.
	 */
	private Boolean isLogin=false;		//当前运行的机器是否已经登陆了
	private Byte[] img;					//当前运行的机器对应的图标 	(对应用户表)
	
	private Integer gold;				//当前运行的机器对应的金币数  (对应用户表)
	private Integer diamond;			//当前运行的机器对应的钻石数	(对应用户表)
	private Float power;				//当前运行的机器对应的体力值 	(对应用户表)
	/**
	 * A primitive int whose setter takes an Integer, so passing null to setAddLife throws
	 * NullPointerException on unboxing.
	 */
	private int addLife;				//记录用户增加体力值
	
	private List<Person> persons;		//豆子实体集合
	
	private int score;					//当前的等级 (对应用户表)
	
	private User user;					//用户类实例对象
	private String code;				//登录 验证码
	
	private Boolean gpsStatus=false;	//当前gps默认未开
	
	private LatLng latlng;				//gps信息 【注意这里面导入的不是和谷歌包相对应的包】  
	
	private BDLocation location;		//百度使用的gps信息
	private List<LatLng> gamePoints;	//定位开始比赛需要的点集合
	
	private UserStatic userStatic;		//用户静态数据
	
	private HttpManager httpManager;	// 访问服务器
	
	private boolean loadFields=true; 	//正在載入自己建立和加入的場地
	
	private Person person;				//撒豆成兵的人
	
	private List<UserPerson> userPersons;	//用户拥有的人数据
	private UserPerson userPerson;		//玩家拥有的人
	
	private PersonLevel personLevel;	//人等级
	private List<PersonLevel> personLevels;
	
	private List<UserLevelIndex> userLevelIndexs;	//用户场地等级
	
	private List<Map<String, Object>> temp;	//玩家抢地successed时List<Map<String,Object>> 的数据
	
	private List<Point> points;			//当前场地所有的点信息
	
	/**
	 * Both paging values start at 1 and change only through their setters.
	 */
	private int PageIndex=1;			//选择加入我创建场地时候使用分页标志
	private int PageCount=1;			//（一共多少页）
	
	private Run run;					// 当前的跑步实体 
	private SchoolRun schoolRun;		// 当前的夺分赛实体
	private Field field;				//当前场地
	
	private boolean WXQuanShare=false;	//是否分享到朋友圈
	private boolean isFirstFields=true;	//是否第一次查询周围场地
	
	
	private List<Map<String,Object>> rewardList;	//用户领取的所有奖励(包括未领取的)
	
	//该项目所有的静态常量资源  人物图片
	public static Integer[] personImgArr={
		R.drawable.p1,R.drawable.p2,R.drawable.p3,R.drawable.p4
	};
	//人物描边图片
	public static Integer[] personDImgArr={
		R.drawable.p1_d,R.drawable.p2_d,R.drawable.p3_d,R.drawable.p4_d
	};

	
	public String getAuthorizationCode() {
		return this.authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getAuthorizationAccessToken() {
		return this.authorizationAccessToken;
	}

	public void setAuthorizationAccessToken(String authorizationAccessToken) {
		this.authorizationAccessToken = authorizationAccessToken;
	}

	/**
	 * Order matters here: apiRootUrl must be read before setRootUrl is called. Any exception stops
	 * every later step. For example, if the manifest declares no meta-data, appInfo.metaData is
	 * null and the first read throws. Then version, the SDK setup, httpManager and persons all
	 * stay unset.
	 */
	@Override
	public void onCreate() {
		super.onCreate();	
			try {
				ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				

				// Bundle.getBoolean gives false when the key is absent.
				isDebug = appInfo.metaData.getBoolean("IsDebug");
				//获取 API 根路径
				apiRootUrl = appInfo.metaData.getString("ApiRootUrl");
				// Bundle.getString gives null for an absent key, so these fields can be null even
				// when onCreate succeeds.
				appID=appInfo.metaData.getString("WeiXinAppID");
				
				//微信扫描生成的网址前辍
				scanUrl=appInfo.metaData.getString("scanUrl");
				apkUrl=appInfo.metaData.getString("apkDownloadUrl");
				
				PackageManager pm = this.getPackageManager();  
                // Flags 0 are enough because only versionName is used.
                PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);           
                version=pi.versionName;				
				
			//百度地图初始化
			SDKInitializer.initialize(this); //this为Context，可以是Application，也可以是Activity			
			// Must exist before any screen calls getHttpManager; it gets its root URL on the next
			// line.
			httpManager = new HttpManager();		//http请求，要在 manifest 里申请 权限
			httpManager.setRootUrl(apiRootUrl);
			
			// The database is opened for one read and closed straight away. The result replaces
			// persons and can later be swapped through setPersons.
			DBManager dm=new DBManager(getApplicationContext());
			this.persons=dm.getAllPerson();
			dm.closeDB();	
				
			} catch (Exception e) {
				// The error is only printed, so the app keeps starting with whatever fields were
				// set before the failure.
				e.printStackTrace();
			}					
			
	}
	
	public Boolean getIsDebug() {
		return isDebug;
	}

	public void setIsDebug(Boolean isDebug) {
		this.isDebug = isDebug;
	}
	
	public Boolean getIsLogin(){
		return this.isLogin;
	}
	public void setIsLogin(Boolean isLogin){
		this.isLogin=isLogin;
	}	
	
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	
	public Integer getDiamond() {
		return diamond;
	}
	public void setDiamond(Integer diamond) {
		this.diamond = diamond;
	}

	public Integer getGold() {
		return gold;
	}

	public void setGold(Integer gold) {
		this.gold = gold;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Byte[] getImg() {
		return img;
	}
	public void setImg(Byte[] img) {
		this.img = img;
	}
	
	public Float getPower() {
		return power;
	}
	public void setPower(Float power) {
		this.power = power;
	}
	public Boolean getGpsStatus() {
		return gpsStatus;
	}
	public void setGpsStatus(Boolean gpsStatus) {
		this.gpsStatus = gpsStatus;
	}
	/**
	 * Pairs with setUser; the getter and setter use different names for the same field.
	 */
	public User getCurrentUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}

	public UserStatic getUserStatic() {
		return userStatic;
	}

	public void setUserStatic(UserStatic userStatic) {
		this.userStatic = userStatic;
	}

	public HttpManager getHttpManager() {
		return httpManager;
	}

	public void setHttpManager(HttpManager httpManager) {
		this.httpManager = httpManager;
	}

	public UserPerson getUserPerson() {
		return userPerson;
	}

	public void setUserPerson(UserPerson userPerson) {
		this.userPerson = userPerson;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public List<UserPerson> getUserPersons() {
		return userPersons;
	}

	public void setUserPersons(List<UserPerson> userPersons) {
		this.userPersons = userPersons;
	}

	public List<UserLevelIndex> getUserLevelIndexs() {
		return userLevelIndexs;
	}

	public void setUserLevelIndexs(List<UserLevelIndex> userLevelIndexs) {
		this.userLevelIndexs = userLevelIndexs;
	}

	public List<PersonLevel> getPersonLevels() {
		return personLevels;
	}

	public void setPersonLevels(List<PersonLevel> personLevels) {
		this.personLevels = personLevels;
	}

	public List<Person> getPersons() {
		return persons;
	}

	public void setPersons(List<Person> persons) {
		this.persons = persons;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public PersonLevel getPersonLevel() {
		return personLevel;
	}

	public void setPersonLevel(PersonLevel personLevel) {
		this.personLevel = personLevel;
	}

	public List<Point> getPoints() {
		return points;
	}

	public void setPoints(List<Point> points) {
		this.points = points;
	}

	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public Integer getUserID() {
		return UserID;
	}

	public void setUserID(Integer userID) {
		UserID = userID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LatLng getLatLng() {
		return latlng;
	}

	public void setLatLng(LatLng latlng) {
		this.latlng = latlng;
	}

	public BDLocation getLocation() {
		return location;
	}

	public void setLocation(BDLocation location) {
		this.location = location;
	}

	/**
	 * Starts true and is changed only through setFirstFields.
	 */
	public boolean isFirstFields() {
		return isFirstFields;
	}

	public void setFirstFields(boolean isFirstFields) {
		this.isFirstFields = isFirstFields;
	}

	public List<LatLng> getGamePoints() {
		return gamePoints;
	}

	public void setGamePoints(List<LatLng> gamePoints) {
		this.gamePoints = gamePoints;
	}

	public int getAddLife() {
		return addLife;
	}

	/**
	 * The Integer is unboxed into the int field, so a null argument throws.
	 */
	public void setAddLife(Integer addLife) {
		this.addLife = addLife;
	}

	public List<Map<String, Object>> getTemp() {
		return temp;
	}

	public void setTemp(List<Map<String, Object>> temp) {
		this.temp = temp;
	}

	/**
	 * Starts true until setLoadFields changes it.
	 */
	public boolean isLoadFields() {
		return loadFields;
	}

	public void setLoadFields(boolean loadFields) {
		this.loadFields = loadFields;
	}

	public boolean isWXQuanShare() {
		return WXQuanShare;
	}

	public void setWXQuanShare(boolean wXQuanShare) {
		WXQuanShare = wXQuanShare;
	}

	public List<Map<String, Object>> getRewardList() {
		return rewardList;
	}

	public void setRewardList(List<Map<String, Object>> rewardList) {
		this.rewardList = rewardList;
	}

	public SchoolRun getSchoolRun() {
		return schoolRun;
	}

	public void setSchoolRun(SchoolRun schoolRun) {
		this.schoolRun = schoolRun;
	}

	public int getPageIndex() {
		return PageIndex;
	}

	public void setPageIndex(int pageIndex) {
		PageIndex = pageIndex;
	}

	public int getPageCount() {
		return PageCount;
	}

	public void setPageCount(int pageCount) {
		PageCount = pageCount;
	}
	
}
