package com.zallador.platform.migration.migrators;

/**
 * Platform migrator of the wrapper configuration (custom_wrapper.conf) of a profile; the file
 * itself is migrated by cwc.CustomWrapperFileMigrator on its behalf.
 */
public class CustomWrapperConfigurationMigrator extends AbstractMigrator {
}
