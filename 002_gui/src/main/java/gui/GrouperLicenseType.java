/*
 * License kinds read from the file's second line; isValid expires only Entwicklerlizenz.
 */
package gui;

public enum GrouperLicenseType {
  Interne_Lizenz,
  ZH_Listenspital,
  Kantonslizenz,
  Kantonslizenz_Sammel,
  Hplus_Lizenz,
  Andere_Lizenz,
  IT_Partner_Lizenz,
  Entwicklerlizenz
}
