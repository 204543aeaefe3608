/*
 * Connects the licensing library's validator to a remote REST service. getNonce fetches a number
 * from "login/nonce" and passes it to the supplied consumer. fetchAccessToken posts the signed
 * license data as XML to "login" and turns the reply into a handleResponse call. Both requests run
 * asynchronously through callbacks that are given the Android context, and the base class decides
 * when these two hooks are called. A successful reply reports LICENSED with an access token and
 * expiry; every failure reports NOT_LICENSED with code 4 for server errors and 1 otherwise.
 */
package com.prilarex.trains;

import android.content.Context;

import com.google.android.vending.licensing.AbstractLicenseValidator;
import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.DeviceLimiter;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.trains.rs.api.AuthzResponseDTO;
import com.prilarex.trains.rs.api.LVLResponseDTO;
import com.prilarex.utils.Callback;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RemoteLicenseValidator extends AbstractLicenseValidator {
    private static final Logger log = Logger.getLogger(RemoteLicenseValidator.class.getName());
    /**
     * Base target that the relative paths "login/nonce" and "login" are resolved against.
     */
    private final WebTarget webTarget;
    /**
     * Handed to every SimpleMainThreadCallback this class creates.
     */
    private final Context context;

    RemoteLicenseValidator(WebTarget webTarget, Context context, Policy policy, DeviceLimiter deviceLimiter, LicenseCheckerCallback callback, String packageName, String versionCode) {
        super(policy, deviceLimiter, callback, packageName, versionCode);
        this.webTarget = webTarget;
        this.context = context;
    }

    @Override
    protected void getNonce(Callback<Integer> nonceConsumer) {
        log.log(Level.INFO, "Fetching nonce...");
        webTarget.path("login/nonce")
                .request(MediaType.TEXT_PLAIN)
                .buildGet()
                .submit(new SimpleMainThreadCallback<String>(context) {
                    @Override
                    protected void completedImpl(String response) {
                        log.log(Level.INFO, "Received nonce...");
                        nonceConsumer.call(Integer.valueOf(response));
                    }

                    @Override
                    protected void failedImpl(Throwable t) {
                        log.log(Level.WARNING, "Failed to receive nonce", t);
                        // Null is the only failure signal the consumer receives; the cause is only
                        // logged.
                        nonceConsumer.call(null);
                    }
                });
    }

    @Override
    protected void fetchAccessToken(int responseCode, String signedData, String signature) {
        // Packs the three license-check values unchanged into the DTO that becomes the XML request
        // body.
        LVLResponseDTO lvlResponseDTO = new LVLResponseDTO();
        lvlResponseDTO.setResponseCode(responseCode);
        lvlResponseDTO.setSignedData(signedData);
        lvlResponseDTO.setSignature(signature);
        log.log(Level.INFO, "Sending signed license to {0}", webTarget.getUri());
        webTarget.path("login")
                .request()
                .buildPost(Entity.entity(lvlResponseDTO, MediaType.APPLICATION_XML))
                .submit(new SimpleMainThreadCallback<AuthzResponseDTO>(context) {
                    @Override
                    protected void completedImpl(AuthzResponseDTO response) {
                        // Success uses code 0, unlike the 1 or 4 used on failure, and builds the
                        // expiry Date from the service's millisecond timestamp.
                        AuthzResponse authzResponse = new AuthzResponse(0, null, response.getAccessToken(), new Date(response.getTokenExpiryTimestampMs()));
                        log.log(Level.INFO, "Got response token");
                        handleResponse(Policy.ResponseCode.LICENSED, authzResponse);
                    }

                    @Override
                    protected void failedImpl(Throwable t) {
                        // Maps failures to codes: 400 or 403 gives 1, any 5xx such as 503 gives 4,
                        // and any other status such as 404, or any exception that is not a
                        // WebApplicationException, falls through to 1 below.
                        if (t instanceof WebApplicationException) {
                            WebApplicationException wae = (WebApplicationException) t;
                            log.log(Level.WARNING, "Failed to validate license: {0}", wae.getResponse().getStatus());
                            final int status = wae.getResponse().getStatus();
                            if (Response.Status.BAD_REQUEST.getStatusCode() == status
                                    || Response.Status.FORBIDDEN.getStatusCode() == status) {
                                handleResponse(Policy.ResponseCode.NOT_LICENSED, new AuthzResponse(1, null, null, null));
                                // Returning here stops the fall-through call below from reporting
                                // the failure a second time.
                                return;
                            } else if (Response.Status.Family.SERVER_ERROR == Response.Status.Family.familyOf(status)) {
                                handleResponse(Policy.ResponseCode.NOT_LICENSED, new AuthzResponse(4, null, null, null));
                                return;
                            }
                        }
                        handleResponse(Policy.ResponseCode.NOT_LICENSED, new AuthzResponse(1, null, null, null));
                    }
                });
    }
}
