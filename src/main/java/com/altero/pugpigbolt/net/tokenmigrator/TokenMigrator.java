/*
 * One hook, given an authorisation name, that migrates that authorisation's stored tokens when
 * needed.
 */
package com.altero.pugpigbolt.net.tokenmigrator;

/**
 * Optional custom module that moves tokens kept by an older app into place before the
 * authorisation of that name is initialised.
 */
public interface TokenMigrator {
    void migrateIfNeeded(String authorisationName);
}
