/*
 * JAX-RS resource with two POST endpoints under /balra. /admin stores an admin token and server
 * URL under one global key in an in-memory Bandana manager. /linkRepository reads a BalraObject
 * and, when the request carries no token, fills in the stored token and URL before handing off to
 * BalHandler. The manager is static, so credentials stored by one call are seen by every later
 * call and are held only in memory.
 */
package restUtils.endpoints;

import balra.BalHandler;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.bandana.DefaultBandanaManager;
import com.atlassian.bandana.impl.MemoryBandanaPersister;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import restUtils.models.BalraAdminObject;
import restUtils.models.BalraObject;

@ApplicationPath("/resources")
@Path("/balra")
public class BalraRestApiEndpoint {
    /**
     * Static so every instance of the resource reads the same stored values.
     */
    private static final BandanaManager bandanaManager = new DefaultBandanaManager(new MemoryBandanaPersister());

    final String adminTokenString = "AdminToken";
    final String bambooServerUrlString = "BambooServerUrl";
    final String persistKey = "system.bamboo.repository.Balra:AdminObject";

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/admin")
    public Response setAdmin(final String data) {
        try {
            BalraAdminObject balraAdminObject = new ObjectMapper().readValue(data, BalraAdminObject.class);
            // Any exception from parsing or from this check becomes the 500 below.
            balraAdminObject.checkValues();
            Map<String,String> keyValues = new HashMap<>();
            keyValues.put(adminTokenString, balraAdminObject.getAdminToken());
            keyValues.put(bambooServerUrlString, balraAdminObject.getBambooServerUrl());
            // Each call overwrites the previous credentials, because there is one global slot.
            bandanaManager.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, persistKey, keyValues);
            return Response.status(200).entity("Credentials stored.").build();
        }
        catch (Exception e){
            return Response.status(500).entity("Internal error: Incorrect Value or Malformed Json").build();
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/linkRepository")
    public Response linkRepo(String data) throws JsonProcessingException {

        // Malformed JSON throws out of the method here instead of becoming a 500 entity as in
        // setAdmin.
        BalraObject balraObject = new ObjectMapper().readValue(data,BalraObject.class);

        Map<String,String> valueMap = getPersistedMapFromKey();
        // true means credentials are needed but none are stored.
        if(credentialsCheck(balraObject, valueMap)){
            return Response.status(401).entity("No Credentials set.").build();
        }

        // The BalHandler constructor does all the network work, and balraResponse only reports its
        // results.
        return new BalHandler(balraObject).balraResponse();
    }

    private Map<String,String> getPersistedMapFromKey(){
            // Null until /admin has succeeded once.
            return (Map<String,String>) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, persistKey);
    }

    private boolean credentialsCheck(BalraObject balraObject, Map<String,String> persistedValues){
        // Only a null or empty token falls back to storage. A request with its own token keeps
        // both its token and its own server URL.
        if (Objects.equals(balraObject.getAdminToken(), "")){
            try {
                // A null map throws NullPointerException here, which ends up as the 401.
                String storedToken = persistedValues.get(adminTokenString);
                // The manifest's host comes from the caller's clone URL: fetch it before the stored token is set
                balraObject.getAppLinkName();
                // While the token is still "", each of these fetches the manifest only if its
                // field is blank and then caches the result. An IllegalStateException from the
                // fetch is not caught here.
                balraObject.getAppLinkId();
                balraObject.setAdminToken(storedToken);
                // The stored URL replaces any URL sent in the request.
                balraObject.setBambooServerUrl(persistedValues.get(bambooServerUrlString));
            } catch (NullPointerException npe) {
                return true;
            }
        }
        return false;
    }
}
