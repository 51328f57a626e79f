/*
 * Carries an onboarding page's three navigation arguments: a non-null name and the isLastScreen
 * and isNavigationVisible flags. They sit in one untyped map keyed by argument name and move to
 * and from a Bundle or a SavedStateHandle. fromBundle and fromSavedStateHandle reject input
 * missing any key, and both Builder constructors set all three, so every instance from the public
 * API holds all three keys. toBundle and toSavedStateHandle write back under the same keys, so a
 * round trip yields an equal instance. equals, hashCode and toString all work from the three
 * values.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

@SuppressWarnings("unused")
public class OnboardingFragmentArgs implements NavArgs {
    /**
     * Values are stored boxed under the argument names; the getters cast and unbox them, so
     * reading a flag whose key is absent would throw NullPointerException.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private OnboardingFragmentArgs() {
    }

    /**
     * Used by Builder.build; putAll copies the entries, so later Builder changes do not reach the
     * built instance.
     */
    @SuppressWarnings("unchecked")
    private OnboardingFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static OnboardingFragmentArgs fromBundle(@NonNull Bundle bundle) {
        OnboardingFragmentArgs __result = new OnboardingFragmentArgs();
        // Sets the class loader before the first read so the bundle is unparcelled with this
        // class's loader.
        bundle.setClassLoader(OnboardingFragmentArgs.class.getClassLoader());
        // Keys are checked in the order name, isLastScreen, isNavigationVisible, so when several
        // are missing the exception names the first absent one.
        if (bundle.containsKey("name")) {
            String name;
            name = bundle.getString("name");
            // A present key holding null still fails, because name is declared non-null; an empty
            // string passes.
            if (name == null) {
                throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("name", name);
        } else {
            throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("isLastScreen")) {
            boolean isLastScreen;
            // Bundle.getBoolean returns false when the stored value is not a boolean.
            isLastScreen = bundle.getBoolean("isLastScreen");
            __result.arguments.put("isLastScreen", isLastScreen);
        } else {
            throw new IllegalArgumentException("Required argument \"isLastScreen\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("isNavigationVisible")) {
            boolean isNavigationVisible;
            isNavigationVisible = bundle.getBoolean("isNavigationVisible");
            __result.arguments.put("isNavigationVisible", isNavigationVisible);
        } else {
            throw new IllegalArgumentException("Required argument \"isNavigationVisible\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    public static OnboardingFragmentArgs fromSavedStateHandle(
            @NonNull SavedStateHandle savedStateHandle) {
        OnboardingFragmentArgs __result = new OnboardingFragmentArgs();
        if (savedStateHandle.contains("name")) {
            String name;
            name = savedStateHandle.get("name");
            if (name == null) {
                throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("name", name);
        } else {
            throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
        }
        if (savedStateHandle.contains("isLastScreen")) {
            boolean isLastScreen;
            // The value is cast and unboxed, so a stored null throws NullPointerException and a
            // non-Boolean throws ClassCastException, instead of the IllegalArgumentException used
            // above.
            isLastScreen = savedStateHandle.get("isLastScreen");
            __result.arguments.put("isLastScreen", isLastScreen);
        } else {
            throw new IllegalArgumentException("Required argument \"isLastScreen\" is missing and does not have an android:defaultValue");
        }
        if (savedStateHandle.contains("isNavigationVisible")) {
            boolean isNavigationVisible;
            isNavigationVisible = savedStateHandle.get("isNavigationVisible");
            __result.arguments.put("isNavigationVisible", isNavigationVisible);
        } else {
            throw new IllegalArgumentException("Required argument \"isNavigationVisible\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getName() {
        // Never null for instances from fromBundle, fromSavedStateHandle or the Builder, which all
        // reject a null name.
        return (String) arguments.get("name");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsLastScreen() {
        return (boolean) arguments.get("isLastScreen");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsNavigationVisible() {
        return (boolean) arguments.get("isNavigationVisible");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        // Each key is written only if present; since every instance holds all three, the bundle
        // always gets name, isLastScreen and isNavigationVisible.
        Bundle __result = new Bundle();
        if (arguments.containsKey("name")) {
            String name = (String) arguments.get("name");
            __result.putString("name", name);
        }
        if (arguments.containsKey("isLastScreen")) {
            boolean isLastScreen = (boolean) arguments.get("isLastScreen");
            __result.putBoolean("isLastScreen", isLastScreen);
        }
        if (arguments.containsKey("isNavigationVisible")) {
            boolean isNavigationVisible = (boolean) arguments.get("isNavigationVisible");
            __result.putBoolean("isNavigationVisible", isNavigationVisible);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        // Mirrors toBundle, setting the same three keys on a new SavedStateHandle.
        SavedStateHandle __result = new SavedStateHandle();
        if (arguments.containsKey("name")) {
            String name = (String) arguments.get("name");
            __result.set("name", name);
        }
        if (arguments.containsKey("isLastScreen")) {
            boolean isLastScreen = (boolean) arguments.get("isLastScreen");
            __result.set("isLastScreen", isLastScreen);
        }
        if (arguments.containsKey("isNavigationVisible")) {
            boolean isNavigationVisible = (boolean) arguments.get("isNavigationVisible");
            __result.set("isNavigationVisible", isNavigationVisible);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a plain instance, even
        // with the same values.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        OnboardingFragmentArgs that = (OnboardingFragmentArgs) object;
        // Each argument compares key presence first and then the value, in the order name,
        // isLastScreen, isNavigationVisible.
        if (arguments.containsKey("name") != that.arguments.containsKey("name")) {
            return false;
        }
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) {
            return false;
        }
        if (arguments.containsKey("isLastScreen") != that.arguments.containsKey("isLastScreen")) {
            return false;
        }
        if (getIsLastScreen() != that.getIsLastScreen()) {
            return false;
        }
        if (arguments.containsKey("isNavigationVisible") != that.arguments.containsKey("isNavigationVisible")) {
            return false;
        }
        if (getIsNavigationVisible() != that.getIsNavigationVisible()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Example: name "a" (hash 97), isLastScreen true, isNavigationVisible false gives 31 + 97
        // = 128, then 128 * 31 + 1 = 3969, then 3969 * 31 + 0 = 123039.
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (getIsLastScreen() ? 1 : 0);
        result = 31 * result + (getIsNavigationVisible() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Example output: OnboardingFragmentArgs{name=welcome, isLastScreen=false,
        // isNavigationVisible=true}.
        return "OnboardingFragmentArgs{"
                + "name=" + getName()
                + ", isLastScreen=" + getIsLastScreen()
                + ", isNavigationVisible=" + getIsNavigationVisible()
                + "}";
    }

    /**
     * Mutable builder for the arguments; either constructor fills all three keys, and each setter
     * overwrites one key and returns this for chaining.
     */
    @SuppressWarnings("unused")
    public static final class Builder {
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        public Builder(OnboardingFragmentArgs original) {
            // Copies the original's entries, so the builder can change them without touching the
            // original.
            this.arguments.putAll(original.arguments);
        }

        @SuppressWarnings("unchecked")
        public Builder(@NonNull String name, boolean isLastScreen, boolean isNavigationVisible) {
            // The run-time check is needed because the @NonNull annotation alone does not stop a
            // null being passed.
            if (name == null) {
                throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("name", name);
            this.arguments.put("isLastScreen", isLastScreen);
            this.arguments.put("isNavigationVisible", isNavigationVisible);
        }

        @NonNull
        public OnboardingFragmentArgs build() {
            // Each call makes a new instance with its own copy of the current entries, so one
            // builder can produce several independent results.
            OnboardingFragmentArgs result = new OnboardingFragmentArgs(arguments);
            return result;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public Builder setName(@NonNull String name) {
            if (name == null) {
                throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("name", name);
            return this;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public Builder setIsLastScreen(boolean isLastScreen) {
            this.arguments.put("isLastScreen", isLastScreen);
            return this;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public Builder setIsNavigationVisible(boolean isNavigationVisible) {
            this.arguments.put("isNavigationVisible", isNavigationVisible);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getName() {
            // Returns the builder's current value, reflecting any setter called since
            // construction.
            return (String) arguments.get("name");
        }

        @SuppressWarnings("unchecked")
        public boolean getIsLastScreen() {
            return (boolean) arguments.get("isLastScreen");
        }

        @SuppressWarnings("unchecked")
        public boolean getIsNavigationVisible() {
            return (boolean) arguments.get("isNavigationVisible");
        }
    }
}
