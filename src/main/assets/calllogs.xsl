<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html>
      <body>
        <h2>Call log</h2>
        <table border="1">
          <tr><th>Type</th><th>Time</th><th>Number</th><th>Contact</th><th>Duration</th></tr>
          <xsl:for-each select="calllogs/calllog">
            <tr>
              <td><xsl:choose><xsl:when test="@type = '1'">Received</xsl:when><xsl:when test="@type = '2'">Dialled</xsl:when><xsl:otherwise>Missed</xsl:otherwise></xsl:choose></td>
              <td><xsl:value-of select="@datetext"/></td>
              <td><xsl:value-of select="@number"/></td>
              <td><xsl:value-of select="@displayname"/></td>
              <td><xsl:value-of select="@durationtext"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
