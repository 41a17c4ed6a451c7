/*
 * Stand-in for the device's build flags. WAN tells whether the device has a WAN modem; it is true
 * for the device this service ships on and may be set to run the other branch.
 */
package amazon.os;

public class Build {
    public static boolean WAN = true;
}
