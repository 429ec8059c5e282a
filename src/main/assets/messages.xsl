<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html>
      <body>
        <h2>Messages</h2>
        <table border="1">
          <tr><th>Type</th><th>Time</th><th>Number</th><th>Contact</th><th>Message</th></tr>
          <xsl:for-each select="messages/message">
            <tr>
              <td><xsl:choose><xsl:when test="@type = '1'">Received</xsl:when><xsl:otherwise>Sent</xsl:otherwise></xsl:choose></td>
              <td><xsl:value-of select="@readabletime"/></td>
              <td><xsl:value-of select="@address"/></td>
              <td><xsl:value-of select="@number"/></td>
              <td class="body"><xsl:value-of select="@body"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <script type="text/javascript">
          // Message bodies are stored URL-encoded; XSLT 1.0 can't decode them, so the page does.
          var cells = document.getElementsByClassName('body');
          for (var i = 0; i != cells.length; i++)
            cells[i].textContent = decodeURIComponent(cells[i].textContent.replace(/\+/g, ' '));
        </script>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
