/*
 * Static helpers that connect native code to Android services. create() must run first, because
 * getContext, openBrowser and isNetworkActive all read the Context it stores. HTTP calls go to the
 * JavaUtilHttp singleton and the rmc* calls to the RMCManager singleton, so callers need only this
 * class. The remaining helpers build a Blowfish CBC cipher from a string key and IV, and convert
 * between strings, byte arrays and charsets, falling back to their input or a default when a step
 * fails.
 */
package jp.jalletia.rmc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JavaUtil {
    // デバッグ関連
    public static final boolean DEBUG = false;
    /**
     * Set only by create(), and null until then.
     */
    private static Context context_;

    public static Context getContext() {
        return context_;
    }

    public static void trace(final String tag, final String msg) {
        if( DEBUG ){
            Log.d(tag, msg);
        }

    }
    public static void openBrowser(final String url) {
    	Uri uri = Uri.parse( url );
        Intent intent = new Intent( Intent.ACTION_VIEW , uri );
        // Needs create() to have been called first; otherwise getContext() returns null.
        getContext().startActivity( intent );
    }

    // RMCライブラリ関連初期化
    public static void create(final Context context)
    {
        context_ = context;
    }

    // ネットワークアクセス状態の取得
    // 戻り値:0 = 接続なし
    // 戻り値:1 = WIFI以外の接続
    // 戻り値:2 = WIFI使用
    public static int isNetworkActive(){
        // Starts at 1 (connected, not WiFi). It becomes 2 when the active network is WiFi, or 0
        // when there is no active network.
        int iRet = 1;

        // 接続状態を確認
        ConnectivityManager con_mng = (ConnectivityManager)context_.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = con_mng.getActiveNetworkInfo();

        if( info != null ){
            if( info.getType() == ConnectivityManager.TYPE_WIFI ){
                iRet = 2;
            }
        }else{
            iRet = 0;
        }
        return iRet;
    }

    // HTTP通信
    public static void connectHttp(final String url, final byte[] post_data,final int timeout_time, final boolean is_sync){
    	JavaUtilHttp.getInstance().connect(url, post_data, timeout_time, is_sync);
    }
    public static void cancelHttp(){
    	JavaUtilHttp.getInstance().cancel();
    }

    public static int checkConnectResultEvent(){
        return RMCManager.getInstance().check_connect_result_event();
    }

    public static String rmcGetTermId(){
    	return RMCManager.getInstance().rmc_get_term_id();
    }
    public static String rmcGetOSType(){
    	return RMCManager.getInstance().rmc_get_os_type();
    }
    public static int rmcSetUserId(String rmc_user_id){
    	return RMCManager.getInstance().rmc_set_user_id(rmc_user_id);
    }
    public static String rmcGetUserId(){
    	return RMCManager.getInstance().rmc_get_user_id();
    }


    // UTIL関連
    public static Cipher crypt_make(int mode ,String Key,String IV)
    {
    	// Key and IV are turned into bytes with the platform default charset. Any exception while
    	// building or initialising the cipher is swallowed, and null is returned.
    	Cipher c = null;
    	try {
			SecretKeySpec sksSpec =
				new SecretKeySpec(Key.getBytes(), "Blowfish");
			// iv-spec
			AlgorithmParameterSpec ivSpec =
				new IvParameterSpec(IV.getBytes());
			// cipher
			c =	Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(mode,sksSpec,ivSpec);

		} catch (Exception e) {
		}

    	return c;
    }

    public static byte[] cryptencode(byte[] b,String Key,String IV)
    {
    	// Starts as an empty array, so a failed encryption returns zero bytes. This includes a
    	// null cipher from crypt_make, which makes doFinal throw.
    	byte[] ret = new byte[0];
    	try {
			Cipher c = crypt_make(Cipher.ENCRYPT_MODE, Key, IV);
			ret = c.doFinal(b,0,b.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ret;
    }
    public static byte[] cryptdecode(byte[] b,String Key,String IV)
    {
    	// Unlike encryption, a failed decryption returns the input array itself, unchanged.
    	byte[] ret = b;
    	try {
			Cipher c = crypt_make(Cipher.DECRYPT_MODE, Key, IV);
			ret = c.doFinal(b,0,b.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ret;
    }

    /**
     * 文字列を指定の文字コードでbyte配列へ変換する
     *
     * @param src String型の元文字列
     * @param charset 変換文字コード文字列
     * @return httpモジュールへ渡すbyte配列
     */
    public static byte[] convertString(final String src, final String charset) {
        // These default-charset bytes stay as the result if charset is not supported.
        byte[] b = src.getBytes();

        try {
            b = src.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        trace("TAG", b.toString());
        return b;
    }

    public static byte[] convertStringFromBytes( final byte[] src, final String charset) {
        // Works on a copy, so the returned array is never the caller's array.
        byte[] b = src.clone();

        // UTF-8指定で先頭がゼロでない場合はUTF-16LEとして読み替える
        try {
            String str;
            // Empty input or a leading zero byte is decoded directly with charset, and for UTF-8
            // the NUL characters are then removed: {0x00,0x41} becomes "\0A", then "A", then
            // {0x41}. Other UTF-8 input is read as UTF-16LE: {0x41,0x00,0x42,0x00} decodes to "AB"
            // and is re-encoded as {0x41,0x42}.
            if( b.length==0 || b[0]==0 ){
            	// バイナリだったらそのまま
            	str = new String( b , charset );
            	if( charset.equals("UTF-8")){
            		// note:ダミーのゼロ文字列をつぶす
            		str = str.replace("\0", "");
            	}
            }else if( charset.equals("UTF-8")){
            	//UTF-16LE の正規文字列だったら
            	//UTF-16LEで一旦変換
            	str = new String( b , "UTF-16LE");
            }else{
            	// Other charsets are round-tripped through a String in the same charset.
            	str = new String( b , charset );
            }
            // 共通
            b = str.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // If the charset is not supported, the unmodified copy is returned.
            e.printStackTrace();
        }
        return b;
    }




}
