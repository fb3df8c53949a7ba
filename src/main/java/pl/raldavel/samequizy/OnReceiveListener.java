/*
 * Callback that receives a numeric code and message, returning boolean.
 */
package pl.raldavel.samequizy;

public interface OnReceiveListener {

    boolean onReceive(int code, String message);
}
