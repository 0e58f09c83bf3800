/*
 * Carries one member-code outcome, a result number and a message, fixed by the constructor and
 * read back through the two getters.
 */
package jp.jalletia.rmc;

// 会員コード処理結果(フィールドはネイティブ側が書き込む)
public class RMCResultObject {
    private int m_result ;
    private String m_message ;

    public RMCResultObject(int result, String message){
        m_result = result ;
        m_message = message ;
    }
    public int getResult(){
        return m_result ;
    }
    public String getMessage(){
        return m_message ;
    }
}
