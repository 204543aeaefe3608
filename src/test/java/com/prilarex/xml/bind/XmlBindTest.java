/*
 * Tests the SAX-based binding provider by marshalling objects to XML text and unmarshalling them
 * back. setUp builds a new provider before each test, inits it with the class loader and the
 * packages to bind, and takes one unmarshaller from it; marshal creates a fresh marshaller for
 * each call. Together the tests cover full round trips of the app's DTOs, choosing the class from
 * the root element, lists as roots, field access with attributes, dropped null list members,
 * subclasses marked with xsi:type, and input that must be rejected.
 */
package com.prilarex.xml.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilarex.trains.rs.api.AuthzResponseDTO;
import com.prilarex.trains.rs.api.LVLResponseDTO;
import com.prilarex.trains.rs.api.ServiceItemDTO;
import com.prilarex.trains.rs.api.ServiceLocationDTO;
import com.prilarex.trains.rs.api.StationBoardDTO;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlUnmarshaller;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Before;
import org.junit.Test;

public class XmlBindTest {
    private XmlBindProvider provider;
    private XmlUnmarshaller unmarshaller;

    @Before
    public void setUp() throws Exception {
        // As the app sets it up, with this test's own bound package beside the app's.
        provider = new SAXXmlBindProvider();
        // init has to come before any marshaller or unmarshaller is created; the package list
        // includes this test's own package, so its nested classes are bound too.
        provider.init(getClass().getClassLoader(), Arrays.asList("com.prilarex.trains.rs.api", "com.prilarex.xml.bind"));
        unmarshaller = provider.createUnmarshaller();
    }

    /**
     * Uses a new marshaller for each call and returns the whole text it wrote.
     */
    private String marshal(Object o) throws XmlBindException {
        StringWriter writer = new StringWriter();
        provider.createMarshaller().marshal(o, writer);
        return writer.toString();
    }

    /**
     * Adds one destination location per CRS code, in the order given.
     */
    private static ServiceItemDTO service(String std, String etd, String platform, String... destinations) {
        ServiceItemDTO service = new ServiceItemDTO();
        service.setStd(std);
        service.setEtd(etd);
        service.setPlatform(platform);
        for (String crs : destinations) {
            ServiceLocationDTO location = new ServiceLocationDTO();
            location.setCrs(crs);
            service.getDestination().add(location);
        }
        return service;
    }

    @Test
    public void stationBoardRoundTripsInEveryField() throws Exception {
        StationBoardDTO board = new StationBoardDTO();
        board.getTrainServices().add(service("10:00", "On time", "9", "CBG", "KLN"));
        board.getTrainServices().add(service("10:30", "10:41", "10", "ELY", "NRW"));
        // The message contains <, > and &, so the round trip also checks escaping.
        board.getNrccMessages().add("Works at <b>Hitchin</b> & Stevenage");
        // A timestamp with milliseconds and a Z zone must read back equal.
        board.setGeneratedAt(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-17T09:58:12.345Z"));

        // Given an explicit target class, the unmarshaller reads the document from UTF-8 bytes.
        StationBoardDTO read = unmarshaller.unmarshal(new java.io.ByteArrayInputStream(marshal(board).getBytes("UTF-8")), StationBoardDTO.class);
        assertEquals(2, read.getTrainServices().size());
        for (int i = 0; i < 2; i++) {
            ServiceItemDTO expected = board.getTrainServices().get(i);
            ServiceItemDTO actual = read.getTrainServices().get(i);
            assertEquals(expected.getStd(), actual.getStd());
            assertEquals(expected.getEtd(), actual.getEtd());
            assertEquals(expected.getPlatform(), actual.getPlatform());
            assertEquals(2, actual.getDestination().size());
            for (int j = 0; j < 2; j++) {
                assertEquals(expected.getDestination().get(j).getCrs(), actual.getDestination().get(j).getCrs());
            }
        }
        assertEquals(board.getNrccMessages(), read.getNrccMessages());
        assertEquals(board.getGeneratedAt(), read.getGeneratedAt());
    }

    @Test
    public void rootElementPicksTheClassWithoutADeclaredType() throws Exception {
        LVLResponseDTO lvl = new LVLResponseDTO();
        lvl.setResponseCode(1);
        lvl.setSignedData("data");
        lvl.setSignature("signature");
        String xml = marshal(lvl);
        // The root element is the class's simple name with its first letter lowered:
        // LVLResponseDTO becomes lVLResponseDTO. Read with no target class, the root name alone
        // picks LVLResponseDTO.
        assertTrue(xml, xml.contains("<lVLResponseDTO>"));
        LVLResponseDTO readLvl = unmarshaller.unmarshal(new StringReader(xml));
        assertEquals(1, readLvl.getResponseCode());
        assertEquals("data", readLvl.getSignedData());
        assertEquals("signature", readLvl.getSignature());

        AuthzResponseDTO authz = new AuthzResponseDTO();
        authz.setAccessToken("token");
        // 1234567890123 is beyond the int range, so it has to be written and read as a long.
        authz.setTokenExpiryTimestampMs(1234567890123L);
        AuthzResponseDTO readAuthz = unmarshaller.unmarshal(new StringReader(marshal(authz)));
        assertEquals("token", readAuthz.getAccessToken());
        assertEquals(1234567890123L, readAuthz.getTokenExpiryTimestampMs());
    }

    @Test
    public void listRootReadsAsAList() throws Exception {
        AuthzResponseDTO first = new AuthzResponseDTO();
        first.setAccessToken("a");
        LVLResponseDTO second = new LVLResponseDTO();
        second.setResponseCode(4);
        String xml = marshal(Arrays.asList(first, second));
        // A list root holding two different DTO classes reads back as a List, with each member
        // keeping its own class.
        List<Object> read = unmarshaller.unmarshal(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), List.class);
        assertEquals(2, read.size());
        assertEquals("a", ((AuthzResponseDTO) read.get(0)).getAccessToken());
        assertEquals(4, ((LVLResponseDTO) read.get(1)).getResponseCode());
    }

