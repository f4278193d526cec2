/*
 * Assembles a method-level sub-transformer from the flags in Sensors. generateTransformer checks
 * each flag in a fixed order, and for each flag that is set, generateListenerSensor builds a group
 * matching the resolved type with one method that gets an entry hook and an exit hook. Both hooks
 * are static Callback methods with a descriptor derived from the listener's, and both receive all
 * of the listener's parameters. No instruction sensors are made, so call sites stay as they are.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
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
 * Instruments the listener methods of the app's implementations of the Android listener
 * interfaces (and the app's Activity.onOptionsItemSelected), one per enabled sensor flag. The
 * listener method reports its entry and its exit to the agent's Callback, each time with the
 * listener method's own arguments:
 *      Callback.onClick(View) at entry, Callback.onClickExit(View) at every return
 */
public class UserActionTransformerFactory implements TransformerFactory {

    /**
     * Read on every generateTransformer call; since its fields are final, repeated calls produce
     * the same groups.
     */
    private final Sensors definedSensors;

    /**
     * definedSensors must not be null; generateTransformer dereferences it on every call.
     */
    public UserActionTransformerFactory(Sensors definedSensors) {
        this.definedSensors = definedSensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // A flag that is off adds no group, so its listener methods stay untouched.
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        if (definedSensors.onClickListener) {
            sensors.add(generateListenerSensor(classResolver, "android.view.View$OnClickListener",
                    "onClick", "(Landroid/view/View;)V"));
        }
        if (definedSensors.onItemClickListener) {
            // The trailing IJ are an int and a long, and the long fills two local slots, so these
            // parameters do not map one slot per argument.
            sensors.add(generateListenerSensor(classResolver, "android.widget.AdapterView$OnItemClickListener",
                    "onItemClick", "(Landroid/widget/AdapterView;Landroid/view/View;IJ)V"));
        }
        if (definedSensors.onItemSelectedListener) {
            sensors.add(generateListenerSensor(classResolver, "android.widget.AdapterView$OnItemSelectedListener",
                    "onItemSelected", "(Landroid/widget/AdapterView;Landroid/view/View;IJ)V"));
        }
        if (definedSensors.onMenuItemClickListener) {
            // This method returns boolean (Z), but the hooks still return void because
            // generateListenerSensor replaces the return type.
            sensors.add(generateListenerSensor(classResolver, "android.view.MenuItem$OnMenuItemClickListener",
                    "onMenuItemClick", "(Landroid/view/MenuItem;)Z"));
        }
        if (definedSensors.onPageChangeListener) {
            sensors.add(generateListenerSensor(classResolver, "androidx.viewpager.widget.ViewPager$OnPageChangeListener",
                    "onPageSelected", "(I)V"));
        }
        if (definedSensors.onRefreshListener) {
            // onRefresh takes no arguments, so both hooks get the descriptor ()V and receive
            // nothing.
            sensors.add(generateListenerSensor(classResolver, "androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener",
                    "onRefresh", "()V"));
        }
        if (definedSensors.onOptionsItemSelected) {
            // Activity is a class rather than a listener interface, so this group matches the
            // app's Activity subclasses; the same Z-to-V rewrite applies to its descriptor.
            sensors.add(generateListenerSensor(classResolver, "android.app.Activity",
                    "onOptionsItemSelected", "(Landroid/view/MenuItem;)Z"));
        }
        // With every flag false, sensors is empty and the transformer is built with no sensors of
        // either kind.
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), sensors, classResolver);
    }

    /**
     * Hooks methodName in every class that extends or implements type. The hooks are named after
     * the listener method and take its arguments, so their descriptor is the listener's with a
     * void return.
     */
    private SensorGroup<MethodSensor> generateListenerSensor(ClassResolver classResolver, String type,
                                                             String methodName, String methodDesc) {
        // Cuts the descriptor after its closing parenthesis and appends V. For
        // "(Landroid/view/MenuItem;)Z", indexOf(')') is 24, so substring(0, 25) keeps
        // "(Landroid/view/MenuItem;)", giving "(Landroid/view/MenuItem;)V". A void descriptor
        // comes back unchanged.
        String hookDesc = methodDesc.substring(0, methodDesc.indexOf(')') + 1) + "V";
        // Access is fixed to public, which every hooked method here has, either as an interface
        // method or as Activity's public onOptionsItemSelected.
        MethodInfo methodInfo = new MethodInfo(methodName, methodDesc, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        // The exit hook, named methodName plus Exit, gets the same arguments as the entry hook but
        // never the listener's return value, since hookDesc covers only the parameters.
        return new SensorGroupImpl<>(classResolver.resolveClass(type), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new MethodTransformation[]{
                        new StartMethodTransformation(
                                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(Constants.CALLBACK_DYNATRACE), methodName, hookDesc),
                                ParameterInstructionProvider.withAllParameters(methodDesc)),
                        new ExitMethodTransformation(
                                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(Constants.CALLBACK_DYNATRACE), methodName + "Exit", hookDesc),
                                ParameterInstructionProvider.withAllParameters(methodDesc))
                })});
    }

    /**
     * Sensors can only be created through Builder, because the constructor is private. Every flag
     * left unset on the Builder stays false.
     */
    public static class Sensors {
        /**
         * Final and copied from the Builder at construction, so a built Sensors never changes.
         */
        private final boolean onClickListener;
        private final boolean onItemClickListener;
        private final boolean onItemSelectedListener;
        private final boolean onMenuItemClickListener;
        private final boolean onPageChangeListener;
        private final boolean onRefreshListener;
        private final boolean onOptionsItemSelected;

        /**
         * Copies the values rather than keeping the builder, so using the Builder again after
         * build() leaves this instance as it was.
         */
        private Sensors(Builder builder) {
            this.onClickListener = builder.onClickListener;
            this.onItemClickListener = builder.onItemClickListener;
            this.onItemSelectedListener = builder.onItemSelectedListener;
            this.onMenuItemClickListener = builder.onMenuItemClickListener;
            this.onPageChangeListener = builder.onPageChangeListener;
            this.onRefreshListener = builder.onRefreshListener;
            this.onOptionsItemSelected = builder.onOptionsItemSelected;
        }

        /**
         * A flag left unset stays false, and each with-method overwrites the previous value and
         * returns this; e.g. new Builder().withOnClickListener(true).build() enables only onClick.
         */
        public static class Builder {
            private boolean onClickListener;
            private boolean onItemClickListener;
            private boolean onItemSelectedListener;
            private boolean onMenuItemClickListener;
            private boolean onPageChangeListener;
            private boolean onRefreshListener;
            private boolean onOptionsItemSelected;

            public Builder withOnClickListener(boolean onClickListener) {
                this.onClickListener = onClickListener;
                return this;
            }

            public Builder withOnItemClickListener(boolean onItemClickListener) {
                this.onItemClickListener = onItemClickListener;
                return this;
            }

            public Builder withOnItemSelectedListener(boolean onItemSelectedListener) {
                this.onItemSelectedListener = onItemSelectedListener;
                return this;
            }

            public Builder withOnMenuItemClickListener(boolean onMenuItemClickListener) {
                this.onMenuItemClickListener = onMenuItemClickListener;
                return this;
            }

            public Builder withOnPageChangeListener(boolean onPageChangeListener) {
                this.onPageChangeListener = onPageChangeListener;
                return this;
            }

            public Builder withOnRefreshListener(boolean onRefreshListener) {
                this.onRefreshListener = onRefreshListener;
                return this;
            }

            /**
             * Controls the Activity onOptionsItemSelected group, the only one not tied to a
             * listener interface.
             */
            public Builder withOnOptionsItemSelected(boolean onOptionsItemSelected) {
                this.onOptionsItemSelected = onOptionsItemSelected;
                return this;
            }

            /**
             * Each call makes a fresh Sensors from the current flags, so one Builder can produce
             * several different instances.
             */
            public Sensors build() {
                return new Sensors(this);
            }
        }
    }
}
