<?xml version="1.0" encoding="UTF-8"?>
<!-- Identity copy without the empty placeholder elements that earlier steps leave: elements
     outside MathML with no attribute, no text but whitespace and no descendant with an
     attribute. The root element stays. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:mml="http://www.w3.org/1998/Math/MathML">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="*[parent::*][not(ancestor-or-self::mml:*)][not(@*)][not(normalize-space())][not(.//*[@*])]"/>

</xsl:stylesheet>
