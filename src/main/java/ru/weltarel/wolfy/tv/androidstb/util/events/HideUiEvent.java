package ru.weltarel.wolfy.tv.androidstb.util.events;

/**
 * Immutable event; the UI hides after the given delay in ms.
 */
public final class HideUiEvent {

  private final int delayMs;

  public HideUiEvent(int delayMs) {
    this.delayMs = delayMs;
  }

  public final int getDelayMs() {
    return this.delayMs;
  }
}
