<?xml version="1.0" encoding="UTF-8"?>
<!-- Translates the XML Schema of a WSDL document into DataSource definitions (read by
     com.belvenix.xml.XML.loadWSDL): each named top-level complexType, and each named top-level
     element with an inline complexType, gives a DataSource whose ID is its name, with one field
     per child element: the element's name, and its type without the namespace prefix. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xsd="http://www.w3.org/2001/XMLSchema">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="/">
        <List>
            <xsl:apply-templates select="//xsd:schema/xsd:complexType[@name] |
                                         //xsd:schema/xsd:element[@name][xsd:complexType]"/>
        </List>
    </xsl:template>

    <xsl:template match="xsd:complexType | xsd:element">
        <DataSource ID="{@name}">
            <fields>
                <xsl:for-each select="*/xsd:element[@name] | xsd:complexType/*/xsd:element[@name]">
                    <field name="{@name}">
                        <xsl:if test="@type">
                            <xsl:attribute name="type">
                                <xsl:choose>
                                    <xsl:when test="contains(@type, ':')">
                                        <xsl:value-of select="substring-after(@type, ':')"/>
                                    </xsl:when>
                                    <xsl:otherwise><xsl:value-of select="@type"/></xsl:otherwise>
                                </xsl:choose>
                            </xsl:attribute>
                        </xsl:if>
                    </field>
                </xsl:for-each>
            </fields>
        </DataSource>
    </xsl:template>
</xsl:stylesheet>
