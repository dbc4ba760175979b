/*
 * Stand-in for the eSE HAL (android.hardware.secure_element@1.0): the status codes answered here.
 */
package android.hardware.secure_element.V1_0;

public final class SecureElementStatus {
    public static final byte SUCCESS = 0;
    public static final byte CHANNEL_NOT_AVAILABLE = 2;
    public static final byte NO_SUCH_ELEMENT_ERROR = 3;
}
