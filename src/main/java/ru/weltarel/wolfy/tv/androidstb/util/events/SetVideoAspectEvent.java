/*
 * Immutable event carrying one video view aspect identifier string, set in the constructor and
 * only read afterward.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events;

public final class SetVideoAspectEvent {

  private final String videoViewAspectId;

  public SetVideoAspectEvent(String videoViewAspectId) {
    this.videoViewAspectId = videoViewAspectId;
  }

  public final String getVideoViewAspectId() {
    return this.videoViewAspectId;
  }
}
