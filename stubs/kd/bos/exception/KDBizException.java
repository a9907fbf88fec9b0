/*
 * Stand-in for the host platform's business exception: fails the running operation with its
 * message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
