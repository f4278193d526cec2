/*
 * Holds hybrid WebView settings: an enabled flag, a file-domain cookie flag and two lists of
 * domain strings. The list methods only append, so repeated calls accumulate entries, keep
 * duplicates and never clear earlier ones. The getters return the live lists, so changes made
 * through them show up in this object's equals and hashCode. The copy constructor wraps each
 * source list in a new ArrayList, so a copy can grow without touching its source.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class HybridOptions implements Serializable, com.dynatrace.tools.android.api.HybridOptions {

    private final List<String> domains;
    private final List<String> httpsDomains;
    private boolean enabled;
    private boolean fileDomainCookies;

    /**
     * Defaults are disabled, both lists empty and file domain cookies on. The arguments are passed
     * in the order enabled, domains, httpsDomains, fileDomainCookies.
     */
    public HybridOptions() {
        this(
                false,
                new ArrayList<>(),
                new ArrayList<>(),
                true
        );
    }

    HybridOptions(HybridOptions options) {
        this(
                options.enabled,
                new ArrayList<>(options.domains),
                new ArrayList<>(options.httpsDomains),
                options.fileDomainCookies
        );
    }

    /**
     * Keeps the given lists by reference. They must be mutable, or the append methods throw
     * UnsupportedOperationException.
     */
    HybridOptions(boolean enabled, List<String> domains, List<String> httpsDomains, boolean fileDomainCookies) {
        this.enabled = enabled;
        this.domains = domains;
        this.httpsDomains = httpsDomains;
        this.fileDomainCookies = fileDomainCookies;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void fileDomainCookies(boolean fileDomainCookies) {
        this.fileDomainCookies = fileDomainCookies;
    }

    public void domains(String domain) {
        this.domains.add(domain);
    }

    /**
     * A call with exactly one argument binds to the single-string overload above instead of this
     * one. A null array makes Arrays.asList throw NullPointerException, while null elements are
     * appended as given. For example, domains("a.com") followed by domains("b.com", "a.com")
     * leaves [a.com, b.com, a.com].
     */
    public void domains(String... domains) {
        this.domains.addAll(Arrays.asList(domains));
    }

    public void httpsDomains(String httpsDomain) {
        this.httpsDomains.add(httpsDomain);
    }

    public void httpsDomains(String... domains) {
        this.httpsDomains.addAll(Arrays.asList(domains));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public List<String> getDomains() {
        return domains;
    }

    @Override
    public List<String> getHttpsDomains() {
        return httpsDomains;
    }

    @Override
    public boolean isFileDomainCookies() {
        return fileDomainCookies;
    }

    @Override
    public int hashCode() {
        // List hashing and equality depend on order, so the same domains added in a different
        // order give unequal objects.
        return Objects.hash(enabled, domains, httpsDomains, fileDomainCookies);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HybridOptions)) {
            return false;
        }
        HybridOptions other = (HybridOptions) obj;
        return enabled == other.enabled &&
                Objects.equals(domains, other.domains) &&
                Objects.equals(httpsDomains, other.httpsDomains) &&
                fileDomainCookies == other.fileDomainCookies;
    }

    @Override
    public String toString() {
        return "HybridOptions{" +
                "enabled=" + enabled +
                ", domains=" + domains +
                ", httpsDomains=" + httpsDomains +
                ", fileDomainCookies=" + fileDomainCookies +
                '}';
    }
}
