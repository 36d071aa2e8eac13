<?xml version="1.0" encoding="UTF-8"?>
<!-- Prepares an SDF wrapped in ef:discovery for the web service's discovery operations: copies it,
     leaving out the hidden services (hidden="true") unless the parameter keep_hidden_services is
     "true". -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ef="http://www.raldanor.com/2000/RaldaNor">

  <xsl:param name="keep_hidden_services" select="'false'"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="ef:service[@hidden = 'true']">
    <xsl:if test="$keep_hidden_services = 'true'">
      <xsl:copy>
        <xsl:apply-templates select="@*|node()"/>
      </xsl:copy>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
