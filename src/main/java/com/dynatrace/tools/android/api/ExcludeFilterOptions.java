package com.dynatrace.tools.android.api;

/**
 * One exclusion filter. Each value is a regular expression that must match the whole name; the
 * default ".*" matches everything, and a filter left at ".*" in all three values is rejected.
 */
public interface ExcludeFilterOptions {

  /**
   * @return the pattern of the dotted class name, e.g. {@code com\.example\..*}
   */
  String getClassName();

  /**
   * @return the pattern of the method name
   */
  String getMethodName();

  /**
   * @return the pattern of the method descriptor, e.g. {@code \(Landroid/view/View;\)V}
   */
  String getMethodDescription();
}
