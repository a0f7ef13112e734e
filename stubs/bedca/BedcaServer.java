package bedca;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import localhttp.LocalHttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the BEDCA food database query service, listening on 127.0.0.1. It answers the XML
 * food queries POSTed to /bdpub/procquery.php from a food data file (stubs/bedca/foods.xml, each
 * food with its names and component values): the conditions (EQUAL, LIKE) pick the foods, the
 * selection names the fields returned, component fields (c_id, v_unit, best_location) come once
 * per component value, and the order sorts them. The answer is one line of XML. Run by hand:
 * {@code java -cp target/classes bedca.BedcaServer 8094 stubs/bedca/foods.xml}, then start the app
 * with {@code -Dbedca.url=http://127.0.0.1:8094/bdpub/procquery.php}.
 */
public final class BedcaServer extends LocalHttpServer {

    private static final List<String> COMPONENT_FIELDS = List.of("c_id", "v_unit", "best_location");

    /** Each food's fields, and its component values as field maps under "values". */
    private final List<Map<String, Object>> foods = new ArrayList<>();

    public BedcaServer(Path data) throws Exception {
        this(data, 0);
    }

    public BedcaServer(Path data, int port) throws Exception {
        super("bedca-stand-in", port);
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.toFile()).getElementsByTagName("food");
        for (int i = 0; i < list.getLength(); i++) {
            Map<String, Object> food = fields((Element) list.item(i));
            List<Map<String, Object>> values = new ArrayList<>();
            NodeList valueList = ((Element) list.item(i)).getElementsByTagName("foodvalue");
            for (int j = 0; j < valueList.getLength(); j++) values.add(fields((Element) valueList.item(j)));
            food.put("values", values);
            foods.add(food);
        }
    }

    public static void main(String[] args) throws Exception {
        BedcaServer server = new BedcaServer(Paths.get(args[1]), Integer.parseInt(args[0]));
        System.out.println("BEDCA stand-in at " + server.url() + "/bdpub/procquery.php");
        Thread.currentThread().join();
    }

    @Override
    protected Answer answer(String path, Map<String, String> query, Map<String, String> headers) throws Exception {
        if (!path.equals("/bdpub/procquery.php")) return new Answer(404, "<error>Not found</error>");
        Document request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new Answer(400, "<error>Malformed food query</error>");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        NodeList conditions = request.getElementsByTagName("condition");
        for (Map<String, Object> food : foods) {
            boolean matches = true;
            for (int i = 0; i < conditions.getLength(); i++) {
                Element condition = (Element) conditions.item(i);
                String field = attribute(condition, "atribute1");
                String relation = attribute(condition, "relation");
                String wanted = text(condition, "cond3").toLowerCase(Locale.ROOT);
                String value = String.valueOf(food.getOrDefault(field, "")).toLowerCase(Locale.ROOT);
                matches &= "LIKE".equals(relation) ? value.contains(wanted) : value.equals(wanted);
            }
            if (matches) found.add(food);
        }
        NodeList order = request.getElementsByTagName("atribute3");
        if (order.getLength() > 0) {
            String field = ((Element) order.item(0)).getAttribute("name");
            Comparator<Map<String, Object>> byField = Comparator.comparing(food -> String.valueOf(food.getOrDefault(field, "")));
            Element orderElement = (Element) order.item(0).getParentNode();
            found.sort("DESC".equals(orderElement.getAttribute("ordtype")) ? byField.reversed() : byField);
        }
        List<String> selection = new ArrayList<>();
        NodeList selected = ((Element) request.getElementsByTagName("selection").item(0)).getElementsByTagName("atribute");
        for (int i = 0; i < selected.getLength(); i++) selection.add(((Element) selected.item(i)).getAttribute("name"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><foodresponse>");
        for (Map<String, Object> food : found) {
            xml.append("<food>");
            for (String field : selection) {
                if (!COMPONENT_FIELDS.contains(field)) element(xml, field, food.get(field));
            }
            if (selection.stream().anyMatch(COMPONENT_FIELDS::contains)) {
                for (Object item : (List<?>) food.get("values")) {
                    xml.append("<foodvalue>");
                    for (String field : selection) {
                        if (COMPONENT_FIELDS.contains(field)) element(xml, field, ((Map<?, ?>) item).get(field));
                    }
                    xml.append("</foodvalue>");
                }
            }
            xml.append("</food>");
        }
        return new Answer(200, xml.append("</foodresponse>").toString());
    }

    /** One value element a line, indented, as a pretty-printed response has them. */
    private static void element(StringBuilder xml, String name, Object value) {
        String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append(">\n    ");
    }

    /** The element's own child elements that hold text, by name. */
    private static Map<String, Object> fields(Element element) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && !child.getNodeName().equals("foodvalue")) {
                fields.put(child.getNodeName(), child.getTextContent().trim());
            }
        }
        return fields;
    }

    private static String attribute(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute(tag.equals("relation") ? "type" : "name");
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
