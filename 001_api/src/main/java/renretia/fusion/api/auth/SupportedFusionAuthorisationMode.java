/*
 * Fixes the supported FusionAuthorisationMode values to three enum constants.
 */
package renretia.fusion.api.auth;

public enum SupportedFusionAuthorisationMode implements FusionAuthorisationMode {

    SERVICEACCOUNT, NATIVE, JWT

}
