/*
 * Sets up, at start, the one client every server call uses. onCreate stores the instance, hands
 * the network executor and unmarshaller to ClientProvider before building the client, registers
 * the writer and the request filters, and keeps the root target of the server. The login-token
 * methods share the same CachingPolicy that the Authorization filter reads, so a token cached by
 * the licence check applies to later requests.
 */
package com.prilarex.trains;

import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.google.android.vending.licensing.DeviceLimiter;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.prilarex.android.jaxrs.ClientProvider;
import com.prilarex.android.jaxrs.XmlMessageBodyWriter;
import com.prilarex.android.util.NetworkThreadExecutor;
import com.prilarex.utils.Callback;
import com.prilarex.xml.bind.SAXXmlBindProvider;

import java.io.IOException;
import java.util.Collections;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;

/**
 * Builds the client for the app's server at start and holds the login token's policy.
 */
public class TrainsApplication extends Application {
    /**
     * Set in onCreate; get returns null before then.
     */
    private static TrainsApplication instance;
    private CachingPolicy policy;
    private WebTarget rootWebTarget;

    public static TrainsApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        policy = new CachingPolicy(this);

        SAXXmlBindProvider bindProvider = new SAXXmlBindProvider();
        // Only classes of this one package, such as LVLResponseDTO, are bound.
        bindProvider.init(getClassLoader(), Collections.singletonList("com.prilarex.trains.rs.api"));
        try {
            // This must run before the client is built, since the clients ClientBuilder makes take
            // the executor and unmarshaller from ClientProvider.
            ClientProvider.init(new NetworkThreadExecutor(this), bindProvider.createUnmarshaller());
        } catch (Exception e) {
            // Without an unmarshaller no answer could be read, so start-up stops here.
            throw new IllegalStateException("Unable to create the XML unmarshaller", e);
        }
        Client client = ClientBuilder.newBuilder().build();
        client.register(new ApplicationXmlRequestFilter());
        client.register(new XmlMessageBodyWriter(bindProvider));
        // The server answers a request only with the login token the licence check got.
        client.register(new ClientRequestFilter() {
            @Override
            public void filter(ClientRequestContext requestContext) throws IOException {
                // The token is read on every request, so a token cached later is used without
                // rebuilding the client; with no token, no Authorization header is sent.
                String token = policy.getCachedToken();
                if (token != null) {
                    // putSingle replaces any Authorization value already present.
                    requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + token);
                }
            }
        });
        // Every request is derived from this target with path, resolveTemplate or queryParam.
        rootWebTarget = client.target(getString(R.string.server_uri));
    }

    public WebTarget getRootWebTarget() {
        return rootWebTarget;
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Tells the callback true while the cached token needs no refresh; otherwise runs the licence
     * check, which caches a new token, and tells it whether the check ended licensed.
     */
    public void getLoginToken(final Callback<Boolean> callback) {
        // A fresh cached token answers true at once, with no network call.
        if (!policy.isTokenRefreshNeeded()) {
            callback.call(true);
            return;
        }
        String versionCode;
        try {
            // The app's own version code is passed to the validator as text.
            versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        new RemoteLicenseValidator(rootWebTarget, this, policy, new DeviceLimiter() {}, new LicenseCheckerCallback() {
            @Override
            public void allow() {
                callback.call(true);
            }

            @Override
            public void dontAllow() {
                callback.call(false);
            }
        }, getPackageName(), versionCode).checkAccess();
    }

    /**
     * After this, the next getLoginToken runs the licence check again.
     */
    public void invalidateLoginToken() {
        policy.invalidateToken();
    }
}
