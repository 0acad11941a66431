<?xml version="1.0" encoding="UTF-8"?>
<!-- Identity copy that gives each aff, contrib, fn, ref, fig, table-wrap, sec, disp-formula and
     inline-formula without an id attribute an id unique in the document. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="*[local-name() = ('aff', 'contrib', 'fn', 'ref', 'fig', 'table-wrap', 'sec', 'disp-formula', 'inline-formula')][not(@id)]">
    <xsl:copy>
      <xsl:attribute name="id" select="concat(local-name(), '-', generate-id())"/>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
