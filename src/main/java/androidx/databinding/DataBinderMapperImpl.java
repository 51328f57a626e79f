/*
 * Registers the app module's generated binding mapper, so binding lookups also reach its layouts.
 */
package androidx.databinding;

/**
 * Entry point DataBindingUtil creates at class load; it merges the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.altero.pugpigbolt.DataBinderMapperImpl());
  }
}
