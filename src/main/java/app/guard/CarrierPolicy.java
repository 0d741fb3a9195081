/*
 * Immutable policy holding two flags and two name lists for mobile carriers and hosting providers;
 * null lists become empty and given lists are copied unmodifiable.
 */
package app.guard;

import java.util.Collections;
import java.util.List;

public record CarrierPolicy(boolean blockMobile, boolean allowBedrock, List<String> mobileCarriers, List<String> hostingProviders) {

    public CarrierPolicy {
        // List.copyOf throws on null elements, so every list entry must be non-null.
        mobileCarriers = mobileCarriers != null ? List.copyOf(mobileCarriers) : Collections.emptyList();
        hostingProviders = hostingProviders != null ? List.copyOf(hostingProviders) : Collections.emptyList();
    }

    public static CarrierPolicy defaults() {
        return new CarrierPolicy(false, true, List.of("Vodafone", "Movistar", "Orange", "Claro", "Telcel"), List.of("Verizon", "T-Mobile"));
    }
}
