/*
 * Carries one required String argument, payload, for a navigation destination and converts it to
 * and from a Bundle or a SavedStateHandle. Both factory methods reject a missing key or a null
 * value with IllegalArgumentException, and the Builder applies the same non-null rule, so every
 * instance made through them holds a non-null payload. Values sit in an untyped HashMap keyed by
 * argument name, which the Builder copies in and out; equals and hashCode look only at payload.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class AudioActionsFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; its untyped use is why the methods suppress unchecked
   * warnings.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Constructors are private, so instances come only from the two factory methods or the Builder.
   */
  private AudioActionsFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private AudioActionsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static AudioActionsFragmentArgs fromBundle(Bundle bundle) {
    AudioActionsFragmentArgs __result = new AudioActionsFragmentArgs();
    // Sets the class loader before any value is read from the bundle.
    bundle.setClassLoader(AudioActionsFragmentArgs.class.getClassLoader());
    // The key check separates a missing argument from one present with a null value; both throw,
    // with different messages.
    if (bundle.containsKey("payload")) {
      String payload;
      payload = bundle.getString("payload");
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("payload", payload);
    } else {
      throw new IllegalArgumentException("Required argument \"payload\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public static AudioActionsFragmentArgs fromSavedStateHandle(SavedStateHandle savedStateHandle) {
    AudioActionsFragmentArgs __result = new AudioActionsFragmentArgs();
    if (savedStateHandle.contains("payload")) {
      String payload;
      payload = savedStateHandle.get("payload");
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("payload", payload);
    } else {
      throw new IllegalArgumentException("Required argument \"payload\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getPayload() {
    return (String) arguments.get("payload");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is always present for instances made by the factories or Builder, so payload is
    // always written.
    if (arguments.containsKey("payload")) {
      String payload = (String) arguments.get("payload");
      __result.putString("payload", payload);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("payload")) {
      String payload = (String) arguments.get("payload");
      __result.set("payload", payload);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    AudioActionsFragmentArgs that = (AudioActionsFragmentArgs) object;
    // Two instances differ if only one holds the key, even before the values are compared.
    if (arguments.containsKey("payload") != that.arguments.containsKey("payload")) {
      return false;
    }
    if (getPayload() != null ? !getPayload().equals(that.getPayload()) : that.getPayload() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // With payload "a" (hash 97) the result is 31 * 1 + 97 = 128; a null payload gives 31.
    result = 31 * result + (getPayload() != null ? getPayload().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "AudioActionsFragmentArgs{"
        + "payload=" + getPayload()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(AudioActionsFragmentArgs original) {
      // Copies the original's map, so changes made through this builder do not affect the
      // original.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(String payload) {
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("payload", payload);
    }

    public AudioActionsFragmentArgs build() {
      // The constructor copies the map, so later setPayload calls on this builder do not change an
      // instance already built.
      AudioActionsFragmentArgs result = new AudioActionsFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    public AudioActionsFragmentArgs.Builder setPayload(String payload) {
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("payload", payload);
      return this;
    }

    @SuppressWarnings("unchecked")
    public String getPayload() {
      return (String) arguments.get("payload");
    }
  }
}
