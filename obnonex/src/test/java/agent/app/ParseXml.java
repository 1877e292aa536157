package agent.app;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.InputSource;

/**
 * Parses a document whose external entity names the file of its argument, a plain one, one with
 * an internal entity, one whose DOCTYPE names only its root, and the first again with a ']' entity and a hundred declarations before its
 * external entity, each with a DOM parser (from an InputSource on a reader) and a StAX parser (on
 * a reader), and prints the text of each or what happened.
 */
public class ParseXml {

    public static void main(String[] args) {
        // toURI yields an absolute file: URI, so the entity resolves whatever the working
        // directory.
        final String external = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \""
                + new File(args[0]).toURI() + "\">]><r>&x;</r>";
        // replace puts this text in place of each '[' in external. The ']' entity and declarations
        // p0 to p99 then come before entity x.
        final StringBuilder declarations = new StringBuilder("[<!ENTITY a \"]\">");
        for (int i = 0; i < 100; i++) {
            declarations.append("<!ENTITY p").append(i).append(" \"v\">");
        }
        final String entity = "<?xml version=\"1.0\"?>\n<!DOCTYPE greet [\n <!ENTITY who \"World\">\n]>\n<greet>Hello &who;</greet>\n";
        for (String xml : new String[]{external, "<r>plain</r>", entity, "<!DOCTYPE r><r>named</r>", external.replace("[", declarations)}) {
            try {
                System.out.println("dom " + DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent());
            } catch (Exception e) {
                System.out.println("dom refused: " + e.getMessage());
            }
            try {
                final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
                final StringBuilder text = new StringBuilder();
                while (reader.hasNext()) {
                    // Text split over several CHARACTERS events is joined; all other event types
                    // are skipped.
                    if (reader.next() == XMLStreamReader.CHARACTERS) {
                        text.append(reader.getText());
                    }
                }
                System.out.println("stax " + text);
            } catch (Exception e) {
                System.out.println("stax refused");
            }
        }
    }
}
