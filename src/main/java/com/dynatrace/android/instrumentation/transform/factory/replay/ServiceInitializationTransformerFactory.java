/*
 * Injects a guard at the start of the application's onCreate. When ProcessAnalyzer reports the
 * internal process, the guard passes the Application to InstrumentorApi.startReplayProcess and
 * returns before the app's own onCreate body runs. generateTransformer wraps the single sensor
 * group built here in a LifecycleSubTransformer, and mandatoryClasses names the one class this
 * factory lists as required.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.IFEQ;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.RETURN;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ServiceInitializationTransformerFactory implements TransformerFactory {

  /**
   * Dotted name of the class whose onCreate is targeted; it is resolved through the class resolver
   * when the sensor group is built.
   */
  private static final String APPLICATION = "android.app.Application";

  @Override
  public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {

    List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();

    methodSensors.add(generateStartReplayProcessSensor(classResolver));

    return new LifecycleSubTransformer("SessionReplayAutoStartTransformer", methodSensors);
  }

  @Override
  public List<String> mandatoryClasses() {
    return Collections.singletonList("com.dynatrace.android.app.Application");
  }

  private SensorGroup<MandatoryMethodSensor> generateStartReplayProcessSensor(
      final ClassResolver classResolver) {
    // Matches the public, no-argument, void onCreate. The void descriptor is why the injected
    // branch can end with a plain RETURN and leave nothing on the stack.
    MethodInfo onCreateMethod =
        new MethodInfo("onCreate", "()V", ACC_PUBLIC, null, new ArrayList<>());

    MethodTransformation onCreateTransformation =
        (methodNode, startParameterIndex) -> {
          InsnList insnList = new InsnList();
          // if (ProcessAnalyzer.isInternalProcess()) { startReplayProcess(this); return; }
          insnList.add(
              new MethodInsnNode(
                  INVOKESTATIC,
                  Utils.dotToSlash("com.dynatrace.android.internal.api.ProcessAnalyzer"),
                  "isInternalProcess",
                  "()Z",
                  false));

          // IFEQ jumps when the boolean on the stack is 0. A false result skips to this label and
          // onCreate runs as before; a true result falls through into the block below.
          LabelNode elseLabel = new LabelNode();
          insnList.add(new JumpInsnNode(IFEQ, elseLabel));
          {
            // Slot 0 holds this in an instance method such as onCreate, which supplies the
            // Application argument that startReplayProcess's descriptor expects.
            insnList.add(new VarInsnNode(ALOAD, 0));
            insnList.add(
                new MethodInsnNode(
                    INVOKESTATIC,
                    Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"),
                    "startReplayProcess",
                    "(Landroid/app/Application;)V",
                    false));

            // Returns early, so none of the original onCreate runs in the internal process.
            insnList.add(new InsnNode(RETURN));
          }

          insnList.add(elseLabel);

          // insert with a single list places the whole block before the first existing
          // instruction, so the check runs ahead of any app code in onCreate.
          methodNode.instructions.insert(insnList);
        };

    return new SensorGroupImpl<>(
        classResolver.resolveClass(APPLICATION),
        new MandatoryMethodSensorImpl(onCreateMethod, onCreateTransformation));
  }
}
