/*
 * Jackson-bound model of one repository link. The JSON-named setters fill its fields, and
 * setSshCloneUrl also derives a manifest URL from the clone URL. Getters for the repository name,
 * project key, slug and app-link name and id fill blank fields lazily, the first three from the
 * clone URL's path and the link fields by fetching the manifest. Each getter stores what it
 * derives, so later calls return the same value. Those derivations read sshCloneUrl, so they throw
 * NullPointerException when it was never set.
 */
package restUtils.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import restUtils.calls.CustomRestApiGET;

public class BalraObject{
    /**
     * Stays "" until setSshCloneUrl runs. Fetching "" fails as a malformed URL and surfaces as
     * IllegalStateException.
     */
    private String bitbucketServerManifestUrl = "";

    @JsonProperty("admin_token")
    private String adminToken;
    @JsonProperty("bamboo_server_url")
    private String bambooServerUrl;
    @JsonProperty("repo_name")
    private String repoName;
    @JsonProperty("app_link_name")
    private String appLinkName;
    @JsonProperty("app_link_id")
    private String appLinkId;
    @JsonProperty("project_key")
    private String projectKey;
    @JsonProperty("ssh_clone_url")
    private String sshCloneUrl;
    @JsonProperty("repository_slug")
    private String repositorySlug;

    public String getAdminToken() {
        // Null becomes "", which the endpoint treats as no token supplied.
        return Optional.ofNullable(this.adminToken).orElse("");
    }

    public String getRepoName() {
        this.repoName = Optional.ofNullable(this.repoName).orElse("");
        if(this.repoName.equals("")){
            this.repoName = this.sshCloneUrl.substring(this.sshCloneUrl.lastIndexOf("/")+1);
            this.repoName = this.repoName.substring(0,this.repoName.length()-4);
        }
        return this.repoName;
    }

    public String getAppLinkName() {
        this.appLinkName = Optional.ofNullable(this.appLinkName).orElse("");
        if(this.appLinkName.equals("")){
            // Uses whatever token is set at call time and caches the fetched name.
            this.appLinkName = new CustomRestApiGET().getLinkFieldFromManifest(this.getAdminToken(),this.bitbucketServerManifestUrl,"name");

        }
        return this.appLinkName;
    }

    public String getAppLinkId() {
        this.appLinkId = Optional.ofNullable(this.appLinkId).orElse("");
        if(this.appLinkId.equals("")){
            this.appLinkId = new CustomRestApiGET().getLinkFieldFromManifest(this.getAdminToken(),this.bitbucketServerManifestUrl,"id");

        }
        return this.appLinkId;
    }

    public String getProjectKey() {
        this.projectKey = Optional.ofNullable(this.projectKey).orElse("");
        if(this.projectKey.equals("")){
            String[] cloneUrlParts = this.sshCloneUrl.split("/");
            this.projectKey = cloneUrlParts[cloneUrlParts.length -2];
        }
        return this.projectKey;
    }

    public void setSshCloneUrl(String sshCloneUrl) {
        this.sshCloneUrl = sshCloneUrl;
        this.bitbucketServerManifestUrl=sshCloneUrl.replace("bamboo","bitbucket");
        this.bitbucketServerManifestUrl=this.bitbucketServerManifestUrl.replace("ssh://git@","@");
        String[] urlParts = this.bitbucketServerManifestUrl.split(":");
        this.bitbucketServerManifestUrl=urlParts[0];
        this.bitbucketServerManifestUrl=this.bitbucketServerManifestUrl.replace("@","https://");
        this.bitbucketServerManifestUrl+="/rest/applinks/2.0/manifest";
    }

    public String getRepositorySlug() {
        this.repositorySlug = Optional.ofNullable(this.repositorySlug).orElse("");
        if(this.repositorySlug.equals("")){
            // Uses the same derivation as getRepoName, so the two match when neither was supplied.
            this.repositorySlug = this.sshCloneUrl.substring(this.sshCloneUrl.lastIndexOf("/")+1);
            this.repositorySlug = this.repositorySlug.substring(0,this.repositorySlug.length()-4);
        }
        return this.repositorySlug;
    }

    @Override
    public String toString() {
        // Reads the field directly, so it shows null until getProjectKey or setProjectKey has run.
        return "Repository " + this.sshCloneUrl + " has been linked to project " + this.projectKey;
    }

    @JsonProperty("admin_token")
    public void setAdminToken(String adminToken) {
        this.adminToken = adminToken;
    }

    public String getBambooServerUrl() {
        // Unlike getAdminToken, this can return null.
        return bambooServerUrl;
    }

    @JsonProperty("bamboo_server_url")
    public void setBambooServerUrl(String bambooServerUrl) {
        this.bambooServerUrl = bambooServerUrl;
    }

    @JsonProperty("repo_name")
    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    @JsonProperty("app_link_name")
    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }

    @JsonProperty("app_link_id")
    public void setAppLinkId(String appLinkId) {
        this.appLinkId = appLinkId;
    }

    @JsonProperty("project_key")
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getSshCloneUrl() {
        return sshCloneUrl;
    }
}