    public enum Colour { RED, GREEN }

    /**
     * FIELD access binds the private fields directly, without getters; name and size become
     * attributes and the rest become child elements.
     */
    @XmlBindAccessorType(XmlBindAccessType.FIELD)
    public static class Fields {
        @XmlBindAttribute
        private String name;
        @XmlBindAttribute
        private int size;
        private Colour colour;
        private URI link;
        private byte[] data;
        private UUID id;
        private Integer count;
        private Long total;
        private Boolean flag;
        private Double ratio;
    }

    @Test
    public void fieldAccessAttributesAndTextValuesRoundTrip() throws Exception {
        Fields fields = new Fields();
        fields.name = "n";
        fields.size = 42;
        fields.colour = Colour.GREEN;
        // The URI's query characters and the byte 255 (stored as -1) check that text and binary
        // values survive exactly.
        fields.link = URI.create("https://example.org/a?b=c");
        fields.data = new byte[] {0, 1, 2, (byte) 255};
        fields.id = UUID.randomUUID();
        fields.count = 7;
        fields.total = 1234567890123L;
        fields.flag = true;
        fields.ratio = 0.5;
        String xml = marshal(fields);
        assertTrue(xml, xml.contains("name=\"n\"") && xml.contains("size=\"42\""));

        Fields read = unmarshaller.unmarshal(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), Fields.class);
        assertEquals("n", read.name);
        assertEquals(42, read.size);
        assertEquals(Colour.GREEN, read.colour);
        assertEquals(fields.link, read.link);
        assertArrayEquals(fields.data, read.data);
        assertEquals(fields.id, read.id);
        assertEquals(Integer.valueOf(7), read.count);
        assertEquals(Long.valueOf(1234567890123L), read.total);
        assertEquals(Boolean.TRUE, read.flag);
        assertEquals(Double.valueOf(0.5), read.ratio);
    }

    @Test
    public void valuesInACollectionAreTextAndNullMembersAreLeftOut() throws Exception {
        String xml = marshal(Arrays.asList("a", null, 7));
        // The root is named after the list's class and each member after its own class; the null
        // member produces no element at all. endsWith ignores whatever comes before the root.
        assertTrue(xml, xml.endsWith("<arrayList><string>a</string><integer>7</integer></arrayList>"));

        StationBoardDTO board = new StationBoardDTO();
        board.getNrccMessages().add("first");
        board.getNrccMessages().add(null);
        board.getNrccMessages().add("second");
        StationBoardDTO read = unmarshaller.unmarshal(new StringReader(marshal(board)));
        // The null in the middle is dropped and the other messages keep their order.
        assertEquals(Arrays.asList("first", "second"), read.getNrccMessages());
    }

    public static class Shape {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Circle extends Shape {
        private int radius;

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }
    }

    public static class Drawing {
        private Shape shape;

        public Shape getShape() {
            return shape;
        }

        public void setShape(Shape shape) {
            this.shape = shape;
        }
    }

    @Test
    public void subclassOfADeclaredTypeReadsBackAsTheSubclass() throws Exception {
        Circle circle = new Circle();
        circle.setName("c");
        circle.setRadius(3);
        Drawing drawing = new Drawing();
        drawing.setShape(circle);
        String xml = marshal(drawing);
        // The property is declared as Shape, so the runtime class Circle is marked with xsi:type,
        // using its simple name with the first letter lowered.
        assertTrue(xml, xml.contains("xsi:type=\"circle\""));

        Drawing read = unmarshaller.unmarshal(new StringReader(xml));
        // The cast succeeds only if the shape was read back as a Circle.
        Circle readCircle = (Circle) read.getShape();
        assertEquals("c", readCircle.getName());
        assertEquals(3, readCircle.getRadius());
    }

    @Test
    public void malformedXmlAndUnknownRootsFail() {
        // A truncated document, a root that names no bound class, and a known root with a child
        // that matches no property; each one must throw XmlBindException.
        for (String xml : new String[] {"<authzResponseDTO><accessToken>", "<nothingBound/>", "<authzResponseDTO><unknown>1</unknown></authzResponseDTO>"}) {
            try {
                unmarshaller.unmarshal(new StringReader(xml));
                fail(xml);
            } catch (XmlBindException expected) {
            }
        }
    }
}
