/*
 * Parses the text that ExtensionSchemaTestUtils.createClientsSchema returns, which proves it well
 * formed. The plug-in id must appear twice, as the root's targetNamespace and as the plugin
 * attribute of the first meta.schema element, and that element's id must be clients.
 */
package org.eclipse.pde.ui.tests.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class ExtensionSchemaTestUtilsTest {

	@Test
	public void clientsSchemaIsWellFormedAndNamesThePluginTwice() throws Exception {
		String schema = ExtensionSchemaTestUtils.createClientsSchema("com.example.clients");
		// The schema string is encoded as UTF-8 bytes because the parser reads it from an input
		// stream.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		assertEquals("com.example.clients", root.getAttribute("targetNamespace"));
		Element meta = (Element) root.getElementsByTagName("meta.schema").item(0);
		assertEquals("com.example.clients", meta.getAttribute("plugin"));
		assertEquals("clients", meta.getAttribute("id"));
	}
}
