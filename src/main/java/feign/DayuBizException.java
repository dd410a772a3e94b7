package feign;

/**
 * Business exception thrown by controllers; IgnoreExceptionAdvance answers it with dy-ignore-ex.
 */
public class DayuBizException extends RuntimeException {

    /**
     * The message becomes "message" in the error answer.
     */
    public DayuBizException(String message) {
        super(message);
    }

}
