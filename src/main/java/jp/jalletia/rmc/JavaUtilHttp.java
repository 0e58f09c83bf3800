/*
 * Runs one HTTP request at a time through a singleton. connect() first cancels any earlier
 * request, then builds an HttpThread that performs a GET or a POST. That thread reports only by
 * pushing JavaUtilEvent entries: a response code, followed by either data plus finish or an error.
 * In async mode a launcher thread waits for the request to end and, unless a newer request or a
 * cancel has replaced it, starts a thread that drains the event queue ten times a second until
 * RMCManager reports a result. In sync mode the request runs on the caller's thread, and draining
 * the queue is left to the caller.
 */
package jp.jalletia.rmc;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class JavaUtilHttp {
    private static final String TAG = JavaUtilHttp.class.getSimpleName();
    private static JavaUtilHttp instance_ = new JavaUtilHttp();
    public static JavaUtilHttp getInstance(){
    	return instance_;
    }

    private Thread async_thread_ = null;

    private int retry_count = 0;
    private final int RETRY_MAX = 3;

	private HttpThread http_thread_;

    private JavaUtilHttp() {}

    // HTTP通信
    public void connect(final String url, final byte[] post_data,final int timeout_time,final boolean is_sync)
    {
    	cancel();
    	// Kept both in the field and in a final local. The launcher thread can then compare the
    	// two to tell whether a later connect or a cancel has replaced this request.
    	final HttpThread http_thread = http_thread_ = new HttpThread(url, post_data, timeout_time);
    	retry_count = 0;
    	if( !is_sync ){
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				http_thread.start();
    				try {
    					// HTTP接続終了を待つ
						http_thread.join();
                        // Every event of this request is already queued at this point. If the
                        // field no longer points to this request, no polling is started.
                        if( http_thread_!=http_thread ){
                            return;
                        }

                        // 接続結果が出るまで一定間隔でイベント処理を回す
                        async_thread_ = new Thread( new Runnable() {

                            @Override
                            public void run() {
                                final int FPS = 10;
                                // 10 frames per second gives 100 ms per frame.
                                final int FPS_MS = 1000 / FPS;
                                boolean active_ = true;

                                while( active_ ){
                                    final long start_time = SystemClock.elapsedRealtime();
                                    // イベント処理
                                    JavaUtilEvent.event_proc();
                                    final RMCResultObject res_obj = new RMCResultObject(0, "");
                                    // A positive return ends polling; until then each frame drains
                                    // the queue again.
                                    final int ret = RMCManager.getInstance().check_connect_result( res_obj );
                                    if( ret > 0 ){
                                        JavaUtil.trace(TAG, "AsyncConnectEnd res:" + res_obj.getResult() + " msg:" + res_obj.getMessage());
                                        active_ = false;
                                        break;
                                    }

                                    // Sleeps in 10 ms steps until 100 ms have passed since the
                                    // frame began. For example, if draining and the result check
                                    // took 30 ms, about seven sleeps follow.
                                    while(active_){
                                        final long now_time = SystemClock.elapsedRealtime();
                                        if( now_time - start_time >= FPS_MS ){
                                            break;
                                        }else{
                                            // ちょい寝
                                            try {
                                                Thread.sleep( 10 );
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            }} );
                        async_thread_.start();
    					async_thread_ = null;

					} catch (Exception e1) {
						e1.printStackTrace();
					}
	    	    	JavaUtil.trace(TAG, "http_thread_ end");
    			}
    		}).start();

    	}else{
    		// Calls run() rather than start(), so the request blocks the caller. This path never
    		// calls event_proc, so the events stay queued.
    		http_thread.run();
    	}
    }
    public void cancel(){
    	// Clearing the field makes a pending async launcher skip its polling step.
    	if( http_thread_!=null ){
    		http_thread_.cancel();
    		http_thread_ = null;
    	}
        if (async_thread_ != null )
        {
            async_thread_ = null;
        }
    }
    private static class HttpThread extends Thread {
		private final String url_;
		final private byte[] post_data_;
		private final int CONNECT_TIME_OUT_MS;
		private final int READ_TIME_OUT_MS;
		private HttpURLConnection http_con_;

		public HttpThread(final String url, final byte[] post_data_src, final int timeout_time) {
	        // timeout_time is in seconds and is used for both the connect and the read timeout; 5
	        // becomes 5000 ms.
	        CONNECT_TIME_OUT_MS = timeout_time*1000;
	        READ_TIME_OUT_MS = CONNECT_TIME_OUT_MS;
	        url_ = url;
	        http_con_ = null;
	        // The body is copied, so later changes to the caller's array don't affect the request.
	        // A null body selects GET.
	        if( post_data_src!=null ){
		        post_data_ = new byte[post_data_src.length];
		        System.arraycopy(post_data_src, 0, post_data_, 0, post_data_.length);
	        }else{
	        	post_data_ = null;
	        }

	    }
	    public synchronized void cancel(){
	    	// Reads the field once into a local before acting on it. After disconnecting, it waits
	    	// at most 100 ms for run to end.
	    	final HttpURLConnection http_con = http_con_;
	    	if( http_con!=null ){
	    		http_con.disconnect();
	    		try {
					this.join(100);
				} catch (InterruptedException e) {
				}
	    		http_con_ = null;
	    	}
	    }
		@Override
		public void run() {
	        URL url;
	        http_con_ = null;
	        OutputStream out = null;
            InputStream in = null;
            try {
				url = new URL(url_);
		        http_con_ = (HttpURLConnection)url.openConnection();
		        http_con_.setConnectTimeout(CONNECT_TIME_OUT_MS);
		        http_con_.setReadTimeout(READ_TIME_OUT_MS);

		        JavaUtil.trace(TAG, "URL:"+url_);
		        final String TAG_METHOD = "Request Method:";
		        if( post_data_==null ){
		        	JavaUtil.trace(TAG, TAG_METHOD+"GET");
		        	http_con_.setRequestMethod("GET");
		        	http_con_.setDoOutput(false);
		        	http_con_.setDoInput(true);
		        }else{
		        	JavaUtil.trace(TAG, TAG_METHOD+"POST");
		        	http_con_.setRequestMethod("POST");
		        	http_con_.setRequestProperty("Content-Length", Integer.toString(post_data_.length));
		        	http_con_.setRequestProperty("content-type","application/octet-stream");

		        	http_con_.setDoOutput(true);
		        	http_con_.setDoInput(true);

        			// データ書き出し
        			out = http_con_.getOutputStream();
        			// The body is written and its stream closed before connect(), and the
        			// Content-Length header matches the copied array's length.
        			out.write( post_data_ );
        			out.flush();
        			out.close();
        			out = null;
		        }

    			http_con_.connect();

    			final int responce_code = http_con_.getResponseCode();
    			final int content_length = http_con_.getContentLength();
    			// For every response that arrives, the response code is queued first, before any
    			// data or error event.
    			JavaUtilEvent.pushHttpResponce(responce_code);

    			JavaUtil.trace(TAG, "Responce Code:"+responce_code);
    			JavaUtil.trace(TAG, "Content Encoding:"+http_con_.getContentEncoding());
    			JavaUtil.trace(TAG, "Content Type:"+http_con_.getContentType());
    			JavaUtil.trace(TAG, "Content Length:"+content_length);

        		// Only 200 counts as success. Any other code gives an error whose tag is the code
        		// in decimal, e.g. "404".
        		if( responce_code ==HttpURLConnection.HTTP_OK ){
        			final ByteArrayOutputStream read = new ByteArrayOutputStream();
        			// 受信データ取得
        			int checkSize = 0;
        			in = http_con_.getInputStream();
        			final byte[] buff = new byte[4096];
        			int size;
        			while ((size = in.read(buff, 0, buff.length)) != -1){
        				read.write(buff, 0, size);
        				checkSize += size;
        			}
        			// With a positive Content-Length the byte count must match: if 1000 is
        			// declared and 1000 bytes are read, data plus finish are queued; if 900 are
        			// read, a DataSize error is queued instead. With a length of -1 (unknown) or
        			// 0, whatever was read is delivered.
        			if( content_length>0 ){
	            		JavaUtil.trace(TAG, "Receive data:"+read.toByteArray() );
	        			if( checkSize ==content_length ){
	        				JavaUtilEvent.pushHttpReceiveData(read.toByteArray());
	        				JavaUtilEvent.pushHttpFinish();
	        			}else{
	        				// データサイズおかしい
	        				JavaUtilEvent.pushHttpError("DataSize", "通信エラーが発生しました。");
	        			}
        			}else{
        				// Content-Length不明
        				JavaUtilEvent.pushHttpReceiveData(read.toByteArray());
        				JavaUtilEvent.pushHttpFinish();
        			}
        		}else{
        			// エラー(何らかのHTTPステータス
        			JavaUtilEvent.pushHttpError(
        					String.format("%d", responce_code),
        					String.format("通信エラーが発生しました。\n(responce code:%d, length=%d)", responce_code, content_length) );
        		}

			} catch (UnknownHostException e) {
				// 通信エラー
				e.printStackTrace();
				// Separates a device with no network (isNetworkActive returns 0) from a failed
				// name lookup on a live network.
				if( JavaUtil.isNetworkActive()==0 ){
					// 回線無接続
        			JavaUtilEvent.pushHttpError("UnknownHost-NotNetWorkActive", "通信エラーが発生しました。");
				}else{
					// 名前解決失敗
        			JavaUtilEvent.pushHttpError("UnknownHost", "通信エラーが発生しました。");
				}
			} catch (SocketTimeoutException e) {
				// タイムアウト
				e.printStackTrace();
        		JavaUtilEvent.pushHttpError("Timeout", "タイムアウトしました。");
			} catch (Exception e) {
				// その他予期せぬエラー
				e.printStackTrace();
        		JavaUtilEvent.pushHttpError("etc.", "通信エラーが発生しました。");
			} finally{
				try{
					// Runs after success and failure alike, so the connection is released and the
					// streams closed on each path. Errors on close are ignored.
					if( http_con_ != null ){
						http_con_.disconnect();
						http_con_ = null;
					}
					if( out!=null ){
						try {
							out.close();
						} catch (Exception e) {
						}
					}
					if( in != null ){
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				} finally{
			    	JavaUtil.trace(TAG, "thread_end");
				}
			}
		}
	}
}
