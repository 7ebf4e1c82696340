/*
 * Checks that XMLDefaultHandler builds a DOM tree matching XML delivered as SAX events. Some tests
 * call the handler's callbacks directly, in the order a parser would (startDocument, startElement,
 * characters, endElement, endDocument), so they control exactly how text is split. Others feed a
 * string through parse, which lets a SAX parser drive the handler. Child-node counts show that
 * adjacent text pieces end up as one text node, that comments are dropped and that processing
 * instructions stay.
 */
package org.eclipse.pde.core.tests.internal;

import static org.eclipse.core.internal.runtime.XmlProcessorFactory.createSAXParserWithErrorOnDOCTYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Arrays;

import org.eclipse.pde.internal.core.XMLDefaultHandler;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Tests the SAX handler used by PDE when parsing plug-in metadata.
 */
public class XMLDefaultHandlerTest {

	/**
	 * Verifies that character data is preserved across consecutive SAX
	 * character events, even when the caller mutates the event buffer between
	 * invocations.
	 */
	@Test
	public void preservesSplitCharacterData() throws Exception {
		XMLDefaultHandler handler = new XMLDefaultHandler();
		handler.startDocument();
		handler.startElement("", "", "root", new AttributesImpl());

		// Offset 1 and length 2 pass 'a' and only the high half of a surrogate pair; the low half
		// comes in a later event.
		char[] event = { '_', 'a', 0xD83D, '_' };
		handler.characters(event, 1, 2);
		// Overwriting the buffer after the call means the final assertion can only pass if the
		// handler has already taken its own copy of the characters.
		Arrays.fill(event, '!');

		// Empty character events must not alter the document.
		handler.characters(new char[0], 0, 0);

		// Offset 1 and length 2 pass the low surrogate half and 'b', completing the pair split
		// across events.
		handler.characters(new char[] { '_', 0xDE00, 'b', '_' }, 1, 2);

		handler.endElement("", "", "root");
		handler.endDocument();

		Node root = handler.getDocumentElement();
		assertEquals("a\uD83D\uDE00b", root.getTextContent());
		// A single child shows that the split events were merged into one text node rather than
		// kept as separate nodes.
		assertEquals(1, root.getChildNodes().getLength());
	}

	@Test
	public void preservesMixedContentAcrossElementBoundaries() throws Exception {
		String xml = "<root>before<child attr='a &amp; b'>inside<![CDATA[ <raw>]]>&amp;</child>between<empty/>after</root>";
		Element root = parse(xml, false).getDocumentElement();

		// The five children are the text "before", child, the text "between", empty and the text
		// "after".
		assertEquals(5, root.getChildNodes().getLength());
		assertEquals("before", root.getFirstChild().getNodeValue());

		Element child = (Element) root.getChildNodes().item(1);
		assertEquals("a & b", child.getAttribute("attr"));
		assertEquals("inside <raw>&", child.getTextContent());
		// The CDATA section and the decoded entity are merged with "inside" into one text node.
		assertEquals(1, child.getChildNodes().getLength());

		assertEquals("between", root.getChildNodes().item(2).getNodeValue());
		assertEquals("empty", root.getChildNodes().item(3).getNodeName());
		assertEquals("after", root.getLastChild().getNodeValue());
	}

	@Test
	public void preservesWhitespace() throws Exception {
		String xml = "<root xml:space='preserve'> \t<child/> \n</root>";
		Element root = parse(xml, false).getDocumentElement();

		assertEquals("preserve", root.getAttribute("xml:space"));
		// The whitespace-only text on each side of child is kept as its own node.
		assertEquals(3, root.getChildNodes().getLength());
		assertEquals(" \t", root.getFirstChild().getNodeValue());
		assertEquals(" \n", root.getLastChild().getNodeValue());
	}

	@Test
	public void abbreviatedModeKeepsElementsAndAttributesWithoutText() throws Exception {
		String xml = "<root a='v'>before<child b='x'>inside</child>after</root>";
		Element root = parse(xml, true).getDocumentElement();

		assertEquals("v", root.getAttribute("a"));
		// With abbreviated set to true, both text runs are dropped, leaving only the child
		// element.
		assertEquals(1, root.getChildNodes().getLength());

		Element child = (Element) root.getFirstChild();
		assertEquals("child", child.getNodeName());
		assertEquals("x", child.getAttribute("b"));
		assertEquals(0, child.getChildNodes().getLength());
	}

	@Test
	public void preservesProcessingInstructionsAndTextAroundComments() throws Exception {
		String xml = "<?pde version='3.8'?><!--copyright--><root>before<!--comment-->after</root>";
		Document document = parse(xml, false);

		// Only the processing instruction and root remain; the comment before root does not
		// appear.
		assertEquals(2, document.getChildNodes().getLength());
		assertEquals(Node.PROCESSING_INSTRUCTION_NODE, document.getFirstChild().getNodeType());
		assertEquals("pde", document.getFirstChild().getNodeName());
		assertEquals("version='3.8'", document.getFirstChild().getNodeValue());

		assertEquals("beforeafter", document.getDocumentElement().getTextContent());
		// Removing the inner comment lets "before" and "after" merge into one text node.
		assertEquals(1, document.getDocumentElement().getChildNodes().getLength());
	}

	@Test
	public void preservesLongTextSplitIntoSingleCharacters() throws Exception {
		XMLDefaultHandler handler = new XMLDefaultHandler();
		handler.startDocument();
		handler.startElement("", "", "root", new AttributesImpl());

		// Each repeat is 8 chars, so there are 8000 chars, and every surrogate pair is split
		// across two single-char events.
		String text = "ab\uD83D\uDE00 &<>\n".repeat(1_000);
		char[] characters = text.toCharArray();
		// Deliver every character as its own event to exercise accumulation.
		for (int index = 0; index < characters.length; index++) {
			handler.characters(characters, index, 1);
		}

		handler.endElement("", "", "root");
		handler.endDocument();

		Node root = handler.getDocumentElement();
		assertEquals(text, root.getTextContent());
		assertEquals(1, root.getChildNodes().getLength());
	}

	private static Document parse(String xml, boolean abbreviated) throws Exception {
		XMLDefaultHandler handler = new XMLDefaultHandler(abbreviated);
		createSAXParserWithErrorOnDOCTYPE().parse(new InputSource(new StringReader(xml)), handler);
		return handler.getDocument();
	}
}
