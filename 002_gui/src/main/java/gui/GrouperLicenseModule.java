/*
 * Module names a license file may list, matched by exact constant spelling.
 */
package gui;

public enum GrouperLicenseModule {
  Grouper_Akutsomatik,
  Grouper_Rehabilitation,
  Grouper_Psychiatrie,
  Akutsomatik_LC_Basis,
  Akutsomatik_LC_AVS
}
