/*
 * Produces a method-level sub-transformer with exactly one sensor group, which matches the
 * resolved LocationListener type and instruments onLocationChanged(Location). That group adds only
 * a StartMethodTransformation, so the hook runs at entry and the app's own body then runs
 * unchanged, with nothing added at exit. No instruction sensors are created, so no call sites are
 * rewritten.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Hands every location update the app receives to the agent: the app's implementations of
 * LocationListener.onLocationChanged(Location) call Callback.onLocationChanged(location) first.
 */
public class LocationTransformerFactory implements TransformerFactory {

    private static final String LOCATION_LISTENER = "android.location.LocationListener";
    /**
     * Serves as the descriptor of both the listener method and the hook. The hook therefore
     * receives exactly the listener's arguments, and withAllParameters reads the same string, so
     * the two must stay identical.
     */
    private static final String ON_LOCATION_CHANGED_DESC = "(Landroid/location/Location;)V";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(generateLocationChangedSensor(classResolver));

        // The empty list is the instruction-sensor slot, and sensors holds the single listener
        // group.
        return new DefaultSubTransformer("LocationTransformer", new ArrayList<>(), sensors, classResolver);
    }

    private SensorGroup<MethodSensor> generateLocationChangedSensor(ClassResolver classResolver) {
        // Interface methods are public, so implementations of onLocationChanged are public as
        // well.
        MethodInfo methodInfo = new MethodInfo("onLocationChanged", ON_LOCATION_CHANGED_DESC, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        // The class matcher is the resolved LocationListener ClassInfo, and the group holds
        // exactly one MethodSensor.
        return new SensorGroupImpl<>(
                classResolver.resolveClass(LOCATION_LISTENER),
                new MethodSensor[]{new MethodSensorImpl(methodInfo,
                        new StartMethodTransformation(
                                MethodInstruction.createStaticMethodInstruction(
                                        Utils.dotToSlash(Constants.CALLBACK_DYNATRACE), "onLocationChanged", ON_LOCATION_CHANGED_DESC),
                                ParameterInstructionProvider.withAllParameters(ON_LOCATION_CHANGED_DESC)))});
    }
}
