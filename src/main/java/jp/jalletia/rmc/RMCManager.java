/*
 * A Java singleton that collects device details and a stored user id, and passes them with a
 * caller-supplied URL and app id to native methods from the jniproxy_rmc library. The init, check,
 * start, end and score requests each clear the stored result and message, build the OS descriptor,
 * terminal id and user id, then return the native call's int. check_connect_result later hands a
 * RMCResultObject to the native side and copies its result and message into the singleton, where
 * rmc_get_message reads them. The user id lives in the default shared preferences.
 */
package jp.jalletia.rmc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class RMCManager {
    /**
     * Log tag passed to every JavaUtil.trace call in this class.
     */
    static private final String TAG = RMCManager.class.getSimpleName() ;
    //=====================================================================
    // jni

    // 会員コード関連管理
    private static native void init(String name) ;
    private static native void quit() ;

	// EncodeDecode関数
	private static native String encodeStringBlowFish(final String text,final boolean white_flag);
	
	private static native String decodeStringBlowFish(final String input,final boolean white_flag);

    // Native関数
    private static native int appInit(String url,String app_id,String os_type,String term_id,
    		String user_id,String version,String url_scheme );
    private static native int appCheck(String url,String app_id,String os_type,String term_id,
    		String user_id );
    private static native int appStart(String url,String app_id,String os_type,String term_id,
    		String user_id );
    private static native int appEnd(String url,String app_id,String os_type,String term_id,
    		String user_id,String score );
    private static native int appScore(String url,String app_id,String os_type,String term_id,
    		String user_id,String score );
    private static native int appRegist(String url_scheme );
    /**
     * Receives the object whose result and message check_connect_result reads back right after
     * this call returns.
     */
    private static native int checkConnectResult(RMCResultObject result );
	//=====================================================================
    // メンバ変数
    private int 		m_rmcResult ;                       // 会員コードリザルト
    private String 		m_rmcMessage ;                      // 会員コードメッセージ
    /**
     * Set once by the static initializer, so getInstance never returns null after class loading.
     */
    private static RMCManager instance_ ;                   // インスタンス
    //=====================================================================
    // プリファレンスキー
    private static final String RMC_USER_ID = "rmc_user_id";        // ユーザIDのプリファレンスキー

    //=====================================================================
	// インスタンス
    public static RMCManager getInstance(){
    	return instance_ ;
    }
    //=====================================================================
	// コンストラクタ
	static{
        // The library must load before the instance exists, so any native call made through it can
        // be linked; a load failure stops class initialisation with UnsatisfiedLinkError.
        System.loadLibrary("jniproxy_rmc");
        instance_ = new RMCManager() ;
	}
	private RMCManager(){
		m_rmcResult = 0 ;
		m_rmcMessage = "" ;
	}
	
    //=====================================================================
	// 初期化
	public void create(Activity act){
        // JavaUtil gets the activity before the native init, which receives only the application's
        // package name.
        JavaUtil.create( act ) ;
		String name =  act.getApplicationContext().getPackageName() ;
		init( name ) ;
	}

	//=====================================================================
	// アプリ開始処理
	public int rmc_app_init(final String url,final String app_id,final String version,final String url_scheme ){
        // Identifiers are rebuilt on every call; user_id is null until rmc_set_user_id has stored
        // one.
        final String os_type = rmc_get_os_type() ;
        final String term_id = rmc_get_term_id() ;
        final String user_id = rmc_get_user_id() ;
        // Clearing here stops rmc_get_message returning the message left by an earlier request.
        m_rmcResult = 0 ;
        m_rmcMessage = "" ;
        
        JavaUtil.trace( TAG,"rmc_app_init() " + "term_id:" + term_id + " os_type:" + os_type ) ;
        return appInit( url, app_id, os_type, term_id, user_id, version, url_scheme ) ;
	} ;

	//=====================================================================
	// アプリ起動毎のチェック処理
	public int rmc_app_check(final String url,final String app_id ){
	    final String os_type = rmc_get_os_type() ;
	    final String term_id = rmc_get_term_id() ;
	    final String user_id = rmc_get_user_id() ;
	    m_rmcResult = 0 ;
	    m_rmcMessage = "" ;
	    
	    JavaUtil.trace( TAG,"rmc_app_check() " + "term_id:" + term_id + "os_type:" + os_type ) ;
	    return appCheck( url, app_id, os_type, term_id, user_id ) ;
	} ;
	
	//=====================================================================
	// ゲーム開始毎のチェック処理
	public int rmc_app_start(final String url,final String app_id ){
	    final String os_type = rmc_get_os_type() ;
	    final String term_id = rmc_get_term_id() ;
	    final String user_id = rmc_get_user_id() ;
	    m_rmcResult = 0 ;
	    m_rmcMessage = "" ;
	    JavaUtil.trace( TAG,"rmc_app_start() " + "term_id:" + term_id + " os_type:" + os_type ) ;
	    return appStart( url, app_id, os_type, term_id, user_id ) ;
	} ;

	//=====================================================================
	// ゲーム終了毎の実績設定処理
	public int rmc_app_end(final String url,final String app_id,final String score ){
	    final String os_type = rmc_get_os_type() ;
	    final String term_id = rmc_get_term_id() ;
	    final String user_id = rmc_get_user_id() ;
	    m_rmcResult = 0 ;
	    m_rmcMessage = "" ;
	    JavaUtil.trace( TAG,"rmc_app_end() " + "term_id:" + term_id + " os_type:" + os_type ) ;
	    return appEnd( url, app_id, os_type, term_id, user_id, score ) ;
	} ;
	
	//=====================================================================
	// スコア報告
	public int rmc_app_score(final String url,final String app_id,final String score ){
	    final String os_type = rmc_get_os_type() ;
	    final String term_id = rmc_get_term_id() ;
	    final String user_id = rmc_get_user_id() ;
	    m_rmcResult = 0 ;
	    m_rmcMessage = "" ;
	    JavaUtil.trace( TAG,"rmc_app_score() " + "term_id:" + term_id + " os_type:" + os_type ) ;
	    return appScore( url, app_id, os_type, term_id, user_id, score ) ;
	} ;

	//=====================================================================
	// url scheme登録
	public int rmc_app_regist(final String url_scheme ){
	    // Unlike the other requests, this one leaves the stored result and message untouched.
	    JavaUtil.trace( TAG,"rmc_app_regist() " + "url_scheme:" + url_scheme ) ;
	    return appRegist( url_scheme ) ;
	} ;
	
	//=====================================================================
	// 処理結果チェック
	public  int check_connect_result(RMCResultObject result ){
		// The returned int comes from the native call, not from the result object, whose code and
		// message are copied into the fields instead.
		int is_receved = checkConnectResult( result ) ;
		m_rmcResult = result.getResult() ;
		m_rmcMessage = result.getMessage() ;
		return is_receved ;
	} ;
	
	//=====================================================================
	// チェック処理(イベント処理後に結果を取得)
	public  int check_connect_result_event()
	{
		// Pending events are processed first, then a fresh object starting at result 0 and an
		// empty message is checked.
		JavaUtilEvent.event_proc() ;
	   	RMCResultObject rmc_result = new RMCResultObject( 0, "" ) ;
		check_connect_result( rmc_result ) ;
   		// The native int from check_connect_result is discarded; the caller gets the result code
   		// copied from the object.
   		int ret = rmc_result.getResult() ;
   		JavaUtil.trace( TAG,"ret:"+ret +"msg:" + rmc_result.getMessage()) ;
   		return ret ;
	} ;
    
    //=====================================================================
    // メッセージの取得
    public String rmc_get_message(){
    	return m_rmcMessage ;
    }
    
    //=====================================================================
    // 端末情報の取得
    public String rmc_get_term_id(){
        String android_id = Settings.Secure.getString(JavaUtil.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        // Serial and Android id joined by a comma, e.g. serial "X1" and id "a9" give "X1,a9".
        return Build.SERIAL + "," + android_id ;
    }
    public String rmc_get_os_type(){
    	// A fixed "0;" prefix, then manufacturer, model and release split by semicolons, e.g.
    	// "0;Maker;Model1;9".
    	return "0;" + Build.MANUFACTURER  + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE ;
    }
    
    //=====================================================================
    // キャラクターコードの設定
    public int rmc_set_user_id(String rmc_user_id ){
        String nowId = rmc_get_user_id() ;      // 現在の読み込み

        // "0" means clear the id, so it is turned into null before the write check.
        if( rmc_user_id.equals( "0" )){
            rmc_user_id = null ;
        }
        // Writes only when no id is stored yet or the id is being cleared, so a stored id is never
        // replaced by another: stored "5" with "7" stays "5", while "0" clears it.
        if(( nowId == null ) || ( rmc_user_id == null ))
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( JavaUtil.getContext() ) ;
            SharedPreferences.Editor preEditor = pref.edit() ;
            // Putting null for the key removes it from the preferences.
            preEditor.putString( RMC_USER_ID, rmc_user_id ) ;
            // commit writes synchronously, so the next rmc_get_user_id sees the new value.
            preEditor.commit() ;
        }
        // Always 0, whether or not anything was written.
        return 0 ;
    }

    // キャラクターコードの取得
    public String rmc_get_user_id(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(JavaUtil.getContext()) ;
        // Null when no id was ever stored or it was cleared with "0".
        return pref.getString( RMC_USER_ID, null ) ;
    }
}
