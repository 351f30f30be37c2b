package app.codec.opus;

public class OpusException extends Exception {
    /**
     * getMessage returns this field. The superclass message is never set.
     */
    public String message;
    /**
     * Construct an Exception with a message and an Opus error code.
     */
    public OpusException(String message, int reason) {
        StringBuilder temp = new StringBuilder();
        temp.append(message).append(": ");
        String[] errors = {
                "success",
                "invalid argument",
                "buffer too small",
                "error",
                "corrupted stream",
                "request not implemented",
                "invalid state",
                "memory allocation failed"
        };
        // Codes run from 0 down to -7 and index errors by negation, so -4 gives "corrupted
        // stream". Positive codes and codes below -7 give "unknown error".
        if (reason > 0 || reason < -7)
            temp.append("unknown error");
        else
            temp.append(errors[-reason]);
        this.message = temp.toString();
    }

    /**
     * Get the detail message for this Exception.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
