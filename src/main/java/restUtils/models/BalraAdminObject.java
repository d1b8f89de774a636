/*
 * Admin credentials read from the JSON fields admin_token and bamboo_server_url, with a check that
 * both are present.
 */
package restUtils.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BalraAdminObject {
    @JsonProperty("admin_token")
    private String adminToken;
    @JsonProperty("bamboo_server_url")
    private String bambooServerUrl;

    /**
     * Throws when either value is null or empty, so a body with only admin_token fails here.
     */
    public void checkValues() {
        if (adminToken == null || adminToken.isEmpty() || bambooServerUrl == null || bambooServerUrl.isEmpty()) {
            throw new IllegalArgumentException("admin_token and bamboo_server_url are required");
        }
    }

    public String getAdminToken() {
        return adminToken;
    }

    public String getBambooServerUrl() {
        return bambooServerUrl;
    }
}
