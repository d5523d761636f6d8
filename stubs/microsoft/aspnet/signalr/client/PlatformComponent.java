/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the platform-specific part loaded through Platform.loadPlatformComponent.
 */
package microsoft.aspnet.signalr.client;

public interface PlatformComponent {
}
