/*
 * Builds, for tests, the XML text of a plug-in extension point schema named "clients" under a
 * caller-chosen plug-in id. It has no state: one static method fills a fixed template with that id
 * and returns it.
 */
package org.eclipse.pde.ui.tests.util;

/**
 * Final and never instantiated, so it serves only as a holder for the static schema builder.
 */
public final class ExtensionSchemaTestUtils {

	/**
	 * Private so that no instances can be created.
	 */
	private ExtensionSchemaTestUtils() {}

	/**
	 * The template uses the positional placeholder %1$s twice, so the single pluginId fills both
	 * the target namespace and the meta.schema plugin attribute. A null id is written as "null" by
	 * String.formatted. In the schema, a client may nest further clients and at most one class
	 * element. The class and factory attributes are marked as Java types and icon as a resource.
	 * Each parameter requires a name and a value.
	 */
	public static String createClientsSchema(String pluginId) {
		// @formatter:off
		return """
				<?xml version='1.0' encoding='UTF-8'?>
				<schema targetNamespace="%1$s" xmlns="http://www.w3.org/2001/XMLSchema">
				   <annotation>
				      <appinfo>
				         <meta.schema plugin="%1$s" id="clients" name="Clients"/>
				      </appinfo>
				   </annotation>
				   <element name="extension">
				      <complexType>
				         <sequence>
				            <element ref="client" minOccurs="0" maxOccurs="unbounded"/>
				         </sequence>
				         <attribute name="point" type="string" use="required"/>
				      </complexType>
				   </element>
				   <element name="client">
				      <complexType>
				         <sequence>
				            <element ref="client" minOccurs="0" maxOccurs="unbounded"/>
				            <element ref="class" minOccurs="0" maxOccurs="1"/>
				         </sequence>
				         <attribute name="class" type="string">
				            <annotation>
				               <appinfo>
				                  <meta.attribute kind="java"/>
				               </appinfo>
				            </annotation>
				         </attribute>
				         <attribute name="factory" type="string">
				            <annotation>
				               <appinfo>
				                  <meta.attribute kind="java"/>
				               </appinfo>
				            </annotation>
				         </attribute>
				         <attribute name="icon" type="string">
				            <annotation>
				               <appinfo>
				                  <meta.attribute kind="resource"/>
				               </appinfo>
				            </annotation>
				         </attribute>
				         <attribute name="label" type="string"/>
				      </complexType>
				   </element>
				   <element name="class">
				      <complexType>
				         <sequence>
				            <element ref="parameter" minOccurs="0" maxOccurs="unbounded"/>
				         </sequence>
				         <attribute name="class" type="string">
				            <annotation>
				               <appinfo>
				                  <meta.attribute kind="java"/>
				               </appinfo>
				            </annotation>
				         </attribute>
				      </complexType>
				   </element>
				   <element name="parameter">
				      <complexType>
				         <attribute name="name" type="string" use="required"/>
				         <attribute name="value" type="string" use="required"/>
				      </complexType>
				   </element>
				</schema>
				""".formatted(pluginId);
		//@formatter:on
	}
}
