package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class GalleryImageFragmentArgs implements NavArgs {
  /**
   * Raw map from argument name to String; both factory methods put all four keys.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used by the factory methods, which then fill the map key by key.
   */
  @SuppressWarnings("unchecked")
  private GalleryImageFragmentArgs() {
  }

  /**
   * Copies the map, so later Builder changes do not reach an instance that was already built.
   */
  private GalleryImageFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static GalleryImageFragmentArgs fromBundle(@NonNull Bundle bundle) {
    GalleryImageFragmentArgs __result = new GalleryImageFragmentArgs();
    // Sets the class loader on the bundle before any value is read from it.
    bundle.setClassLoader(GalleryImageFragmentArgs.class.getClassLoader());
    // A missing url is stored as null rather than failing.
    if (bundle.containsKey("url")) {
      String url;
      url = bundle.getString("url");
      __result.arguments.put("url", url);
    } else {
      __result.arguments.put("url", null);
    }
    if (bundle.containsKey("caption")) {
      String caption;
      caption = bundle.getString("caption");
      // Presence with a null value is rejected, while absence falls back to an empty string.
      if (caption == null) {
        throw new IllegalArgumentException("Argument \"caption\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("caption", caption);
    } else {
      __result.arguments.put("caption", "");
    }
    if (bundle.containsKey("copyRightMessage")) {
      String copyRightMessage;
      copyRightMessage = bundle.getString("copyRightMessage");
      if (copyRightMessage == null) {
        throw new IllegalArgumentException("Argument \"copyRightMessage\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("copyRightMessage", copyRightMessage);
    } else {
      __result.arguments.put("copyRightMessage", "");
    }
    if (bundle.containsKey("countMessage")) {
      String countMessage;
      countMessage = bundle.getString("countMessage");
      if (countMessage == null) {
        throw new IllegalArgumentException("Argument \"countMessage\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("countMessage", countMessage);
    } else {
      __result.arguments.put("countMessage", "");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static GalleryImageFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    GalleryImageFragmentArgs __result = new GalleryImageFragmentArgs();
    if (savedStateHandle.contains("url")) {
      String url;
      url = savedStateHandle.get("url");
      __result.arguments.put("url", url);
    } else {
      __result.arguments.put("url", null);
    }
    if (savedStateHandle.contains("caption")) {
      String caption;
      caption = savedStateHandle.get("caption");
      if (caption == null) {
        throw new IllegalArgumentException("Argument \"caption\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("caption", caption);
    } else {
      __result.arguments.put("caption", "");
    }
    if (savedStateHandle.contains("copyRightMessage")) {
      String copyRightMessage;
      copyRightMessage = savedStateHandle.get("copyRightMessage");
      if (copyRightMessage == null) {
        throw new IllegalArgumentException("Argument \"copyRightMessage\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("copyRightMessage", copyRightMessage);
    } else {
      __result.arguments.put("copyRightMessage", "");
    }
    if (savedStateHandle.contains("countMessage")) {
      String countMessage;
      countMessage = savedStateHandle.get("countMessage");
      if (countMessage == null) {
        throw new IllegalArgumentException("Argument \"countMessage\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("countMessage", countMessage);
    } else {
      __result.arguments.put("countMessage", "");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getUrl() {
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getCaption() {
    return (String) arguments.get("caption");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getCopyRightMessage() {
    return (String) arguments.get("copyRightMessage");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getCountMessage() {
    return (String) arguments.get("countMessage");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("url")) {
      String url = (String) arguments.get("url");
      __result.putString("url", url);
    } else {
      __result.putString("url", null);
    }
    if (arguments.containsKey("caption")) {
      String caption = (String) arguments.get("caption");
      __result.putString("caption", caption);
    } else {
      __result.putString("caption", "");
    }
    if (arguments.containsKey("copyRightMessage")) {
      String copyRightMessage = (String) arguments.get("copyRightMessage");
      __result.putString("copyRightMessage", copyRightMessage);
    } else {
      __result.putString("copyRightMessage", "");
    }
    if (arguments.containsKey("countMessage")) {
      String countMessage = (String) arguments.get("countMessage");
      __result.putString("countMessage", countMessage);
    } else {
      __result.putString("countMessage", "");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("url")) {
      String url = (String) arguments.get("url");
      __result.set("url", url);
    } else {
      __result.set("url", null);
    }
    if (arguments.containsKey("caption")) {
      String caption = (String) arguments.get("caption");
      __result.set("caption", caption);
    } else {
      __result.set("caption", "");
    }
    if (arguments.containsKey("copyRightMessage")) {
      String copyRightMessage = (String) arguments.get("copyRightMessage");
      __result.set("copyRightMessage", copyRightMessage);
    } else {
      __result.set("copyRightMessage", "");
    }
    if (arguments.containsKey("countMessage")) {
      String countMessage = (String) arguments.get("countMessage");
      __result.set("countMessage", countMessage);
    } else {
      __result.set("countMessage", "");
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
    GalleryImageFragmentArgs that = (GalleryImageFragmentArgs) object;
    if (arguments.containsKey("url") != that.arguments.containsKey("url")) {
      return false;
    }
    if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null) {
      return false;
    }
    if (arguments.containsKey("caption") != that.arguments.containsKey("caption")) {
      return false;
    }
    if (getCaption() != null ? !getCaption().equals(that.getCaption()) : that.getCaption() != null) {
      return false;
    }
    if (arguments.containsKey("copyRightMessage") != that.arguments.containsKey("copyRightMessage")) {
      return false;
    }
    if (getCopyRightMessage() != null ? !getCopyRightMessage().equals(that.getCopyRightMessage()) : that.getCopyRightMessage() != null) {
      return false;
    }
    if (arguments.containsKey("countMessage") != that.arguments.containsKey("countMessage")) {
      return false;
    }
    if (getCountMessage() != null ? !getCountMessage().equals(that.getCountMessage()) : that.getCountMessage() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
    result = 31 * result + (getCaption() != null ? getCaption().hashCode() : 0);
    result = 31 * result + (getCopyRightMessage() != null ? getCopyRightMessage().hashCode() : 0);
    result = 31 * result + (getCountMessage() != null ? getCountMessage().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "GalleryImageFragmentArgs{"
        + "url=" + getUrl()
        + ", caption=" + getCaption()
        + ", copyRightMessage=" + getCopyRightMessage()
        + ", countMessage=" + getCountMessage()
        + "}";
  }

  /**
   * Mutable counterpart whose setters return the same Builder for chaining; the no-argument
   * constructor starts with no keys at all.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull GalleryImageFragmentArgs original) {
      // Starts from a copy of an existing instance's values.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public GalleryImageFragmentArgs build() {
      // Each call makes a new instance with its own copy of the current map.
      GalleryImageFragmentArgs result = new GalleryImageFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setUrl(@Nullable String url) {
      this.arguments.put("url", url);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setCaption(@NonNull String caption) {
      // Rejects null at set time instead of at build time.
      if (caption == null) {
        throw new IllegalArgumentException("Argument \"caption\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("caption", caption);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setCopyRightMessage(@NonNull String copyRightMessage) {
      if (copyRightMessage == null) {
        throw new IllegalArgumentException("Argument \"copyRightMessage\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("copyRightMessage", copyRightMessage);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setCountMessage(@NonNull String countMessage) {
      if (countMessage == null) {
        throw new IllegalArgumentException("Argument \"countMessage\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("countMessage", countMessage);
      return this;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getUrl() {
      // The Builder getters return null for any key that was never set, since the Builder applies
      // no defaults.
      return (String) arguments.get("url");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getCaption() {
      return (String) arguments.get("caption");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getCopyRightMessage() {
      return (String) arguments.get("copyRightMessage");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getCountMessage() {
      return (String) arguments.get("countMessage");
    }
  }
}
