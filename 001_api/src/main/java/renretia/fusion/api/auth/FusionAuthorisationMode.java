package renretia.fusion.api.auth;

/**
 * A marker interface so that enum objects representing authorisation modes
 * can be passed as interface-typed parameters.
 */
public interface FusionAuthorisationMode {
}
