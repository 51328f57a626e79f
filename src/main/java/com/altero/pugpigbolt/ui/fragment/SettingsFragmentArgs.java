/*
 * Holds the settings screen's navigation arguments, a required non-null name and an optional
 * is_root flag, in one untyped map keyed by the same strings used in Bundle and SavedStateHandle.
 * The static from methods read and check those keys and default is_root to false, while toBundle
 * and toSavedStateHandle write them back out. The Builder either copies an existing map or starts
 * from a name, and build hands the map to a private constructor. equals, hashCode and toString all
 * read through getName and getIsRoot.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SettingsFragmentArgs implements NavArgs {
   /**
    * Keys are "name" and "is_root"; the values are a String and a boxed Boolean, which the getters
    * read back by casting.
    */
   private final HashMap arguments = new HashMap();

   private SettingsFragmentArgs() {
   }

   /**
    * Copies the entries, so later changes to the Builder do not reach an args object that is
    * already built.
    */
   private SettingsFragmentArgs(HashMap argumentsMap) {
      this.arguments.putAll(argumentsMap);
   }

   /**
    * Throws IllegalArgumentException when the name key is missing or maps to null; a missing
    * is_root becomes false, so every returned object holds both keys.
    */
   public static SettingsFragmentArgs fromBundle(Bundle bundle) {
      SettingsFragmentArgs args = new SettingsFragmentArgs();
      // Sets the class loader used to unparcel the bundle's contents before any key is read.
      bundle.setClassLoader(SettingsFragmentArgs.class.getClassLoader());
      if (bundle.containsKey("name")) {
         String name = bundle.getString("name");
         if (name != null) {
            args.arguments.put("name", name);
            if (bundle.containsKey("is_root")) {
               boolean isRoot = bundle.getBoolean("is_root");
               args.arguments.put("is_root", isRoot);
               return args;
            } else {
               args.arguments.put("is_root", false);
               return args;
            }
         } else {
            throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
         }
      } else {
         throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
      }
   }

   /**
    * Applies the same checks and the same is_root default as fromBundle, but reads from a
    * SavedStateHandle.
    */
   public static SettingsFragmentArgs fromSavedStateHandle(SavedStateHandle handle) {
      SettingsFragmentArgs args = new SettingsFragmentArgs();
      if (handle.contains("name")) {
         String name = (String)handle.get("name");
         if (name != null) {
            args.arguments.put("name", name);
            if (handle.contains("is_root")) {
               boolean isRoot = (Boolean)handle.get("is_root");
               args.arguments.put("is_root", isRoot);
               return args;
            } else {
               args.arguments.put("is_root", false);
               return args;
            }
         } else {
            throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
         }
      } else {
         throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
      }
   }

   /**
    * Two args are equal when both hold the same keys with equal values; names are compared with
    * null handling and is_root by its unboxed value.
    */
   public boolean equals(Object other) {
      boolean result = true;
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         SettingsFragmentArgs that = (SettingsFragmentArgs)other;
         if (this.arguments.containsKey("name") != that.arguments.containsKey("name")) {
            return false;
         } else {
            if (this.getName() != null) {
               if (!this.getName().equals(that.getName())) {
                  return false;
               }
            } else if (that.getName() != null) {
               return false;
            }

            if (this.arguments.containsKey("is_root") != that.arguments.containsKey("is_root")) {
               return false;
            } else if (this.getIsRoot() != that.getIsRoot()) {
               result = false;
            }

            return result;
         }
      } else {
         return false;
      }
   }

   /**
    * Unboxes the stored value, so a call with no is_root entry throws NullPointerException, for
    * example after Builder(name).build() without setIsRoot.
    */
   public boolean getIsRoot() {
      return (Boolean)this.arguments.get("is_root");
   }

   public String getName() {
      return (String)this.arguments.get("name");
   }

   /**
    * Combines as (nameHash + 31) * 31 + (isRoot ? 1 : 0); a null name with a false flag gives 31 *
    * 31 = 961.
    */
   public int hashCode() {
      int rootHash = 0;
      int result;
      if (this.getName() != null) {
         result = this.getName().hashCode();
      } else {
         result = 0;
      }

      byte isRoot;
      if (this.getIsRoot()) {
         isRoot = 1;
      } else {
         isRoot = 0;
      }

      result = (result + 31) * 31;
      if (isRoot != 0) {
         rootHash = 1;
      }

      return result + rootHash;
   }

   /**
    * A missing name is left out of the bundle, while a missing is_root is written as false,
    * matching the default fromBundle uses.
    */
   public Bundle toBundle() {
      Bundle bundle = new Bundle();
      if (this.arguments.containsKey("name")) {
         bundle.putString("name", (String)this.arguments.get("name"));
      }

      if (this.arguments.containsKey("is_root")) {
         bundle.putBoolean("is_root", (Boolean)this.arguments.get("is_root"));
         return bundle;
      } else {
         bundle.putBoolean("is_root", false);
         return bundle;
      }
   }

   /**
    * Mirrors toBundle, writing the same keys and the same false default into a new
    * SavedStateHandle.
    */
   public SavedStateHandle toSavedStateHandle() {
      SavedStateHandle handle = new SavedStateHandle();
      if (this.arguments.containsKey("name")) {
         handle.set("name", (String)this.arguments.get("name"));
      }

      if (this.arguments.containsKey("is_root")) {
         handle.set("is_root", (Boolean)this.arguments.get("is_root"));
         return handle;
      } else {
         handle.set("is_root", false);
         return handle;
      }
   }

   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("SettingsFragmentArgs{name=");
      builder.append(this.getName());
      builder.append(", isRoot=");
      builder.append(this.getIsRoot());
      builder.append("}");
      return builder.toString();
   }

   /**
    * Builds args either from a copy of an existing object's map or from a required name; is_root
    * stays unset until setIsRoot is called.
    */
   public static final class Builder {
      private final HashMap arguments = new HashMap();

      public Builder(SettingsFragmentArgs original) {
         this.arguments.putAll(original.arguments);
      }

      public Builder(String name) {
         if (name != null) {
            this.arguments.put("name", name);
         } else {
            throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
         }
      }

      public SettingsFragmentArgs build() {
         return new SettingsFragmentArgs(this.arguments);
      }

      public boolean getIsRoot() {
         return (Boolean)this.arguments.get("is_root");
      }

      public String getName() {
         return (String)this.arguments.get("name");
      }

      public SettingsFragmentArgs.Builder setIsRoot(boolean isRoot) {
         this.arguments.put("is_root", isRoot);
         return this;
      }

      /**
       * Rejects null with IllegalArgumentException, keeping the same non-null name rule that the
       * from methods enforce.
       */
      public SettingsFragmentArgs.Builder setName(String name) {
         if (name != null) {
            this.arguments.put("name", name);
            return this;
         } else {
            throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
         }
      }
   }
}
