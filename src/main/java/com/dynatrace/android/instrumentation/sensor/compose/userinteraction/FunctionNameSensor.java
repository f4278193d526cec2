/*
 * Rewrites methods annotated with Composable so that Modifier values inside them get chained with
 * a DTFunctionNameModifier that carries the method's name. The single sensor makes two edits to
 * the ASM MethodNode. First, for the first parameter typed Modifier, it adds a prologue that
 * replaces a non-null value with param.then(new DTFunctionNameModifier(name)). Second, after each
 * GETSTATIC Modifier.Companion directly followed by CHECKCAST, it inserts the same then call on
 * the value on the stack. Classes match when their name contains a dot, and methods match unless
 * they are lambdas or named invoke.
 */
package com.dynatrace.android.instrumentation.sensor.compose.userinteraction;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Class responsible for creating sensors that will add a function name modifier to composable functions
 */
public class FunctionNameSensor implements SensorGroup<MethodSensor> {

	/**
	 * Dotted name of the modifier class; each bytecode use converts it to slash form with
	 * Utils.dotToSlash for NEW and INVOKESPECIAL.
	 */
	public static final String FUNCTION_NAME_MODIFIER = "com.dynatrace.agent.compose.userinteraction.sensor.DTFunctionNameModifier";

	@Override
	public boolean matchClass(ClassInfo classInfo) {
		//only classes inside a package
		return classInfo.getName().contains(".");
	}

	@Override
	public List<MethodSensor> getSensors() {
		// List.of yields an immutable one-element list.
		return List.of(generateFunctionNameSensor());
	}

