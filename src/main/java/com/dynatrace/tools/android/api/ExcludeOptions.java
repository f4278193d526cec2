package com.dynatrace.tools.android.api;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import java.util.List;

/**
 * Parts of the app that are not instrumented. packages excludes the classes of a package and its
 * sub packages, classes a class and its nested classes (dotted names), methods every method of
 * that name in a class ("com.example.MyClass.myMethod"), and filters match by patterns.
 */
public interface ExcludeOptions {

  List<String> getPackages();

  List<String> getClasses();

  List<String> getMethods();

  List<? extends ExcludeFilterOptions> getFilters();

  /**
   * @return the filters that exclude whole classes: packages, classes, and the filters that only
   *     restrict the class name
   */
  List<ClassLevelFilter> getClassLevelFilter();

  /**
   * @return the filters that exclude single methods: methods, and the filters that restrict the
   *     method name or descriptor
   */
  List<ExclusionManager.MethodFilter> getMethodLevelFilter();
}
