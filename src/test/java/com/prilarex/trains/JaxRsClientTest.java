package com.prilarex.trains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.prilarex.android.jaxrs.ClientProvider;
import com.prilarex.android.jaxrs.XmlMessageBodyWriter;
import com.prilarex.trains.rs.api.LVLResponseDTO;
import com.prilarex.trains.rs.api.StationBoardDTO;
import com.prilarex.xml.bind.SAXXmlBindProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Priority;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The app's JAX-RS client, built as the app builds it, against a recording server on 127.0.0.1.
 */
public class JaxRsClientTest {
    private HttpServer server;
    private SAXXmlBindProvider bindProvider;
    private WebTarget root;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile HttpExchange lastExchange;
    private volatile byte[] lastBody;
    /**
     * Status and body of every answer; a test sets them before it sends.
     */
    private volatile int status = 200;
    private volatile String answer = "";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request body is stored before the response is sent, so it is already set
                // when the client's callback completes.
                lastBody = ByteStreams.toByteArray(exchange.getRequestBody());
                lastExchange = exchange;
                byte[] bytes = answer.getBytes("UTF-8");
                // The length is the exact byte count; for the default empty answer it is 0, which
                // HttpExchange treats as a chunked body with no bytes.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                // Closing the response stream ends the exchange.
                os.close();
            }
        });
        server.start();
        bindProvider = new SAXXmlBindProvider();
        bindProvider.init(getClass().getClassLoader(), Collections.singletonList("com.prilarex.trains.rs.api"));
        // A two-thread pool and an unmarshaller from the same binding provider go to
        // ClientProvider before any client is built.
        ClientProvider.init(Executors.newFixedThreadPool(2), bindProvider.createUnmarshaller());
        Client client = ClientBuilder.newBuilder().build();
        // With this filter registered, a plain request() is sent with Accept application/xml,
        // while request(TEXT_PLAIN) still sends text/plain.
        client.register(new ApplicationXmlRequestFilter());
        client.register(new XmlMessageBodyWriter(bindProvider));
        // The trailing slash lets path() segments go directly beneath the root.
        root = client.target("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A callback that keeps what reached it, the answer or the failure; T is the answer's type. */
    private abstract static class Result<T> extends CompletableFuture<Object> implements InvocationCallback<T> {
        @Override
        public void completed(T response) {
            complete(response);
        }

        @Override
        public void failed(Throwable throwable) {
            complete(throwable);
        }

        Object await() throws Exception {
            // Throws TimeoutException if neither callback has run within ten seconds.
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void getWithTemplateAndQueryReadsTheXmlAnswer() throws Exception {
        answer = "<stationBoardDTO><trainServices><destination><crs>CBG</crs></destination><std>10:00</std>"
                + "<etd>On time</etd><platform>9</platform></trainServices><nrccMessages>m</nrccMessages>"
                + "<generatedAt>2026-12-17T10:00:00Z</generatedAt></stationBoardDTO>";
        Result<StationBoardDTO> result = new Result<StationBoardDTO>() {};
        // resolveTemplate fills {fromCrs} and queryParam appends dest, giving
        // /departures/KGX?dest=CBG.
        root.path("departures/{fromCrs}").resolveTemplate("fromCrs", "KGX").queryParam("dest", "CBG")
                .request().buildGet().submit(result);
        StationBoardDTO board = (StationBoardDTO) result.await();
        assertEquals("/departures/KGX?dest=CBG", lastExchange.getRequestURI().toString());
        assertEquals("GET", lastExchange.getRequestMethod());
        assertEquals("application/xml", lastExchange.getRequestHeaders().getFirst("Accept"));
        // destination unmarshals as a list; the crs of its first element is read.
        assertEquals("CBG", board.getTrainServices().get(0).getDestination().get(0).getCrs());
        assertEquals("On time", board.getTrainServices().get(0).getEtd());
        assertEquals(Collections.singletonList("m"), board.getNrccMessages());
    }

    private Object submitForString(WebTarget target) throws Exception {
        Result<String> result = new Result<String>() {};
        // The media type passed here is what is sent in the Accept header.
        target.request(MediaType.TEXT_PLAIN).buildGet().submit(result);
        return result.await();
    }

    @Test
    public void textGetReadsAString() throws Exception {
        answer = "12345";
        assertEquals("12345", submitForString(root.path("login/nonce")));
        assertEquals("text/plain", lastExchange.getRequestHeaders().getFirst("Accept"));
    }

    @Test
    public void postWritesTheEntityAsXml() throws Exception {
        // A 403 arrives through failed as a WebApplicationException carrying that status, while
        // the server has still recorded the posted body.
        status = 403;
        LVLResponseDTO dto = new LVLResponseDTO();
        dto.setResponseCode(1);
        dto.setSignedData("signed");
        Result<LVLResponseDTO> result = new Result<LVLResponseDTO>() {};
        root.path("login").request().buildPost(Entity.entity(dto, MediaType.APPLICATION_XML)).submit(result);
        assertEquals(403, ((WebApplicationException) result.await()).getResponse().getStatus());
        assertEquals("POST", lastExchange.getRequestMethod());
        assertEquals("application/xml", lastExchange.getRequestHeaders().getFirst("Content-Type"));
        // Decodes the recorded body with the same binding; the signature was never set, so it
        // reads back null.
        LVLResponseDTO sent = bindProvider.createUnmarshaller().unmarshal(new ByteArrayInputStream(lastBody));
        assertEquals(1, sent.getResponseCode());
        assertEquals("signed", sent.getSignedData());
        assertEquals(null, sent.getSignature());
    }

    @Test
    public void errorStatusesAndRefusedConnectionsFail() throws Exception {
        status = 500;
        // Any error status comes back as a WebApplicationException holding it.
        assertEquals(500, ((WebApplicationException) submitForString(root)).getResponse().getStatus());
        // Once the server is stopped the connect is refused; that failure surfaces as a
        // ProcessingException whose cause is an IOException.
        server.stop(0);
        Object refused = submitForString(root);
        assertTrue(refused instanceof ProcessingException);
        assertTrue(((ProcessingException) refused).getCause() instanceof IOException);
    }

    @Test
    public void writerWithoutProducesWritesAnyType() throws Exception {
        // A bare client without the XML writer or filter: the only writer is this one, which
        // accepts every type and declares no @Produces, and it is still used for a text/plain
        // String.
        Client client = ClientBuilder.newBuilder().build();
        client.register(new MessageBodyWriter<String>() {
            @Override
            public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
                return true;
            }

            @Override
            public long getSize(String s, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
                // Returning -1 reports the length as not known in advance.
                return -1;
            }

            @Override
            public void writeTo(String s, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                    MultivaluedMap<String, Object> headers, OutputStream os) throws IOException {
                os.write(s.getBytes("UTF-8"));
            }
        });
        Result<String> result = new Result<String>() {};
        client.target("http://127.0.0.1:" + server.getAddress().getPort() + "/").request()
                .buildPost(Entity.entity("hello", MediaType.TEXT_PLAIN)).submit(result);
        result.await();
        assertEquals("hello", new String(lastBody, "UTF-8"));
    }

    /**
     * Static so filters registered by class and by instance write to the same list; synchronized
     * because the filters may run on the pool's threads.
     */
    static final List<String> filterOrder = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The lower priority value runs first, so 1000 precedes 2000.
     */
    @Priority(2000)
    public static class LateFilter implements ClientRequestFilter {
        @Override
        public void filter(ClientRequestContext requestContext) {
            filterOrder.add("late");
        }
    }

    @Priority(1000)
    public static class EarlyFilter implements ClientRequestFilter {
        @Override
        public void filter(ClientRequestContext requestContext) {
            filterOrder.add("early " + requestContext.getMethod() + " " + requestContext.getUri().getPath());
        }
    }

    @Test
    public void requestFiltersRunByPriorityAndRegisterOnce() throws Exception {
        Client client = ClientBuilder.newBuilder().build();
        client.register(new LateFilter());
        // LateFilter is registered twice and EarlyFilter once by class; the expected list holds a
        // single "late", so the second LateFilter registration adds nothing.
        client.register(EarlyFilter.class);
        client.register(new LateFilter());
        submitForString(client.target("http://127.0.0.1:" + server.getAddress().getPort() + "/x"));
        // The early filter runs first although it was registered after a LateFilter.
        assertEquals(java.util.Arrays.asList("early GET /x", "late"), filterOrder);
    }
}
