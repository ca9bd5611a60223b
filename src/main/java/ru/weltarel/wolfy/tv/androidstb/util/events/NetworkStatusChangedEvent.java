package ru.weltarel.wolfy.tv.androidstb.util.events;

/**
 * Immutable event with the connected state of the network.
 */
public final class NetworkStatusChangedEvent {

  private final boolean connected;

  public NetworkStatusChangedEvent(boolean connected) {
    this.connected = connected;
  }

  public final boolean isConnected() {
    return this.connected;
  }
}
