/*
 * Holds the gallery's two navigation arguments, imageJson and storyJson, both nullable strings
 * kept in a raw map keyed by name. It converts them to and from a Bundle or a SavedStateHandle.
 * Reading from either one stores null for a missing key, and writing always emits both keys. The
 * Builder starts empty or from a copy of existing arguments, and build() copies its map into a new
 * instance.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ImageGalleryFragmentArgs
        implements NavArgs {
  /**
   * The keys are "imageJson" and "storyJson", and each value is a String or null.
   */
  private final HashMap arguments = new HashMap();

  private ImageGalleryFragmentArgs() {
  }

  private ImageGalleryFragmentArgs(HashMap argumentsMap) {
    // The map is copied, so changing the Builder after build() does not affect arguments already
    // built.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static ImageGalleryFragmentArgs fromBundle(Bundle bundle) {
    ImageGalleryFragmentArgs __result = new ImageGalleryFragmentArgs();
    // The class loader is set on the bundle before any value is read from it.
    bundle.setClassLoader(ImageGalleryFragmentArgs.class.getClassLoader());
    // A missing key is stored as null, so the getters cannot tell a missing argument from a null
    // one.
    if (bundle.containsKey("imageJson")) {
      String imageJson;
      imageJson = bundle.getString("imageJson");
      __result.arguments.put("imageJson", imageJson);
    } else {
      __result.arguments.put("imageJson", null);
    }
    if (bundle.containsKey("storyJson")) {
      String storyJson;
      storyJson = bundle.getString("storyJson");
      __result.arguments.put("storyJson", storyJson);
    } else {
      __result.arguments.put("storyJson", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public static ImageGalleryFragmentArgs fromSavedStateHandle(
      SavedStateHandle savedStateHandle) {
    ImageGalleryFragmentArgs __result = new ImageGalleryFragmentArgs();
    // This follows the same rules as fromBundle, reading from a SavedStateHandle instead.
    if (savedStateHandle.contains("imageJson")) {
      String imageJson;
      imageJson = savedStateHandle.get("imageJson");
      __result.arguments.put("imageJson", imageJson);
    } else {
      __result.arguments.put("imageJson", null);
    }
    if (savedStateHandle.contains("storyJson")) {
      String storyJson;
      storyJson = savedStateHandle.get("storyJson");
      __result.arguments.put("storyJson", storyJson);
    } else {
      __result.arguments.put("storyJson", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getImageJson() {
    return (String) arguments.get("imageJson");
  }

  @SuppressWarnings("unchecked")
  public String getStoryJson() {
    return (String) arguments.get("storyJson");
  }

  @SuppressWarnings({"unchecked", "CastCanBeRemovedNarrowingVariableType"})
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Both keys are always written, with null standing in for one that was never set.
    if (arguments.containsKey("imageJson")) {
      String imageJson = (String) arguments.get("imageJson");
      __result.putString("imageJson", imageJson);
    } else {
      __result.putString("imageJson", null);
    }
    if (arguments.containsKey("storyJson")) {
      String storyJson = (String) arguments.get("storyJson");
      __result.putString("storyJson", storyJson);
    } else {
      __result.putString("storyJson", null);
    }
    return __result;
  }

  @SuppressWarnings({"unchecked", "CastCanBeRemovedNarrowingVariableType"})
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("imageJson")) {
      String imageJson = (String) arguments.get("imageJson");
      __result.set("imageJson", imageJson);
    } else {
      __result.set("imageJson", null);
    }
    if (arguments.containsKey("storyJson")) {
      String storyJson = (String) arguments.get("storyJson");
      __result.set("storyJson", storyJson);
    } else {
      __result.set("storyJson", null);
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
    ImageGalleryFragmentArgs that = (ImageGalleryFragmentArgs) object;
    // Presence is compared before value. A new Builder().build() has neither key, while
    // fromBundle(new Bundle()) holds both as null, so the two are not equal even though their
    // getters return the same values.
    if (arguments.containsKey("imageJson") != that.arguments.containsKey("imageJson")) {
      return false;
    }
    if (getImageJson() != null ? !getImageJson().equals(that.getImageJson()) : that.getImageJson() != null) {
      return false;
    }
    if (arguments.containsKey("storyJson") != that.arguments.containsKey("storyJson")) {
      return false;
    }
    if (getStoryJson() != null ? !getStoryJson().equals(that.getStoryJson()) : that.getStoryJson() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Only the values are hashed, which stays consistent with equals, since equal objects have
    // equal values.
    int result = 1;
    result = 31 * result + (getImageJson() != null ? getImageJson().hashCode() : 0);
    result = 31 * result + (getStoryJson() != null ? getStoryJson().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ImageGalleryFragmentArgs{"
        + "imageJson=" + getImageJson()
        + ", storyJson=" + getStoryJson()
        + "}";
  }

  /**
   * The Builder collects arguments through chained setters. A key that is never set stays out of
   * the map until build().
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    /**
     * The Builder starts from a copy of the original's map, so the original does not change.
     */
    public Builder(ImageGalleryFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public ImageGalleryFragmentArgs build() {
      ImageGalleryFragmentArgs __result = new ImageGalleryFragmentArgs(arguments);
      return __result;
    }

    @NonNull
    public Builder setImageJson(@Nullable String imageJson) {
      this.arguments.put("imageJson", imageJson);
      return this;
    }

    @NonNull
    public Builder setStoryJson(@Nullable String storyJson) {
      this.arguments.put("storyJson", storyJson);
      return this;
    }

    @SuppressWarnings({"unchecked", "CastCanBeRemovedNarrowingVariableType"})
    @Nullable
    public String getImageJson() {
      return (String) arguments.get("imageJson");
    }

    @SuppressWarnings({"unchecked", "CastCanBeRemovedNarrowingVariableType"})
    @Nullable
    public String getStoryJson() {
      return (String) arguments.get("storyJson");
    }
  }
}
