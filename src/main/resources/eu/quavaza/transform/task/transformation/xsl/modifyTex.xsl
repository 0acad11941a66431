<?xml version="1.0" encoding="UTF-8"?>
<!-- Identity copy in which each tex-math loses the math delimiters around its formula
     ($...$, $$...$$, \(...\), \[...\]) and the whitespace around it. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="*[local-name() = 'tex-math']/text()">
    <xsl:value-of select="replace(., '^\s*(\$\$|\$|\\\(|\\\[)?\s*(.+?)\s*(\$\$|\$|\\\)|\\\])?\s*$', '$2', 's')"/>
  </xsl:template>

</xsl:stylesheet>
