/*
 * Holds thirteen independent on/off flags for user action sensors. A build script flips each flag
 * through the void method of the same name, and the plugin reads it back through the matching is*
 * getter. hasActiveSensors and hasComposeActiveSensors fold the flags into yes/no answers.
 * Equality, hashing and toString cover all thirteen flags, so two instances that differ only in
 * composeSemantics are unequal even though both give the same active-sensor answers.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds the user action sensors DSL flags, all on by default. composeSemantics only adds semantics
 * information to the Compose sensors and does not count as an active sensor itself.
 */
public class UserActionSensors implements Serializable, com.dynatrace.tools.android.api.UserActionSensors {

    /**
     * Each flag stays mutable after construction because the DSL setters overwrite it in place.
     * None of the setters validates its value or depends on another flag.
     */
    private boolean click;
    private boolean itemClick;
    private boolean itemSelect;
    private boolean menuClick;
    private boolean pageChange;
    private boolean refresh;
    private boolean optionSelect;
    private boolean composeClickable;
    private boolean composeSwipeable;
    /**
     * composeSemantics is counted by equals, hashCode and toString, but neither active-sensor
     * check reads it.
     */
    private boolean composeSemantics;
    private boolean composeSlider;
    private boolean composePullRefresh;
    private boolean composePager;

    /**
     * Passes exactly thirteen true values, in field declaration order, to the positional
     * constructor.
     */
    public UserActionSensors() {
        this(
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true
        );
    }

    /**
     * Copy constructor. All fields are primitives, so the copy is independent of the source.
     */
    UserActionSensors(UserActionSensors sensors) {
        // The arguments must follow the positional constructor's parameter order. All the
        // parameters are boolean, so a swapped pair still compiles and silently copies a flag into
        // the wrong field.
        this(
                sensors.click,
                sensors.itemClick,
                sensors.itemSelect,
                sensors.menuClick,
                sensors.pageChange,
                sensors.refresh,
                sensors.optionSelect,
                sensors.composeClickable,
                sensors.composeSwipeable,
                sensors.composeSemantics,
                sensors.composeSlider,
                sensors.composePullRefresh,
                sensors.composePager
        );
    }

    /**
     * This is package-private, so code outside the package starts from the public no-argument
     * constructor with every flag on and then switches flags off through the setters.
     */
    UserActionSensors(boolean click,
                      boolean itemClick,
                      boolean itemSelect,
                      boolean menuClick,
                      boolean pageChange,
                      boolean refresh,
                      boolean optionSelect,
                      boolean composeClickable,
                      boolean composeSwipeable,
                      boolean composeSemantics,
                      boolean composeSlider,
                      boolean composePullRefresh,
                      boolean composePager) {
        this.click = click;
        this.itemClick = itemClick;
        this.itemSelect = itemSelect;
        this.menuClick = menuClick;
        this.pageChange = pageChange;
        this.refresh = refresh;
        this.optionSelect = optionSelect;
        this.composeClickable = composeClickable;
        this.composeSwipeable = composeSwipeable;
        this.composeSemantics = composeSemantics;
        this.composeSlider = composeSlider;
        this.composePullRefresh = composePullRefresh;
        this.composePager = composePager;
    }

    /**
     * The setters return void, so build script calls can't be chained. Calling a setter twice
     * keeps the last value.
     */
    public void click(boolean click) {
        this.click = click;
    }

    public void itemClick(boolean itemClick) {
        this.itemClick = itemClick;
    }

    public void itemSelect(boolean itemSelect) {
        this.itemSelect = itemSelect;
    }

    public void menuClick(boolean menuClick) {
        this.menuClick = menuClick;
    }

    public void pageChange(boolean pageChange) {
        this.pageChange = pageChange;
    }

    public void refresh(boolean refresh) {
        this.refresh = refresh;
    }

    public void optionSelect(boolean optionSelect) {
        this.optionSelect = optionSelect;
    }

    public void composeClickable(boolean composeClickable) {
        this.composeClickable = composeClickable;
    }

