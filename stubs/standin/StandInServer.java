/*
 * Stand-in for the app's own server, which can't be had here. It listens on 127.0.0.1 only and
 * serves what the app asks of it:
 *   GET  login/nonce         a fresh random int as text/plain;
 *   POST login               the licence server: it always refuses (403);
 *   GET  departures/{crs}    with an optional dest query parameter: 401 unless the request carries
 *                            the token the server was started with ("Authorization: Bearer
 *                            <token>"), otherwise the board computed from the timetable file.
 * Run it as: java standin.StandInServer <port> <timetable file> <token>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * The timetable file has one entry a line, its fields separated by "|":
 *   service|from CRS|std|etd|platform|destination CRS codes|calling point CRS codes
 *   message|station CRS|HTML text
 * Codes in a list are separated by spaces; lines starting with # are comments.
 */
public class StandInServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final HttpServer server;
    private final List<String[]> timetable = new ArrayList<String[]>();
    private final String token;
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port, File timetableFile, String token) throws IOException {
        this.token = token;
        for (String line : Files.readAllLines(timetableFile.toPath(), UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                timetable.add(line.split("\\|"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/login/nonce", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, "text/plain", String.valueOf(random.nextInt()));
            }
        });
        server.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 403, "text/plain", "Not licensed");
            }
        });
        server.createContext("/departures/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!("Bearer " + StandInServer.this.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    respond(exchange, 401, "text/plain", "No valid login token");
                    return;
                }
                String crs = exchange.getRequestURI().getPath().substring("/departures/".length());
                respond(exchange, 200, "application/xml", board(crs, queryParameter(exchange, "dest")));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The board as the app's unmarshaller reads it: one element per property, named in camel
     * case, one element per list member.
     */
    String board(String crs, String dest) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stationBoardDTO>");
        for (String[] entry : timetable) {
            if (entry[0].equals("service") && entry[1].equals(crs)
                    && (dest == null || Arrays.asList(entry[6].split(" ")).contains(dest))) {
                xml.append("<trainServices>");
                for (String destination : entry[5].split(" ")) {
                    xml.append("<destination><crs>").append(escape(destination)).append("</crs></destination>");
                }
                xml.append("<std>").append(escape(entry[2])).append("</std>")
                        .append("<etd>").append(escape(entry[3])).append("</etd>")
                        .append("<platform>").append(escape(entry[4])).append("</platform>")
                        .append("</trainServices>");
            } else if (entry[0].equals("message") && entry[1].equals(crs)) {
                xml.append("<nrccMessages>").append(escape(entry[2])).append("</nrccMessages>");
            }
        }
        try {
            xml.append("<generatedAt>")
                    .append(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat())
                    .append("</generatedAt>");
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return xml.append("</stationBoardDTO>").toString();
    }

    private static String queryParameter(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String parameter : query.split("&")) {
                String[] nameValue = parameter.split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name)) {
                    return URLDecoder.decode(nameValue[1], "UTF-8");
                }
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java standin.StandInServer <port> <timetable file> <token>");
            System.exit(2);
        }
        new StandInServer(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
        System.out.println("Stand-in server on http://127.0.0.1:" + args[0] + "/");
    }
}
