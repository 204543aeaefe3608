package com.prilarex.android.jaxrs;

import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.util.concurrent.ExecutorService;

/**
 * What every client that ClientBuilderImpl builds shares: the executor its requests run on and the
 * unmarshaller that reads their answers. The app hands them over at start.
 */
public class ClientProvider {
    private static ExecutorService networkExecutor;
    private static XmlUnmarshaller unmarshaller;

    public static void init(ExecutorService networkExecutor, XmlUnmarshaller unmarshaller) {
        ClientProvider.networkExecutor = networkExecutor;
        ClientProvider.unmarshaller = unmarshaller;
    }

    public static ExecutorService getNetworkExecutor() {
        return networkExecutor;
    }

    public static XmlUnmarshaller getUnmarshaller() {
        return unmarshaller;
    }
}
