/*
 * A FIFO queue, guarded by a lock, that lets HTTP worker threads hand their results to native
 * code. Each push method wraps one outcome with its parameters. event_proc, called from
 * JavaUtilHttp's polling thread, drains the queue in arrival order and calls the matching native
 * handler for each entry. The queue lock is held while the native handlers run, so pushes from
 * other threads wait until the drain finishes.
 */
package jp.jalletia.rmc;

import java.util.LinkedList;

public class JavaUtilEvent {
    // イベント系
    private enum EVENT{
        HTTP_RESPONCE,
        HTTP_RECEIVE_DATA,
        HTTP_FINISH,
        HTTP_ERROR,
    }
    private static class EventElement{
        public EventElement(EVENT event_, Object[] params_) {
            super();
            this.event = event_;
            this.params = params_;
        }
        public final EVENT event;
        /**
         * The layout depends on event: one Integer for a response code, one byte[] for data, null
         * for finish, and two Strings (tag, message) for an error. event_proc casts the entries
         * according to this layout.
         */
        public final Object[] params;
    }

    private static LinkedList<EventElement> event_queue_ = new LinkedList<EventElement>();
    private static void push(EventElement event){
        // The queue object itself is the lock, and event_proc uses the same one.
        synchronized (event_queue_) {
            event_queue_.addLast(event);
        }
    }

    public static void pushHttpResponce(final int code){
        push(new EventElement(EVENT.HTTP_RESPONCE, new Object[]{code}));
    }
    public static void pushHttpReceiveData(final byte[] data){
        push(new EventElement(EVENT.HTTP_RECEIVE_DATA, new Object[]{data}));
    }
    public static void pushHttpFinish(){
        push(new EventElement(EVENT.HTTP_FINISH, null));
    }
    public static void pushHttpError(final String tag_string, final String message){
        push(new EventElement(EVENT.HTTP_ERROR, new Object[]{tag_string, message}));
    }
    public static void event_proc(){
        synchronized (event_queue_) {
            while( !event_queue_.isEmpty() ){
                final EventElement e = event_queue_.removeFirst();
                switch( e.event ){
                    case HTTP_RESPONCE:
                    {
                        // Unboxes the Integer that pushHttpResponce autoboxed.
                        final int code = (Integer)e.params[0];
                        eventHttpResponce( code );
                        break;
                    }
                    case HTTP_RECEIVE_DATA:
                    {
                        final byte[] data = (byte[])e.params[0];
                        eventHttpReceiveData( data );
                        break;
                    }
                    case HTTP_FINISH:
                    {
                        eventHttpFinish();
                        break;
                    }
                    case HTTP_ERROR:
                    {
                        final String tag = (String)e.params[0];
                        final String msg = (String)e.params[1];
                        eventHttpError(tag, msg);
                        break;
                    }
                    default:
                    {
                        assert false;
                        break;
                    }
                }
            }
        }
    }

    private static native void eventHttpResponce(final int code);
    private static native void eventHttpReceiveData(final byte[] data);
    private static native void eventHttpFinish();
    private static native void eventHttpError(final String id, final String text);
}
