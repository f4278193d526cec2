package com.dynatrace.tools.android.api;

/**
 * Switches for the single user action sensors, all on by default. composeSemantics is no sensor of
 * its own: it adds semantics information to the Compose sensors, so it does not count as an active
 * Compose sensor.
 */
public interface UserActionSensors {

  boolean isClick();

  boolean isItemClick();

  boolean isItemSelect();

  boolean isMenuClick();

  boolean isPageChange();

  boolean isRefresh();

  boolean isOptionSelect();

  boolean isComposeClickable();

  boolean isComposeSwipeable();

  boolean isComposeSemantics();

  boolean isComposeSlider();

  boolean isComposePullRefresh();

  boolean isComposePager();

  /**
   * @return {@code true} if at least one sensor, of views or of Compose, is active
   */
  boolean hasActiveSensors();

  /**
   * @return {@code true} if at least one Compose sensor is active; composeSemantics is not counted
   */
  boolean hasComposeActiveSensors();
}
