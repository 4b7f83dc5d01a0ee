package renretia.fusion.api.auth.providers;

import renretia.fig.Config;
import renretia.fusion.api.auth.SupportedFusionAuthorisationMode;

/**
 * Contract shared by all Fusion authorisation providers: each names its mode and says whether a
 * given auth config subtree holds enough to try authorising.
 */
public interface FusionAuthorisationProvider {

    /**
     * Determine whether the authorisation provider can be used to authorise with the Fusion server
     * @param authConfig authorisation configuration subtree (using subset of {@link SupportedFusionAuthorisationMode} values)
     * @return whether this provider has sufficient configuration data to attempt authorisation
     */
    boolean canAttemptAuthorisation(Config authConfig);

    /**
     * Get authorisation mode for a given provider
     * @return {@link SupportedFusionAuthorisationMode} mode supported by this provider
     */
    SupportedFusionAuthorisationMode getMode();

}
