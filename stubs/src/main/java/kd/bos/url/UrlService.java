// Stand-in for the platform's URL service: the tenant's domain URL comes from the setting url.domain (default http://localhost:8080).
package kd.bos.url;

public class UrlService {

    /**
     * tenantCode is ignored in this stub, so every tenant gets the same URL: the url.domain system
     * property, or the fixed default. The platform instead answers the domain URL of the given
     * tenant.
     */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("url.domain", "http://localhost:8080");
    }
}
