/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the Android platform component MainActivity loads before connecting.
 */
package microsoft.aspnet.signalr.client.http.android;

import microsoft.aspnet.signalr.client.PlatformComponent;

public class AndroidPlatformComponent implements PlatformComponent {
}
