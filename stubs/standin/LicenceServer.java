/*
 * Stand-in for the licence server, which can't be had here: it refuses every request, so the app
 * stays unlicensed.
 */
package standin;

public final class LicenceServer {

    private LicenceServer() {
    }

    public static boolean isLicensed(String packageName) {
        return false;
    }
}
