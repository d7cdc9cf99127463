/*
 * Runnable that carries a message string for subclasses to use when they override run; the base
 * run does nothing.
 */
package jp.renverio.SSO;

public class RunnableWithMessage implements Runnable {

    // メッセージ格納用文字列
    protected String message;

    /**
     * コンストラクタ
     */
    public RunnableWithMessage( String message ) {
        this.message = message;
    }

    public void run() {
        // このメソッドをオーバーライドします
    }
}