    public void composeSwipeable(boolean composeSwipeable) {
        this.composeSwipeable = composeSwipeable;
    }

    public void composeSemantics(boolean composeSemantics) {
        this.composeSemantics = composeSemantics;
    }

    public void composeSlider(boolean composeSlider) {
        this.composeSlider = composeSlider;
    }

    public void composePullRefresh(boolean composePullRefresh) {
        this.composePullRefresh = composePullRefresh;
    }

    public void composePager(boolean composePager) {
        this.composePager = composePager;
    }

    @Override
    public boolean isClick() {
        return click;
    }

    @Override
    public boolean isItemClick() {
        return itemClick;
    }

    @Override
    public boolean isItemSelect() {
        return itemSelect;
    }

    @Override
    public boolean isMenuClick() {
        return menuClick;
    }

    @Override
    public boolean isPageChange() {
        return pageChange;
    }

    @Override
    public boolean isRefresh() {
        return refresh;
    }

    @Override
    public boolean isOptionSelect() {
        return optionSelect;
    }

    @Override
    public boolean isComposeClickable() {
        return composeClickable;
    }

    @Override
    public boolean isComposeSwipeable() {
        return composeSwipeable;
    }

    @Override
    public boolean isComposeSemantics() {
        return composeSemantics;
    }

    @Override
    public boolean isComposeSlider() {
        return composeSlider;
    }

    @Override
    public boolean isComposePullRefresh() {
        return composePullRefresh;
    }

    @Override
    public boolean isComposePager() {
        return composePager;
    }

    @Override
    public boolean hasActiveSensors() {
        // Returns true if any of the seven view flags is set, and otherwise defers to the Compose
        // check. For example, with everything off except composePager, the seven view flags give
        // false and hasComposeActiveSensors gives true, so the result is true.
        return click || itemClick || itemSelect || menuClick || pageChange || refresh || optionSelect
                || hasComposeActiveSensors();
    }

    @Override
    public boolean hasComposeActiveSensors() {
        // Checks five of the six compose flags. With only composeSemantics on, the result is
        // false, and so is hasActiveSensors.
        return composeClickable || composeSwipeable || composeSlider || composePullRefresh || composePager;
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(click,
                itemClick,
                itemSelect,
                menuClick,
                pageChange,
                refresh,
                optionSelect,
                composeClickable,
                composeSwipeable,
                composeSemantics,
                composeSlider,
                composePullRefresh,
                composePager);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof accepts subclasses as well. A subclass instance with the same flags therefore
        // compares equal, and a null argument returns false.
        if (!(obj instanceof UserActionSensors)) {
            return false;
        }
        UserActionSensors other = (UserActionSensors) obj;
        return click == other.click &&
                itemClick == other.itemClick &&
                itemSelect == other.itemSelect &&
                menuClick == other.menuClick &&
                pageChange == other.pageChange &&
                refresh == other.refresh &&
                optionSelect == other.optionSelect &&
                composeClickable == other.composeClickable &&
                composeSwipeable == other.composeSwipeable &&
                composeSemantics == other.composeSemantics &&
                composeSlider == other.composeSlider &&
                composePullRefresh == other.composePullRefresh &&
                composePager == other.composePager;
    }

    @Override
    public String toString() {
        // Prints every flag, composeSemantics included, in declaration order.
        return "UserActionSensors{" +
                "click=" + click +
                ", itemClick=" + itemClick +
                ", itemSelect=" + itemSelect +
                ", menuClick=" + menuClick +
                ", pageChange=" + pageChange +
                ", refresh=" + refresh +
                ", optionSelect=" + optionSelect +
                ", composeClickable=" + composeClickable +
                ", composeSwipeable=" + composeSwipeable +
                ", composeSemantics=" + composeSemantics +
                ", composeSlider=" + composeSlider +
                ", composePullRefresh=" + composePullRefresh +
                ", composePager=" + composePager +
                '}';
    }
}
