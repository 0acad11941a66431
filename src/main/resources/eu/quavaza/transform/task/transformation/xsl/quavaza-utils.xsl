<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared templates, served by Xslt's resolver to a stylesheet that includes "quavaza-utils.xsl". -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- Copies the context element with $new inserted before its first child whose local name is
       in $before, else after its last child. -->
  <xsl:template name="insert-child">
    <xsl:param name="new"/>
    <xsl:param name="before"/>
    <xsl:variable name="next" select="*[local-name() = $before][1]"/>
    <xsl:copy>
      <xsl:apply-templates select="@*|node()[not($next) or . &lt;&lt; $next]"/>
      <xsl:copy-of select="$new"/>
      <xsl:apply-templates select="node()[$next and not(. &lt;&lt; $next)]"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
