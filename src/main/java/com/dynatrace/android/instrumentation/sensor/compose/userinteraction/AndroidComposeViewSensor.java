/*
 * Selects only the Compose AndroidComposeView class and supplies sensors for its onAttach,
 * onPostAttach and onDetach methods, each declared with one LayoutNode argument and a void return.
 * Each sensor pairs a MethodInfo describing the target method with a transformation that calls a
 * static hook on UserInteractionsApi and forwards the method's parameters. onAttach and onDetach
 * place the call at method start. onPostAttach places it on exit and routes it to the same
 * onAttach hook, so an attach is reported both when attaching starts and after post-attach
 * finishes.
 */
package com.dynatrace.android.instrumentation.sensor.compose.userinteraction;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Class responsible for creating sensors that will capture user interactions inside AndroidComposeView
 * onDetach, onAttach and onPostAttach
 */
public class AndroidComposeViewSensor implements SensorGroup<MethodSensor> {

	/**
	 * Matched with equals against ClassInfo.getName(), so only this exact dotted name qualifies;
	 * subclasses do not match.
	 */
	private static final String ANDROID_COMPOSE_VIEW_SOURCE = "androidx.compose.ui.platform.AndroidComposeView";

	private static final String ON_ATTACH_FUNCTION_NAME = "onAttach";
	/**
	 * Used both to identify the target method and by withAllParameters to decide which arguments
	 * are forwarded; if the target's real signature changes, both the match and the forwarded
	 * argument list change with it.
	 */
	private static final String ON_ATTACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";
	private static final String ON_POST_ATTACH_FUNCTION_NAME = "onPostAttach";
	private static final String ON_POST_ATTACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";
	private static final String ON_DETACH_FUNCTION_NAME = "onDetach";
	private static final String ON_DETACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

	@Override
	public boolean matchClass(ClassInfo classInfo) {
		// Calling equals on the constant keeps a null name from throwing and simply yields false.
		return ANDROID_COMPOSE_VIEW_SOURCE.equals(classInfo.getName());
	}

	@Override
	public List<MethodSensor> getSensors() {
		// A fresh list on each call, holding the attach, post-attach and detach sensors in that
		// order.
		List<MethodSensor> methodSensorList = new ArrayList<>();

		methodSensorList.add(generateOnAttachSensor());
		methodSensorList.add(generateOnPostAttachSensor());
		methodSensorList.add(generateOnDetachSensor());

		return methodSensorList;
	}

	private MethodSensor generateOnAttachSensor() {

		// Public access plus the exact name and descriptor describe the onAttach overload to hook;
		// the remaining arguments are passed as null and an empty list.
		MethodInfo methodInfo = new MethodInfo(ON_ATTACH_FUNCTION_NAME, ON_ATTACH_DESCRIPTION, Opcodes.ACC_PUBLIC, null,
				new ArrayList<>());

		//call onAttach from UserInteractionsApi and copy LayoutNode parameter
		return new MethodSensorImpl(methodInfo,
				new StartMethodTransformation(MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"), "onAttach", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
						ParameterInstructionProvider.withAllParameters(ON_ATTACH_DESCRIPTION)));
	}

	/**
	 * Same hook target as onAttach, but applied through ExitMethodTransformation, so the call runs
	 * when onPostAttach finishes rather than before its body.
	 */
	private MethodSensor generateOnPostAttachSensor() {

		MethodInfo methodInfo = new MethodInfo(ON_POST_ATTACH_FUNCTION_NAME, ON_POST_ATTACH_DESCRIPTION, Opcodes.ACC_PUBLIC,
				null, new ArrayList<>());

		//call onAttach from UserInteractionsApi and copy LayoutNode parameter in exit mode
		return new MethodSensorImpl(methodInfo,
				new ExitMethodTransformation(MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"), "onAttach", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
						ParameterInstructionProvider.withAllParameters(ON_POST_ATTACH_DESCRIPTION)));
	}


	private MethodSensor generateOnDetachSensor() {

		// Unlike the attach sensors, this routes to the onDetach hook, inserted at method start so
		// it runs before the node is detached.
		MethodInfo methodInfo = new MethodInfo(ON_DETACH_FUNCTION_NAME, ON_DETACH_DESCRIPTION, Opcodes.ACC_PUBLIC,
				null, new ArrayList<>());

		//call onDetach from UserInteractionsApi and copy LayoutNode parameter
		return new MethodSensorImpl(methodInfo,
				new StartMethodTransformation(MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"), "onDetach",
						"(Landroidx/compose/ui/layout/LayoutInfo;)V"), ParameterInstructionProvider.withAllParameters(ON_DETACH_DESCRIPTION)));
	}
}
