<?xml version="1.0" encoding="UTF-8"?>
<!--
  The HTML report of a codecheck XML report. The issues summary file that the HTML transformation
  writes beside the XML report comes in as the parameter issuesFile (a URI); without it the
  overview of issues is left out. The output starts with the doctype as text.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:param name="issuesFile" select="''"/>

  <xsl:template match="/">
    <xsl:text disable-output-escaping="yes">&lt;!DOCTYPE html&gt;</xsl:text>
    <html>
      <head>
        <title>db* CODECOP Report</title>
      </head>
      <body>
        <xsl:apply-templates select="codecheck"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="codecheck">
    <h1>db* CODECOP Version <xsl:value-of select="@version"/></h1>
    <h2>License</h2>
    <table>
      <xsl:for-each select="license/*">
        <tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
      </xsl:for-each>
    </table>
    <h2>Parameters</h2>
    <table>
      <xsl:for-each select="parameters/parameter">
        <tr><th><xsl:value-of select="name"/></th><td><xsl:value-of select="value"/></td></tr>
      </xsl:for-each>
    </table>
    <h2>Summary</h2>
    <table>
      <xsl:for-each select="summary/*">
        <tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
      </xsl:for-each>
    </table>
    <xsl:if test="$issuesFile != ''">
      <h2>Issue Overview</h2>
      <table id="overview">
        <tr><th>Code</th><th>Count</th><th>Severity</th><th>Characteristics</th><th>Message</th></tr>
        <xsl:for-each select="document($issuesFile)/issues/issue">
          <tr>
            <td><xsl:value-of select="@code"/></td>
            <td><xsl:value-of select="@count"/></td>
            <td><xsl:value-of select="@severity"/></td>
            <td><xsl:for-each select="characteristics/*"><xsl:value-of select="name()"/><xsl:text> </xsl:text></xsl:for-each></td>
            <td><xsl:value-of select="@message"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
    <h2>Files</h2>
    <xsl:apply-templates select="resources/resource"/>
  </xsl:template>

  <xsl:template match="resource">
    <h3><xsl:value-of select="name"/></h3>
    <table>
      <tr><th>Bytes</th><th>Lines</th><th>Comment lines</th><th>Blank lines</th><th>Net lines</th><th>Commands</th>
        <th>Statements</th><th>Max. cyclomatic complexity</th><th>Max. Halstead volume</th><th>Min. MI</th></tr>
      <tr><td><xsl:value-of select="bytes"/></td><td><xsl:value-of select="lines"/></td>
        <td><xsl:value-of select="commentLines"/></td><td><xsl:value-of select="blankLines"/></td>
        <td><xsl:value-of select="netLines"/></td><td><xsl:value-of select="commands"/></td>
        <td><xsl:value-of select="statements"/></td><td><xsl:value-of select="maxCyclomaticComplexity"/></td>
        <td><xsl:value-of select="maxHalsteadVolume"/></td><td><xsl:value-of select="minMI"/></td></tr>
    </table>
    <xsl:if test="units/unit">
      <h4>Units above the complexity limit</h4>
      <table>
        <tr><th>Unit</th><th>Start line</th><th>Lines</th><th>Statements</th><th>Cyclomatic complexity</th><th>Halstead volume</th><th>MI</th></tr>
        <xsl:for-each select="units/unit">
          <tr><td><xsl:value-of select="name"/></td><td><xsl:value-of select="startLine"/></td>
            <td><xsl:value-of select="linesOfCode"/></td><td><xsl:value-of select="statements"/></td>
            <td><xsl:value-of select="cyclomaticComplexity"/></td><td><xsl:value-of select="halsteadVolume"/></td>
            <td><xsl:value-of select="MI"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
    <xsl:if test="issues/issue">
      <h4>Issues</h4>
      <table>
        <tr><th>Line</th><th>Type</th><th>Severity</th><th>Code</th><th>Message</th><th>Source</th></tr>
        <xsl:for-each select="issues/issue">
          <tr><td><xsl:value-of select="line"/></td><td><xsl:value-of select="type"/></td>
            <td><xsl:value-of select="severity"/></td><td><xsl:value-of select="code"/></td>
            <td><xsl:value-of select="message"/></td><td><pre><xsl:value-of select="data"/></pre></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
