// Stand-in of the kd.bos platform: the signed-in user, a bos_user row the host sets.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    private static long currentUserId;

    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }

    public static long getCurrentUserId() {
        return currentUserId;
    }
}
