/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * holds the loaded platform component. This client needs nothing from it (it uses HttpURLConnection
 * and its own threads), so the component is only kept.
 */
package microsoft.aspnet.signalr.client;

public class Platform {
    private static PlatformComponent platformComponent;

    public static void loadPlatformComponent(PlatformComponent component) {
        platformComponent = component;
    }
}