	private MethodSensor generateFunctionNameSensor() {
		return new MethodSensor() {
			@Override
			public void transformMethod(MethodNode methodNode, int startParameterIndex) {
				// Composable is looked up only among invisible annotations, so a method with none
				// is left unchanged and the null list is never iterated.
				if (methodNode.invisibleAnnotations == null) {
					return;
				}
				//check if composable
				boolean found = false;
				for (AnnotationNode annotationNode : methodNode.invisibleAnnotations) {
					if (annotationNode.desc.equals("Landroidx/compose/runtime/Composable;")) {
						found = true;
						break;
					}
				}
				if (!found) {
					return;
				}

				// A parameter's local slot is startParameterIndex plus the sizes of the earlier
				// parameters, with long and double taking two slots. Example: start 1 and
				// parameters (int, long, Modifier) give 1 + 1 + 2 = 4.
				Type[] paramTypes = Type.getArgumentTypes(methodNode.desc);
				for (int i = 0; i < paramTypes.length; i++) {
					Type type = paramTypes[i];
					// Exact type match on the dotted class name; a parameter declared as a
					// Modifier subtype is not instrumented.
					if (type.getClassName().equals("androidx.compose.ui.Modifier")) {
						int modifierLocalIndex = startParameterIndex;
						for (int p = 0; p < i; p++) {
							modifierLocalIndex += paramTypes[p].getSize();
						}

						// Labels, line numbers and frames have opcode -1 and are skipped, so the
						// prologue runs before any of the method's own bytecode.
						AbstractInsnNode insertPoint = findFirstRealInstruction(methodNode.instructions);
						if (insertPoint != null) {
							methodNode.instructions.insertBefore(insertPoint, addIdModifierWithIndex(methodNode.name, modifierLocalIndex));
						}
						//only the first modifier parameter is instrumented
						break;
					}
				}

				// Points are gathered in one pass and changed in a second, so the scan walks only
				// the method's original instructions.
				List<AbstractInsnNode> insertionPoints = new ArrayList<>();

				//find patterns: GETSTATIC androidx/compose/ui/Modifier.Companion followed by CHECKCAST
				// and insert the id modifier right after the cast
				for (AbstractInsnNode insnNode = methodNode.instructions.getFirst(); insnNode != null; insnNode = insnNode.getNext()) {
					if (insnNode.getOpcode() == Opcodes.GETSTATIC && insnNode instanceof FieldInsnNode && ((FieldInsnNode) insnNode).desc.equals("Landroidx/compose/ui/Modifier$Companion;") && ((FieldInsnNode) insnNode).owner.equals("androidx/compose/ui/Modifier") && ((FieldInsnNode) insnNode).name.equals("Companion")) {
						AbstractInsnNode nextNode = insnNode.getNext();
						if (nextNode != null && nextNode.getOpcode() == Opcodes.CHECKCAST) {
							// The inserted then call consumes the casted Companion and leaves the
							// chained Modifier on the stack for whatever originally followed. If
							// the cast is the last node, nothing is inserted.
							AbstractInsnNode insertPoint = nextNode.getNext();
							if (insertPoint != null) {
								insertionPoints.add(insertPoint);
							}
						}
					}
				}

				for (AbstractInsnNode insertionPoint : insertionPoints) {
					// Each point gets a freshly built InsnList, because ASM moves the nodes into
					// the method's list and a node can belong to only one list.
					methodNode.instructions.insertBefore(insertionPoint, addIdModifier(methodNode.name));
				}

			}

			@Override
			public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
				//skip lambdas and invokes
				return !isLambda && !methodName.equals("invoke");
			}
		};
	}

	/**
	 * Returns null for an empty list or one with only pseudo-instructions, for example an abstract
	 * method with no code.
	 */
	private AbstractInsnNode findFirstRealInstruction(InsnList instructions) {
		for (AbstractInsnNode insn = instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn.getOpcode() >= 0) {
				return insn;
			}
		}
		return null;
	}

	//new DTFunctionNameModifier ...then
	private InsnList addIdModifier(String functionName) {

		// Expects a Modifier on top of the stack. NEW, DUP, LDC and INVOKESPECIAL add one
		// initialized DTFunctionNameModifier, then INVOKEINTERFACE pops both and pushes
		// receiver.then(new), so the net stack depth is unchanged.
		InsnList insnList = new InsnList();

		insnList.add(new TypeInsnNode(Opcodes.NEW, Utils.dotToSlash(FUNCTION_NAME_MODIFIER)));
		insnList.add(new InsnNode(Opcodes.DUP));
		insnList.add(new LdcInsnNode(functionName));
		insnList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, Utils.dotToSlash(FUNCTION_NAME_MODIFIER), "<init>", "(Ljava/lang/String;)V", false));

		insnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "androidx/compose/ui/Modifier", "then", "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;", true));

		return insnList;
	}

	//if outerModifier is not null create an instance of DTFunctionNameModifier and chain it with outerModifier
	private InsnList addIdModifierWithIndex(String functionName, int modifierLocalIndex) {

		InsnList insnList = new InsnList();

		// Placed last in the list, so a null parameter jumps past the whole rewrite and keeps its
		// null value.
		LabelNode skipInstrumentation = new LabelNode();

		//if modifier is null jump to the end
		insnList.add(new VarInsnNode(Opcodes.ALOAD, modifierLocalIndex));
		insnList.add(new JumpInsnNode(Opcodes.IFNULL, skipInstrumentation));

		//create outer modifier
		insnList.add(new VarInsnNode(Opcodes.ALOAD, modifierLocalIndex));
		// The parameter was loaded just before this, so it sits below the new modifier and becomes
		// the receiver of then.
		insnList.add(new TypeInsnNode(Opcodes.NEW, Utils.dotToSlash(FUNCTION_NAME_MODIFIER)));
		insnList.add(new InsnNode(Opcodes.DUP));
		insnList.add(new LdcInsnNode(functionName));
		insnList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, Utils.dotToSlash(FUNCTION_NAME_MODIFIER), "<init>", "(Ljava/lang/String;)V", false));
		insnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "androidx/compose/ui/Modifier", "then", "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;", true));
		// Overwrites the parameter's slot, so every later read of the parameter in the method sees
		// the chained modifier.
		insnList.add(new VarInsnNode(Opcodes.ASTORE, modifierLocalIndex));
		//jump here
		insnList.add(skipInstrumentation);

		return insnList;
	}

}
