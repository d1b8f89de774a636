/*
 * Registers a Bitbucket Server repository in Bamboo, then turns on its CI permissions and starts a
 * scan, all from one request's data. The constructor runs every step in a fixed order: build
 * headers carrying the admin token, publish the linked-repository spec, look up the repository's
 * id by name through the REST search, send four permission PUTs, then POST a scan. The id found by
 * the lookup is the state the later steps share, and when it is null both steps return code -1
 * without calling the server. balraResponse turns the two stored results into one HTTP response.
 */
package balra;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.applink.ApplicationLink;
import com.atlassian.bamboo.specs.builders.repository.bitbucket.server.BitbucketServerRepository;
import com.atlassian.bamboo.specs.builders.repository.viewer.BitbucketServerRepositoryViewer;
import com.atlassian.bamboo.specs.util.BambooServer;
import com.atlassian.bamboo.specs.util.SimpleTokenCredentials;

import java.util.HashMap;

import javax.ws.rs.core.Response;

import restUtils.calls.CustomRestApiGET;
import restUtils.calls.RestApiPUTorPOST;
import restUtils.models.BalraObject;
import restUtils.models.PUTORPOST_ENUM;
import restUtils.models.ResponsePojo;

@BambooSpec
public class BalHandler {

    private final BalraObject balraObject;

    private final BambooServer bambooServer;

    private String repoId;

    private final HashMap<String,String> headers;

    private final ResponsePojo scan;
    private final ResponsePojo permissions;
    /**
     * Body sent unchanged with every permission PUT and with the scan POST.
     */
    private final String jsonBodyData = "{ \"enable\" : true }";
    /**
     * Suffixes for the repository API URL, sent in this order; iteratePermissions stops at the
     * first failure, so the ones after it are never sent.
     */
    private final String[] requests = new String[]{"/enableCi",
            "/enableAllRepositoriesAccess",
            "/enableProjectCreation",
            "/enableAllProjectsAccess"};

    public BalHandler(BalraObject balraObject){
        this.balraObject = balraObject;
        SimpleTokenCredentials simpleTokenCredentials = new SimpleTokenCredentials(balraObject.getAdminToken());
        bambooServer = new BambooServer(balraObject.getBambooServerUrl(),simpleTokenCredentials);
        headers = setHeaders();
        // Publishing has to come first because getRepoId finds the repository by searching for its
        // name.
        createLinkedRepo();
        getRepoId();
        // Both of these steps use the repoId set just above.
        permissions = iteratePermissions();
        scan = activateScan();
    }

    private HashMap<String, String> setHeaders(){
        HashMap<String,String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + balraObject.getAdminToken());
        headers.put("Content-Type","application/json");
        return headers;
    }

    private void getRepoId(){
        // Null when the search throws or finds nothing.
        repoId = new CustomRestApiGET().getAndParseRepoId(balraObject.getBambooServerUrl(),balraObject.getRepoName(), headers);
    }

    private void createLinkedRepo(){
        // The getters fill any blank field from the SSH clone URL, and the app-link getters may
        // fetch the manifest over HTTP.
        BitbucketServerRepository linkedRepo = new BitbucketServerRepository().name(balraObject.getRepoName())
                .repositoryViewer(new BitbucketServerRepositoryViewer())
                .server(new ApplicationLink()
                        .name(balraObject.getAppLinkName())
                        .id(balraObject.getAppLinkId()))
                .projectKey(balraObject.getProjectKey())
                .sshCloneUrl(balraObject.getSshCloneUrl())
                .repositorySlug(balraObject.getRepositorySlug());
        bambooServer.publish(linkedRepo);
    }

    private ResponsePojo iteratePermissions() {
        for (String request : requests) {
            ResponsePojo response = this.putPermissionRequests(request);
            // The first non-200 answer is returned as it is. If /enableProjectCreation answers
            // 403, /enableAllProjectsAccess is skipped and 403 is kept. A -1 from a missing repoId
            // also stops the loop.
            if (response.getResponseCode() != 200) return response;
        }
        // Reached only when all four requests returned exactly 200.
        return new ResponsePojo(200,"OK");
    }

    private ResponsePojo putPermissionRequests(String step){
        if (repoId == null) return new ResponsePojo(-1, "Repository not found");
        // With repoId "42" and step "/enableCi", the request goes to base +
        // "/rest/api/1.0/repository/42/enableCi".
        String repositoryApiUrl = balraObject.getBambooServerUrl() + "/rest/api/1.0/repository/" + repoId;
        return  new RestApiPUTorPOST().create(repositoryApiUrl + step,headers,this.jsonBodyData, PUTORPOST_ENUM.PUT);
    }

    private ResponsePojo activateScan(){
        if (repoId == null) return new ResponsePojo(-1, "Repository not found");
        String scanApiUrl = balraObject.getBambooServerUrl() + "/rest/api/1.0/repository/" + repoId +"/scanNow";

        return new RestApiPUTorPOST().create(scanApiUrl,headers,this.jsonBodyData,PUTORPOST_ENUM.POST);
    }

    public Response balraResponse(){
        // Success needs exactly 204 from the scan and 200 from the permissions. Any other pair, -1
        // included, gives a 500.
        if(scan.getResponseCode() == 204 && permissions.getResponseCode() == 200) {
            // toString reads the projectKey field, which getProjectKey already filled while the
            // repository was published.
            return Response.status(200).entity(balraObject.toString() + " with ID: " + repoId).build();
        }
        else{
            // A repository that was not found yields "Scan:-1 / Permissions:-1".
            return Response.status(500).entity("Scan:" + scan.getResponseCode() + " / Permissions:" + permissions.getResponseCode()).build();
        }
    }
}
