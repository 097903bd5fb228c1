package com.eldatia.apm;

/**
 * A package type registered with APM: a row of apm_package_types.
 */
public class ACSPackageType {
}
