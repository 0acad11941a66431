<?xml version="1.0" encoding="UTF-8"?>
<!-- Adds one self-uri to article-meta or book-meta, before the first child that must follow it. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xlink="http://www.w3.org/1999/xlink">

  <xsl:include href="quavaza-utils.xsl"/>

  <xsl:param name="type"/>
  <xsl:param name="link"/>
  <xsl:param name="text"/>

  <xsl:template match="*[local-name() = ('article-meta', 'book-meta')]">
    <xsl:call-template name="insert-child">
      <xsl:with-param name="before" select="('related-article', 'abstract', 'trans-abstract', 'kwd-group', 'funding-group', 'conference', 'counts', 'custom-meta-group')"/>
      <xsl:with-param name="new">
        <xsl:element name="self-uri" namespace="{namespace-uri(/*)}">
          <xsl:attribute name="content-type" select="$type"/>
          <xsl:attribute name="xlink:href" select="$link"/>
          <xsl:value-of select="$text"/>
        </xsl:element>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

</xsl:stylesheet>
