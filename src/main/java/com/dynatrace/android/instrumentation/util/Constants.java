/*
 * Holds shared string constants: the JVM's reserved method names for constructors and static
 * initializers, and fully qualified names of runtime classes that instrumentation code refers to
 * by name. The class cannot be instantiated, and every value is a compile-time constant.
 */
package com.dynatrace.android.instrumentation.util;

public final class Constants {

  /**
   * Together with the final class modifier, the private constructor keeps the class a pure holder
   * of constants.
   */
  private Constants() {}

  /**
   * These are the JVM bytecode names for instance constructors and for the static class
   * initializer. Java source cannot declare methods with these names, so they only occur at
   * bytecode level.
   */
  public static final String CONSTRUCTOR_NAME = "<init>";
  public static final String STATIC_CONSTRUCTOR_NAME = "<clinit>";

  public static final String DYNATRACE = "com.dynatrace.android.agent.Dynatrace";

  public static final String CALLBACK_DYNATRACE = "com.dynatrace.android.callback.Callback";

  public static final String OKCALLBACK_DYNATRACE = "com.dynatrace.android.callback.OkCallback";

  public static final String APACHE_CALLBACK_DYNATRACE =
      "com.dynatrace.android.callback.HttpClientCallback";

  public static final String SESSION_REPLAY_INSTRUMENTOR_API =
      "com.dynatrace.android.internal.api.InstrumentorApi";

  public static final String SESSION_REPLAY_COMPOSE_COMMON_INSTRUMENTOR_API =
      "com.dynatrace.android.internal.api.compose.InstrumentorComposeApi";

  /**
   * The compose14, compose15 and compose17 entries share the simple class name
   * InstrumentorComposeApi and differ only in package, so the right constant must be chosen by its
   * full name.
   */
  public static final String SESSION_REPLAY_COMPOSE_1_4_INSTRUMENTOR_API =
      "com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi";

  public static final String SESSION_REPLAY_COMPOSE_1_5_INSTRUMENTOR_API =
      "com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi";

  public static final String SESSION_REPLAY_COMPOSE_1_7_INSTRUMENTOR_API =
      "com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi";

  public static final String USER_INTERACTIONS_COMPOSE_API =
      "com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi";

  public static final String RECYCLER_VIEW_CALLBACK =
      "com.dynatrace.android.internal.api.recyclerview.callback.RecyclerViewCallback";

  public static final String NESTED_SV_CALLBACK =
      "com.dynatrace.android.internal.api.nestedscrollview.callback.NestedScrollViewCallback";
}
