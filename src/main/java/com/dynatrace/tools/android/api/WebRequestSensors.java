package com.dynatrace.tools.android.api;

/**
 * One switch per monitored HTTP library, all on by default.
 */
public interface WebRequestSensors {

  /**
   * @return {@code true} if requests of HttpURLConnection are monitored
   */
  boolean isHttpUrlConnection();

  /**
   * @return {@code true} if requests of OkHttp are monitored
   */
  boolean isOkHttp();

  /**
   * @return {@code true} if requests of the Apache HttpClient are monitored
   */
  boolean isHttpClient();

  /**
   * @return {@code true} if at least one sensor is active
   */
  boolean hasActiveSensors();
}
