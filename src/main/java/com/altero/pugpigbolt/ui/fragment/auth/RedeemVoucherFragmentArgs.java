/*
 * Holds the optional voucher code navigation argument in a map under the key "code" and converts
 * it between Bundle, SavedStateHandle and this object. Both from-methods always store the key,
 * using null when the source lacks it, so getCode returns null for a code that is missing or null.
 * The Builder assembles an instance by hand and copies its map into the instance on build, so
 * later builder changes do not affect the built args.
 */
package com.altero.pugpigbolt.ui.fragment.auth;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class RedeemVoucherFragmentArgs implements NavArgs {
    /**
     * Whether the "code" key is present matters, because equals tells an absent key apart from one
     * mapped to null.
     */
    private final HashMap arguments = new HashMap();

    private RedeemVoucherFragmentArgs() {
    }

    private RedeemVoucherFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static RedeemVoucherFragmentArgs fromBundle(@NonNull Bundle bundle) {
        RedeemVoucherFragmentArgs __result = new RedeemVoucherFragmentArgs();
        // Sets the class loader the Bundle uses to unparcel its contents before the lookup.
        bundle.setClassLoader(RedeemVoucherFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("code")) {
            String code;
            code = bundle.getString("code");
            __result.arguments.put("code", code);
        } else {
            // A missing key is recorded as null, so every parsed instance holds the key.
            __result.arguments.put("code", null);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static RedeemVoucherFragmentArgs fromSavedStateHandle(
            @NonNull SavedStateHandle savedStateHandle) {
        RedeemVoucherFragmentArgs __result = new RedeemVoucherFragmentArgs();
        if (savedStateHandle.contains("code")) {
            String code;
            code = (String) savedStateHandle.get("code");
            __result.arguments.put("code", code);
        } else {
            __result.arguments.put("code", null);
        }
        return __result;
    }

    @Nullable
    public String getCode() {
        return (String) arguments.get("code");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("code")) {
            String code;
            code = (String) arguments.get("code");
            __result.putString("code", code);
        } else {
            // An instance without the key, such as one built without setCode, still writes a null
            // code.
            __result.putString("code", null);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        if (arguments.containsKey("code")) {
            String code;
            code = (String) arguments.get("code");
            __result.set("code", code);
        } else {
            __result.set("code", null);
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        RedeemVoucherFragmentArgs that = (RedeemVoucherFragmentArgs) object;
        // Key presence is compared first, so args built without setCode differ from args holding
        // an explicit null code.
        if (arguments.containsKey("code") != that.arguments.containsKey("code")) {
            return false;
        }
        if (getCode() != null ? !getCode().equals(that.getCode()) : that.getCode() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Hashes only the code value, so the two null cases above share a hash, which equals
        // permits. For example, a null code gives 31 and "A1" gives 31 + "A1".hashCode().
        result = 31 * result + (getCode() != null ? getCode().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RedeemVoucherFragmentArgs{"
                + "code=" + getCode()
                + "}";
    }

    public static final class Builder {
        private final HashMap arguments = new HashMap();

        public Builder() {
        }

        public Builder(@NonNull RedeemVoucherFragmentArgs original) {
            // Starts from a copy of the given args' entries, which keeps whether the key is
            // present.
            this.arguments.putAll(original.arguments);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public RedeemVoucherFragmentArgs build() {
            // The constructor copies the map, so reusing this builder afterwards does not change
            // the result.
            RedeemVoucherFragmentArgs result = new RedeemVoucherFragmentArgs(arguments);
            return result;
        }

        @NonNull
        public Builder setCode(@Nullable String code) {
            this.arguments.put("code", code);
            return this;
        }

        @Nullable
        public String getCode() {
            return (String) arguments.get("code");
        }
    }
}
